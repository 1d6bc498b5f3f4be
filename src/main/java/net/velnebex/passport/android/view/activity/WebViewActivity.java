/*
 * Hosts one web or detail fragment picked by the static factory methods. Each factory builds an
 * intent that names a Fragment class under "fragmentClass" and puts that fragment's arguments next
 * to it. onCreate creates the class by reflection and passes all the intent extras to it as
 * arguments. createWebViewIntent picks the class from the URL's page type and may first append the
 * stored barcode as an "appvi" query parameter. The header back button and the system back key run
 * the same WebView history check before finishing.
 */
package net.velnebex.passport.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import b.y.w;

import app.client.android.core.BaseActivity;
import app.base.WebFragment;
import app.web.ProductDetailFragment;
import app.url.PageType;
import app.url.UrlBuilder;
import app.web.url.UrlClassifier;
import app.myshop.article2.ShopInfoFragment;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.fragment.webview.OtherDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductListWebViewFragment;

import tw.com.mujipassport.android.app.R;

public class WebViewActivity extends BaseActivity {

    /**
     * Create Web Viewintent.
     * @param context Context
     * @param webUrl Web Url
     * @return Web Viewintent
     */
    public static Intent createWebViewIntent(Context context, String webUrl, String title, String shareUrl) {
        Class targetFragmentClass;
        Bundle argument;
        Intent intent = new Intent(context, WebViewActivity.class);

        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        if (TextUtils.isEmpty(webUrl)) {
            throw new IllegalArgumentException("parameter webUrl must to be set");
        }

        // The page type comes from the URL as the caller gave it, before any "appvi" parameter is
        // added, so the appended query cannot change which fragment is chosen.
        int pageType = UrlClassifier.getPageType(context, webUrl);

        Uri parseData = Uri.parse(webUrl);
        parseData.getPath();
        w.W();

        // Only paths that UrlBuilder does not exclude get the barcode, and an empty stored
        // "barcodeNo" leaves the URL unchanged.
        if (!UrlBuilder.isExcluded(parseData.getPath())) {
            String barcodeNo = PreferenceManager
                .getDefaultSharedPreferences(MujiApplication.instance).getString("barcodeNo", "");
            if (!TextUtils.isEmpty(barcodeNo)) {
                // getBooleanQueryParameter returns false when "appvi" is missing or is "false" or
                // "0", so only then is it appended; for example "…/item?x=1" with barcode "123"
                // becomes "…/item?x=1&appvi=123".
                if (!parseData.getBooleanQueryParameter("appvi", false)) {
                    SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(MujiApplication.instance);
                    String barcodeNoText = preferences.getString("barcodeNo", "");
                    webUrl = parseData.buildUpon()
                        .appendQueryParameter("appvi", TextUtils.isEmpty(barcodeNoText) ? "" : barcodeNoText)
                        .build().toString();
                }
            }
        }
        w.W();

        // The ProductDetail, ProductList and OtherDetail page types each get their own fragment
        // and arguments. Every other type, including one the classifier does not recognise, falls
        // through to OtherListWebViewFragment with only the URL.
        if (PageType.ProductDetail.getType() == pageType) {
            targetFragmentClass =  ProductDetailWebViewFragment.class;
            argument = new Bundle();
            argument.putString("web_view_url", webUrl);
            argument.putString("share_title", title);
        } else if (PageType.ProductList.getType() == pageType) {
            targetFragmentClass =  ProductListWebViewFragment.class;
            argument = new Bundle();
            argument.putString("web_view_url", webUrl);
        } else if (PageType.OtherDetail.getType() == pageType) {
            targetFragmentClass =  OtherDetailWebViewFragment.class;
            argument = new Bundle();
            argument.putString("web_view_url", webUrl);
            argument.putString("share_title", title);
            // When shareUrl is null or empty, the shared link is the page URL itself, including
            // any "appvi" parameter added above.
            if (TextUtils.isEmpty(shareUrl)) {
                argument.putString("share_url", webUrl);
            } else {
                argument.putString("share_url", shareUrl);
            }
        } else {
            PageType.OtherList.getType();
            targetFragmentClass = OtherListWebViewFragment.class;
            argument =  WebViewActivity.createUrlBundle(webUrl);
        }

        // A Class is Serializable, so it is stored as a serializable extra, which onCreate reads
        // back with getSerializable.
        intent.putExtra("fragmentClass", targetFragmentClass);
        // putExtras copies the argument keys flat into the intent, beside "fragmentClass", so the
        // fragment later receives both together.
        intent.putExtras(argument);
        return intent;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so it sets the exit animation: the activity below fades in
        // while this one slides out to the right.
        overridePendingTransition(
            android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager =
            getSupportFragmentManager();
        // The last entry in getFragments is taken as the visible fragment. Only WebFragment and
        // ProductDetailFragment yield a WebView; for any other fragment, null is passed to
        // getPreviousPageUrl.
        final List fragments = fragmentManager.getFragments();
        final int lastFragmentPosition = fragments.size() - 1;
        final Fragment fragment = (Fragment) fragments.get(lastFragmentPosition);
        WebView webView = null;
        if (fragment instanceof WebFragment) {
            webView = ((WebFragment) fragment).webView;
        } else if (fragment instanceof ProductDetailFragment) {
            webView = ((ProductDetailFragment) fragment).webView;
        }

        String beforePage = UrlClassifier.getPreviousPageUrl(webView);
        // A non-empty previous-page URL means the press is used up here and the activity stays
        // open; only an empty result finishes it.
        if (!TextUtils.isEmpty(beforePage)) {
            return;
        }

        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String getScreenName() {
        return "WebViewActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal);

        // Repeats the onBackPressed check, so a change to how back is handled must be made in both
        // places.
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FragmentManager fragmentManager =
                    getSupportFragmentManager();
                final List fragments = fragmentManager.getFragments();
                final int lastFragmentPosition = fragments.size() - 1;
                final Fragment fragment = (Fragment) fragments.get(lastFragmentPosition);
                WebView webView = null;
                if (fragment instanceof WebFragment) {
                    webView = ((WebFragment) fragment).webView;
                } else if (fragment instanceof ProductDetailFragment) {
                    webView = ((ProductDetailFragment) fragment).webView;
                }

                String previousUrl = UrlClassifier.getPreviousPageUrl(webView);
                if (!TextUtils.isEmpty(previousUrl)) {
                    return;
                }

                finish();
            }
        });

        // The close button finishes at once, whatever page history the WebView has.
        findViewById(R.id.actionbar_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final Bundle extras = getIntent().getExtras();
        // Expects non-null extras that carry "fragmentClass"; every factory method in this class
        // sets that key.
        final Class targetFragmentClass = (Class<? extends Fragment>) extras.getSerializable("fragmentClass");

        try {
            // newInstance needs a public no-argument constructor. Any exception here, including a
            // failed cast, is caught, and then no fragment is added to the content container.
            final Fragment targetFragment = (Fragment) targetFragmentClass.newInstance();
            // The whole extras bundle becomes the fragment's arguments, so each factory's keys
            // reach the fragment unchanged.
            targetFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, targetFragment, "WebViewActivity")
                .addToBackStack(null)
                .commit();
        } catch (Exception e) {
            w.W();
            e.getLocalizedMessage();
        }
    }

    /**
     * Holds only "web_view_url"; used for the OtherList fragment both here and in
     * createOtherListIntent.
     */
    public static Bundle createUrlBundle(String webViewUrl) {
        final Bundle bundle = new Bundle();
        bundle.putString("web_view_url", webViewUrl);
        return bundle;
    }

    /**
     * Goes straight to OtherListWebViewFragment without page-type classification or barcode
     * appending; the title travels under "link_key".
     */
    public static Intent createOtherListIntent(Context context, String webViewUrl, String webViewTitle) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("fragmentClass", OtherListWebViewFragment.class);
        intent.putExtras(createUrlBundle(webViewUrl));
        intent.putExtra("link_key", webViewTitle);
        return intent;
    }

    /**
     * Opens ProductDetailFragment directly, keyed by "jan_code", without going through URL
     * classification.
     */
    public static Intent createJanCodeIntent(Context context, String jan_code, String all_category, String product_name) {
        final Bundle bundle = new Bundle();
        bundle.putString("jan_code", jan_code);
        bundle.putStringArrayList("all_category_string", null);
        bundle.putString("product_name", null);
        bundle.putString("share_url", null);
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("fragmentClass", ProductDetailFragment.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Opens ShopInfoFragment with the shop id, a flag for whether a scheme link was used, and the
     * scheme error text.
     */
    public static Intent createShopSchemeIntent(Context context, String shop_id, boolean is_scheme, String scheme_error) {
        final Bundle bundle = new Bundle();
        bundle.putString("SHOP_ID", shop_id);
        bundle.putBoolean("IS_SCHEME", is_scheme);
        bundle.putString("SCHEME_ERROR", scheme_error);
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("fragmentClass", ShopInfoFragment.class);
        intent.putExtras(bundle);
        return intent;
    }
}
