/*
 * Starts the app's WebViewActivity for the link from the host Context, passing null for the
 * intent's other two arguments.
 */
package app.feature.content.link;

import android.content.Context;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Opens a link tapped in a text in the app's web view, as the app's other links do.
 */
public class LinkNavigator {

    public static void openLink(Context host, String link) {
        host.startActivity(WebViewActivity.createWebViewIntent(host, link, null, null));
    }
}
