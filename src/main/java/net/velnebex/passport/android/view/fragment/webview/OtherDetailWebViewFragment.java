/*
 * Shows a detail web page whose URL, share title and share URL come from the navigation arguments
 * read in onCreate. onScreenShown gives the toolbar back, close and share buttons built from those
 * values. handleBack asks UrlClassifier for the previous page URL. With none, it pops the back
 * stack; otherwise, it sets the action bar to match that page's type.
 */
package net.velnebex.passport.android.view.fragment.webview;

import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import android.os.Bundle;
import android.text.TextUtils;

import app.base.WebFragment;
import app.core.common.lib.ui.fragment.webview.OtherDetailArgs;
import app.core.common.lib.ui.page.BackHandlingPage;
import app.url.PageType;
import app.web.url.UrlClassifier;

import net.velnebex.passport.android.MainActivity;

import tw.com.mujipassport.android.app.R;

public class OtherDetailWebViewFragment extends WebFragment implements BackHandlingPage {
    public String sourceUrl;

    public String shareTitle;

    public String shareUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fromBundle is called once per field, and each call reads the same arguments.
        sourceUrl = OtherDetailArgs.fromBundle(getArguments()).getUrl();
        shareTitle = OtherDetailArgs.fromBundle(getArguments()).getShareTitle();
        shareUrl = OtherDetailArgs.fromBundle(getArguments()).getShareUrl();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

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
        else{
            // Outside MainActivity, a previous page leaves the toolbar unchanged, yet the method
            // still returns true.
            if(getActivity() instanceof MainActivity) {
                int type = UrlClassifier.getPageType(getContext(), url);
                if (PageType.ProductDetail.getType() == type) {
                    showProductDetailActionBar(null, url);
                } else if (PageType.ProductList.getType() == type) {
                    showProductListActionBar();
                } else if (PageType.OtherDetail.getType() == type) {
                    // Any page type not matched above gets the same handling as onScreenShown.
                    showOtherDetailActionBar(null, url);
                } else{
                    //focus lost
                    initToolbar();
                    showBackButton();
                    showCloseButton();
                    showShareButton(shareTitle, shareUrl);
                }
            }
        }
        // Returns true on every path, including when nothing was changed.
        return true;
    }

    @Override
    public void onScreenShown() {
        //focus lost
        initToolbar();
        showBackButton();
        showCloseButton();
        showShareButton(shareTitle, shareUrl);
    }

    @Override
    public String getUrl() {
        return sourceUrl;
    }
}
