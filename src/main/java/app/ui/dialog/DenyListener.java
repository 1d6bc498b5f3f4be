/*
 * Callback for a dialog's refusal button; it receives the request code the dialog was created
 * with.
 */
package app.ui.dialog;

public interface DenyListener {
    void onDenied(int requestCode);
}
