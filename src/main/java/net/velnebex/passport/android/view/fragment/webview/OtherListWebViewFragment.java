/*
 * Shows a list web page. Its URL comes from the required "web_view_url" argument, and a pending
 * URL comes from the activity intent's "link_key" extra. onScreenShown gives the toolbar back and
 * close buttons, with no share button. handleBack pops the back stack when the web view has no
 * previous page; otherwise, it shows the product-list action bar for a product-list page and
 * reruns onScreenShown for any other type.
 */
package net.velnebex.passport.android.view.fragment.webview;

import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import android.os.Bundle;
import android.text.TextUtils;

import app.base.WebFragment;
import app.core.common.lib.ui.fragment.webview.OtherListArgs;
import app.core.common.lib.ui.page.BackHandlingPage;
import app.url.PageType;
import app.web.url.UrlClassifier;

import java.util.HashMap;

import net.velnebex.passport.android.MainActivity;

import tw.com.mujipassport.android.app.R;

public class OtherListWebViewFragment extends WebFragment implements BackHandlingPage {
    public String webViewUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        HashMap<String, Object> map = new HashMap<>();
        // The class loader is set before any value is read from the arguments.
        arguments.setClassLoader(OtherListArgs.class.getClassLoader());
        // A missing key and a null value each throw IllegalArgumentException, so creation fails
        // without a non-null URL.
        if (!arguments.containsKey("web_view_url")) {
            throw new IllegalArgumentException("Required argument \"web_view_url\" is missing and does not have an android:defaultValue");
        }
        String url = arguments.getString("web_view_url");
        if (url == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
        // The map only passes the value through to webViewUrl.
        map.put("web_view_url", url);
        webViewUrl = (String) map.get("web_view_url");

        // Null when the activity intent has no link_key extra.
        this.pendingUrl = getActivity().getIntent().getStringExtra("link_key");
    }

    /**
     * Only a product list page gets its own route. Any other previous page goes to onScreenShown,
     * which closes the web view but does not reload.
     */
    @Override
    public boolean handleBack() {
        // ページで戻る判定
        String url = UrlClassifier.getPreviousPageUrl(webView);
        // No previous page: pops the NavController back stack, then the nav host's child fragment
        // back stack.
        if (TextUtils.isEmpty(url)) {
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
            ((NavHostFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                    .getChildFragmentManager()
                    .popBackStack();
        }
        else {
            // Outside MainActivity, a previous page leaves the toolbar as it is.
            if(getActivity() instanceof MainActivity) {
                int type = UrlClassifier.getPageType(getContext(), url);
                if (PageType.ProductList.getType() == type) {
                    showProductListActionBar();
                } else {
                    onScreenShown();
                }
            }
        }
        // Returns true on every path.
        return true;
    }

    @Override
    public void onScreenShown() {
        initToolbar();
        showBackButton();
        showCloseButton();
    }

    @Override
    public String getUrl() {
        return webViewUrl;
    }
}
