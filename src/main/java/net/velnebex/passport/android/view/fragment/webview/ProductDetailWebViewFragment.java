/*
 * Shows a product detail web page whose URL and share title come from the navigation arguments.
 * onScreenShown gives the toolbar back, close and share buttons, with the product URL as the link
 * to share. handleBack asks UrlClassifier for the previous page URL. With none, it pops the back
 * stack; otherwise, it sets the action bar to match that page's type.
 */
package net.velnebex.passport.android.view.fragment.webview;

import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import android.os.Bundle;
import android.text.TextUtils;

import app.base.WebFragment;
import app.core.common.lib.ui.fragment.webview.ProductDetailArgs;
import app.core.common.lib.ui.page.BackHandlingPage;
import app.url.PageType;
import app.web.url.UrlClassifier;

import net.velnebex.passport.android.MainActivity;

import tw.com.mujipassport.android.app.R;

public class ProductDetailWebViewFragment extends WebFragment implements BackHandlingPage {
    public String productUrl;

    public String shareTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fromBundle is called once per field, and each call reads the same arguments.
        productUrl = ProductDetailArgs.fromBundle(getArguments()).getUrl();
        shareTitle = ProductDetailArgs.fromBundle(getArguments()).getShareTitle();
    }

    @Override
    public boolean handleBack() {
        // ページで戻る判定
        String url = UrlClassifier.getPreviousPageUrl(webView);
        if (TextUtils.isEmpty(url)) {
            // No previous page: pops the NavController back stack, then the nav host's child
            // fragment back stack.
            Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
            ((NavHostFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                    .getChildFragmentManager()
                    .popBackStack();
        }
        else{
            if(getActivity() instanceof MainActivity) {
                int type = UrlClassifier.getPageType(getContext(), url);
                // Product detail and other-detail pages get the previous URL passed on. Unmatched
                // types fall back to the same buttons as onScreenShown.
                if (PageType.ProductDetail.getType() == type) {
                    showProductDetailActionBar(null, url);
                } else if (PageType.ProductList.getType() == type) {
                    showProductListActionBar();
                } else if (PageType.OtherDetail.getType() == type) {
                    showOtherDetailActionBar(null, url);
                }
                else{
                    //focus lost
                    initToolbar();
                    showBackButton();
                    showCloseButton();
                    // The product URL doubles as the share URL.
                    showShareButton(shareTitle, productUrl);
                }
            }

        }
        // Returns true on every path, including outside MainActivity.
        return true;
    }

    @Override
    public void onScreenShown() {
        initToolbar();
        showBackButton();
        showCloseButton();
        showShareButton(shareTitle, productUrl);
    }

    @Override
    public String getUrl() {
        return productUrl;
    }
}
