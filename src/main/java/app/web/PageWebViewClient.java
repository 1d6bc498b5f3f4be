/*
 * Routes the product WebView's navigation, errors and history changes back into
 * ProductDetailFragment. Page start and page finish show and hide the progress view. Both
 * shouldOverrideUrlLoading overloads use the same routing: mujipassport links trigger in-app
 * actions, tel links open the dialer, URLs for which w.isExternalUrl is true go to
 * AppUtils.openUrl, PDFs go to a viewer, and everything else loads in the WebView.
 * doUpdateVisitedHistory sets brightness from the URL and picks the action bar from the page type
 * that UrlClassifier reports.
 */
package app.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.prepaid.charge.PrepaidChargeFragment;
import app.coupon.view.CouponListFragment;
import app.ui.dialog.ConfirmDialogFragment;
import app.url.PageType;
import app.url.UrlBuilder;
import app.web.url.UrlClassifier;

import b.y.w;

import app.common.AppEnvironment;
import app.util.AppUtils;

import java.net.URISyntaxException;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.helper.CustomNavHostFragment;

import tw.com.mujipassport.android.app.R;

/**
 * ページごとに、処理のリンクを自動で変える
 */
public class PageWebViewClient extends WebViewClient {
    /**
     * The fragment whose views, brightness, toolbar and navigation these callbacks drive.
     */
    public final ProductDetailFragment fragment;

    public PageWebViewClient(ProductDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // getView() may be null here; setProgressVisible then returns without doing anything.
        fragment.setProgressVisible(fragment.getView(), true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs before the checks below, so the fragment is told the page finished even when it has
        // no activity or view.
        fragment.onWebPageFinished(fragment.getContext(), url);

        // The spinner is hidden only while the fragment is attached and has a view; a page that
        // finishes after that stops here.
        if (fragment.getActivity() == null || fragment.getView() == null) {
            return;
        }

        fragment.setProgressVisible(fragment.getView(), false);
    }

    /**
     * String overload used by older WebView versions. It repeats the routing of the
     * WebResourceRequest overload below, so any change to one must also be made to the other.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // java.net.URI supplies the scheme and host. A string it rejects skips all
            // mujipassport handling and falls through to the tel, external and PDF checks.
            java.net.URI uri = new java.net.URI(url);
            if(uri.getScheme().equals("mujipassport") && "change_maxbrightness".equals(uri.getHost())){
                // 明るさをマックスにする
                fragment.setMaxBrightness();
                return true;
            }else{
                // 明るさを戻す
                fragment.resetBrightness();

                // windowclose closes the web screen. Inside MainActivity it pops both the
                // NavController and the nav host's child fragment back stack; in any other
                // activity it finishes that activity. With no attached activity nothing happens,
                // but the link is still consumed.
                if(uri.getScheme().equals("mujipassport") && "windowclose".equals(uri.getHost())){
                    // webViewを閉じる
                    if(	fragment.getActivity() != null){
                        if( fragment.getActivity() instanceof MainActivity){
                            // mainActivityの場合
                            CustomNavHostFragment mCustomNavHostFragment = (CustomNavHostFragment) fragment.getActivity()
                                    .getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            // Both stacks are popped so that the navigation entry and the child
                            // fragment entry leave together.
                            mCustomNavHostFragment.getNavController().popBackStack();
                            mCustomNavHostFragment.getChildFragmentManager().popBackStack();
                        }else{
                            fragment.getActivity().finish();
                        }
                    }
                    return true;
                }else if(uri.getScheme().equals("mujipassport") && "prepaidcharge".equals(uri.getHost())){
                    // chargeModalを開く
                    Intent intent = new Intent(fragment.getContext(), ModalActivity.class);
                    // ModalActivity receives the Fragment class to host through the fragmentClass
                    // extra.
                    intent.putExtra("fragmentClass", PrepaidChargeFragment.class);
                    fragment.startActivity(intent);
                    return true;
                }else if(uri.getScheme().equals("mujipassport") && "frommuji".equals(uri.getHost())){
                    // mainActivityに遷移する
                    if(	fragment.getActivity() != null){
                        // Brings MainActivity forward with CLEAR_TOP and SINGLE_TOP, so an
                        // existing instance is reused and any activities above it close. The
                        // scheme_from_muji extra, with an empty value, marks the arrival. The web
                        // screen then closes the same way as for windowclose.
                        Intent intent = new Intent(fragment.getContext(), MainActivity.class);
                        // MainActivityより上のActivityを閉じる
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // 最前面のMainActivityを再利用する
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("scheme_from_muji", "");
                        fragment.startActivity(intent);

                        if( fragment.getActivity() instanceof MainActivity){
                            // 現在MainActivtyの場合、Webviewを閉じる
                            CustomNavHostFragment mCustomNavHostFragment = (CustomNavHostFragment) fragment.getActivity()
                                    .getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            mCustomNavHostFragment.getNavController().popBackStack();
                            mCustomNavHostFragment.getChildFragmentManager().popBackStack();
                        }else{
                            fragment.getActivity().finish();
                        }
                    }
                    return true;
                }else if(uri.getScheme().equals("mujipassport") && "coupons".equals(uri.getHost())){
                    // お得用クーポン一覧を開く
                    Intent intent = new Intent(fragment.getContext(), ModalActivity.class);
                    // Opens the coupon list in ModalActivity, the same way as the prepaid charge
                    // screen.
                    intent.putExtra("fragmentClass", CouponListFragment.class);
                    fragment.startActivity(intent);
                    return true;
                }
            }
        } catch (URISyntaxException e) {
            // An unparsable URL is not treated as an error; routing continues with the string
            // checks below.
            w.W();

            e.getLocalizedMessage();
        }
        // tel links are always consumed. The dialer opens only if some activity resolves
        // ACTION_DIAL; otherwise the tap does nothing.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

            if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                fragment.startActivity(intent);
            }

            return true;
        }

        // When w.isExternalUrl(url) is true, the URL goes to AppUtils.openUrl and the WebView does
        // not load it.
        if (w.isExternalUrl(url)) {
            AppUtils.openUrl(fragment.getContext(),
                    fragment.getFragmentManager(),
                    url);
            return true;
        }

        // PDF 表示
        if (url.endsWith(".pdf")) {
            // The suffix test uses the whole string, so a link with a query or fragment after .pdf
            // is not handled here.
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(Uri.parse(url), "application/pdf");
            // An installed PDF app is used when one resolves; only in that case is the web
            // fallback below skipped.
            if (pdfIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                fragment.startActivity(pdfIntent);
                return true;
            }

            // OS に pdf viewer が見つからない場合、Web 経由で閲覧する
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            // The PDF URL is formatted into the third_party_web_url_pdf_viewer string, passed
            // through UrlBuilder.resolveUrl with null as the second argument, and opened as
            // text/html.
            webIntent.setDataAndType(Uri.parse(UrlBuilder.resolveUrl(fragment.getString(R.string.third_party_web_url_pdf_viewer, url), null)), "text/html");
            fragment.startActivity(webIntent);
            return true;
        }

        // Any URL not matched above reaches the default WebViewClient, which returns false, so the
        // WebView loads the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Request overload used by newer WebView versions. It turns the request URL into a string and
     * runs the same routing as the String overload above.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
                                            WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A parse failure here falls through to the string checks, just as in the String overload.
        try {
            java.net.URI uri = new java.net.URI(url);
            if(uri.getScheme().equals("mujipassport") && "change_maxbrightness".equals(uri.getHost())){
                // 明るさをマックスにする
                fragment.setMaxBrightness();
                return true;
            }else{
                // 明るさを戻す
                fragment.resetBrightness();

                if(uri.getScheme().equals("mujipassport") && "windowclose".equals(uri.getHost())){
                    // webViewを閉じる
                    if(	fragment.getActivity() != null){
                        if( fragment.getActivity() instanceof MainActivity){
                            // mainActivityの場合
                            CustomNavHostFragment mCustomNavHostFragment = (CustomNavHostFragment) fragment.getActivity()
                                    .getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            mCustomNavHostFragment.getNavController().popBackStack();
                            mCustomNavHostFragment.getChildFragmentManager().popBackStack();
                        }else{
                            fragment.getActivity().finish();
                        }
                    }
                    return true;
                }else if(uri.getScheme().equals("mujipassport") && "prepaidcharge".equals(uri.getHost())){
                    // chargeModalを開く
                    Intent intent = new Intent(fragment.getContext(), ModalActivity.class);
                    intent.putExtra("fragmentClass", PrepaidChargeFragment.class);
                    fragment.startActivity(intent);
                    return true;
                }else if(uri.getScheme().equals("mujipassport") && "frommuji".equals(uri.getHost())){
                    // mainActivityに遷移する
                    if(	fragment.getActivity() != null){
                        Intent intent = new Intent(fragment.getContext(), MainActivity.class);
                        // MainActivityより上のActivityを閉じる
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // 最前面のMainActivityを再利用する
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("scheme_from_muji", "");
                        fragment.startActivity(intent);

                        if( fragment.getActivity() instanceof MainActivity){
                            // 現在MainActivtyの場合、Webviewを閉じる
                            CustomNavHostFragment mCustomNavHostFragment = (CustomNavHostFragment) fragment.getActivity()
                                    .getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            mCustomNavHostFragment.getNavController().popBackStack();
                            mCustomNavHostFragment.getChildFragmentManager().popBackStack();
                        }else{
                            fragment.getActivity().finish();
                        }
                    }
                    return true;
                }else if(uri.getScheme().equals("mujipassport") && "coupons".equals(uri.getHost())){
                    // お得用クーポン一覧を開く
                    Intent intent = new Intent(fragment.getContext(), ModalActivity.class);
                    intent.putExtra("fragmentClass", CouponListFragment.class);
                    fragment.startActivity(intent);
                    return true;
                }
            }
        } catch (URISyntaxException e) {
            w.W();

            e.getLocalizedMessage();
        }
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

            if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                fragment.startActivity(intent);
            }

            return true;
        }

        if (w.isExternalUrl(url)) {
            AppUtils.openUrl(fragment.getContext(),
                    fragment.getFragmentManager(),
                    url);
            return true;
        }

        // PDF 表示
        if (url.endsWith(".pdf")) {
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(Uri.parse(url), "application/pdf");
            if (pdfIntent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                fragment.startActivity(pdfIntent);
                return true;
            }

            // OS に pdf viewer が見つからない場合、Web 経由で閲覧する
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setDataAndType(Uri.parse(UrlBuilder.resolveUrl(fragment.getString(R.string.third_party_web_url_pdf_viewer, url), null)), "text/html");
            fragment.startActivity(webIntent);
            return true;
        }

        // Calls the String form of super, which returns false, so unmatched URLs load in the
        // WebView.
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // 本番環境では BASIC 認証はしない
        if ("production".equals(AppEnvironment.PRODUCTION.getFlavor())) {
            // Default handling, which cancels the authentication request.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            return;
        }

        // This branch answers the challenge with the basic_auth_id and basic_auth_password string
        // resources.
        handler.proceed(fragment.getString(R.string.basic_auth_id), fragment.getString(R.string.basic_auth_password));
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Replaces the failed page with an empty HTML document, then reports the network error in
        // a ConfirmDialogFragment shown through the fragment's manager.
        fragment.webView.loadDataWithBaseURL(null, "<html><head></head><body></body></html>", "text/html", "UTF-8", null);

        ConfirmDialogFragment.newInstance(fragment.getString(R.string.network_error),
                fragment.getString(R.string.network_error_description))
                .showDialog(fragment.getFragmentManager());
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 本番環境では SSL エラー時にスキップしない
        if ("production".equals(AppEnvironment.PRODUCTION.getFlavor())) {
            // Default handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
            return;
        }

        // ここの処理は自動的にスキップするようにします。
        handler.proceed();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // super runs first. The rest of the method reacts to every history update, because
        // isReload is not checked.
        super.doUpdateVisitedHistory(view, url, isReload);

        try {
            // Applies the same brightness rule as shouldOverrideUrlLoading. This also covers URLs
            // that enter history without passing through that method, such as the first loadUrl.
            java.net.URI uri = new java.net.URI(url);
            if(uri.getScheme().equals("mujipassport") && "change_maxbrightness".equals(uri.getHost())){
                // 明るさをマックスにする
                fragment.setMaxBrightness();
            }else{
                // 明るさを戻す
                fragment.resetBrightness();
            }
        } catch (URISyntaxException e) {
            w.W();

            e.getLocalizedMessage();
        }


        // UrlClassifier needs a context. A detached fragment skips the toolbar update, but
        // brightness has already been set by then.
        if (fragment.getContext() == null) {
            return;
        }
        int pageType = UrlClassifier.getPageType(fragment.getContext(), url);

        // The first entry is skipped so the bar from onScreenShown stays. Later pages pick their bar
        // by page type, and sharing uses the current URL with an empty title.
        if (fragment.firstLoad) {
            fragment.firstLoad = false;
        } else if (PageType.ProductDetail.getType() == pageType) {
            w.W();

            // ProductDetail and OtherDetail pages rebuild the same bar that onScreenShown sets:
            // back, share and close.
            fragment.initToolbar();
            fragment.showBackButton();
            String title = "";
            fragment.showShareButton(title, url);
            fragment.showCloseButton();
        } else if (PageType.OtherDetail.getType() == pageType) {
            w.W();

            fragment.initToolbar();
            fragment.showBackButton();
            String title = "";
            fragment.showShareButton(title, url);
            fragment.showCloseButton();
        } else if (PageType.ProductList.getType() == pageType) {
            w.W();

            // Product list pages get the fragment's list action bar; every other page type gets
            // the default bar.
            fragment.showProductListActionBar();
        } else {
            w.W();

            fragment.showDefaultActionBar();
        }
    }
}
