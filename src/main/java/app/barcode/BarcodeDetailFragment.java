/*
 * Supplies WebFragment with the URL passed in its arguments; all loading and redirect handling is
 * WebFragment's.
 */
package app.barcode;

import app.base.WebFragment;

/**
 * A web page shown in WebViewActivity at the address of the "WEB_VIEW_URL" argument: the
 * maintenance item's page (LearnMoreClickListener) and the Apple sign-in pages (AppleLoginFragment,
 * AppleLoginRestoreFragment), whose mujipassport://signInWithApple redirect WebFragment answers.
 */
public class BarcodeDetailFragment extends WebFragment {

    @Override
    public String getUrl() {
        // Null when no WEB_VIEW_URL argument was set; getArguments itself is null when the
        // fragment has no arguments.
        return getArguments().getString("WEB_VIEW_URL");
    }
}
