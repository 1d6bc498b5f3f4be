/*
 * Filled field by field by ShoppingPageInfo, which sets both texts to "" when a value is absent.
 */
package net.velnebex.passport.android.model.shopping;

/**
 * A maintenance notice on the shopping top page; with a url it links to a page about it.
 */
public class MaintenanceMessage {
    public String message;
    public String url;
}
