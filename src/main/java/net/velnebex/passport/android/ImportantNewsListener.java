/*
 * Is bound to one notice URL when it is built. A tap first starts the web view screen for that
 * URL, then hides the balloon and sets the activity's balloonClosed flag so the dismissal is
 * recorded.
 */
package net.velnebex.passport.android;

import android.view.View;

import net.velnebex.passport.android.view.activity.WebViewActivity;

/** A tap on the important-news balloon: opens the notice page and closes the balloon. */
public class ImportantNewsListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public ImportantNewsListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(WebViewActivity.createWebViewIntent(activity, url, null, null));
        activity.importantNewsBalloon.setVisibility(View.GONE);
        activity.balloonClosed = true;
    }
}
