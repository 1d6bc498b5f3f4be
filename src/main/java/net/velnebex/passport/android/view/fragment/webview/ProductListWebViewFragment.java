package net.velnebex.passport.android.view.fragment.webview;

/**
 * Inherits the web_view_url parsing and back handling. onScreenShown closes without reloading.
 */
public class ProductListWebViewFragment extends OtherListWebViewFragment {
    @Override
    public void onScreenShown() {
        initToolbar();
        showBackButton();
        showCloseButton();
    }
}
