package net.velnebex.passport.android.view.fragment.webview;

/**
 * Inherits the web_view_url parsing and back handling. onFocusLost closes without reloading.
 */
public class ProductListWebViewFragment extends OtherListWebViewFragment {
    @Override
    public void onFocusLost() {
        initToolbar();
        showBackButton();
        showCloseButton();
    }
}
