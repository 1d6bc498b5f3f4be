/*
 * Web fragment that shows a shop info page built from the shop ID in its arguments. When the page
 * finishes loading and the arguments flag a scheme launch, it posts a following toast one second
 * later and clears those flags so the toast appears once. onCreateView must have run first,
 * because it looks up the toast and message views that the runnable and listener use.
 */
package app.myshop.article2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.base.WebFragment;
import app.url.PageType;
import app.url.UrlBuilder;
import app.web.url.UrlClassifier;

import tw.com.mujipassport.android.app.R;

/**
 * Shows the shop info web page and the store following toast
 */

public class ShopInfoFragment extends WebFragment {

    //UI
    public View toastView;
    public TextView messageView;

    // Request Data
    public String shopId;

    /**
     * Picks the action bar from the page type the classifier returns for the current URL, and uses
     * the default bar for any other type.
     */
    @Override
    public void onScreenShown() {
        // call analytics
        int pageType = UrlClassifier.getPageType(getContext(), getUrl());
        if (PageType.ProductDetail.getType() == pageType) {
            showProductDetailActionBar(null, getUrl());
        } else if (PageType.ProductList.getType() == pageType) {
            showProductListActionBar();
        } else if (PageType.OtherDetail.getType() == pageType) {
            showOtherDetailActionBar(null, getUrl());
        } else {
            showDefaultActionBar();
        }
    }

    @Override
    public String getUrl() {
        // The shop ID fills the placeholder in the shop info URL string, which is then passed with
        // the corporate domain to the builder for tracking.
        String url = getString(R.string.web_url_shop_info, shopId);
        url = UrlBuilder.buildTrackedUrl(getString(R.string.url_corporate_domain), url, true);
        return url;
    }

    @Override
    public WebViewClient createWebViewClient() {
        return new ShopInfoWebViewClient();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate, or this call throws a NullPointerException.
        shopId = getArguments().getString("SHOP_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The toast container sits inside the web layout; the fragment root is returned below.
        this.toastView = rootView.findViewById(R.id.toastFollowingStore);
        this.messageView = this.toastView.findViewById(R.id.message);
        return rootView;
    }

    public class ShopInfoWebViewClient extends WebClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            onWebPageFinished(getContext(), url);
            super.onPageFinished(view, url);
            // handle scheme
            if (isAdded() && getArguments() != null && getArguments().getBoolean("IS_SCHEME", false)) {
                String message = getArguments().getString("SCHEME_ERROR");
                // Removing both keys stops later page loads, such as reloads or in-page
                // navigation, from showing the toast again.
                getArguments().remove("SCHEME_ERROR");
                getArguments().remove("IS_SCHEME");
                // The runnable checks again that the view still exists when it runs a second
                // later.
                new Handler().postDelayed(new FollowingToastRunnable(ShopInfoFragment.this, message), 1000);
            }
        }
    }
}
