/*
 * The codes are distinct (1, 2, 3), so a returned code identifies exactly one constant, and the
 * getters only read the values fixed here.
 */
package app.util.constant;

/**
 * Request codes of the account link screen: the login page it opens for a result, and the
 * confirmation dialogs that unlink a Google or Apple ID (the provider's name is the request name).
 */
public enum RequestCode {
    LOGIN(1, "login"),
    UNLINK_DIALOG_GOOGLE(2, "google"),
    UNLINK_DIALOG_APPLE(3, "apple");

    private final int code;
    /**
     * "login" for LOGIN, otherwise "google" or "apple".
     */
    private final String requestName;

    RequestCode(int code, String requestName) {
        this.code = code;
        this.requestName = requestName;
    }

    public int getCode() {
        return code;
    }

    public String getRequestName() {
        return requestName;
    }
}
