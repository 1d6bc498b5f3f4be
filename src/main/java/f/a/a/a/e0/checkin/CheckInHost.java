package f.a.a.a.e0.checkin;

/**
 * The interface to pass events to parent fragment or activity.
 */
public interface CheckInHost {

}
