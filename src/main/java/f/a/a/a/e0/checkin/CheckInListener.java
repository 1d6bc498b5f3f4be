package f.a.a.a.e0.checkin;

/**
 * Receives the result of a check-in request.
 */
public interface CheckInListener {

}
