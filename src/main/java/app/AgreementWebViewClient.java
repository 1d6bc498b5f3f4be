/*
 * Decides per link whether the terms web view loads it itself or hands it to another app.
 */
package app;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.velnebex.passport.android.AgreementActivity;

/**
 * Keeps the terms pages in the web view, so back can step through them; a link of another kind
 * (mail, phone) goes to the app that handles it.
 */
public class AgreementWebViewClient extends WebViewClient {
    public final AgreementActivity activity;

    public AgreementWebViewClient(AgreementActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // false lets the web view load http and https links itself, which keeps them in its
            // back history.
            return false;
        }
        // Any other scheme, e.g. mailto: or tel:, goes out as an ACTION_VIEW intent; true stops
        // the web view from trying to load it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        return true;
    }
}
