package f.a.a.a.e0.checkin;

/**
 * The interface to pass state change information to parent fragment or activity.
 */
public interface FollowStateHost {

}
