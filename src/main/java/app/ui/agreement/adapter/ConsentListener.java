package app.ui.agreement.adapter;

/**
 * Told by ConsentAdapter whenever a consent box is ticked or cleared.
 */
public interface ConsentListener {
    void onConsentChanged(boolean allChecked);
}
