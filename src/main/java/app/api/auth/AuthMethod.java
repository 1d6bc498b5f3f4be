/*
 * Five constants, one per restore credential; the enum holds no other state or behaviour.
 */
package app.api.auth;

/**
 * The credential a member account is restored with.
 */
public enum AuthMethod {
    BARCODE,
    MAIL,
    CARD,
    APPLE,
    GOOGLE
}
