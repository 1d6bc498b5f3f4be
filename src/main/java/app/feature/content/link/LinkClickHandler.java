/*
 * Pairs a host Context with one link, so a tap can open that link from the host through
 * LinkNavigator.
 */
package app.feature.content.link;

import android.content.Context;

import app.web.url.UrlLinkMovement;

/**
 * The listener of a UrlLinkMovement: a tap on a link of the text opens that link from host
 * (through LinkNavigator).
 */
public class LinkClickHandler implements UrlLinkMovement.ClickListener {

    public final Context host;

    public final String link;

    public LinkClickHandler(Context host, String link) {
        this.host = host;
        this.link = link;
    }
}
