/*
 * Plain holder that ShoppingPageInfo.banners fills from title, image_url and link_url, each set to
 * "" when absent.
 */
package net.velnebex.passport.android.model.shopping;

/**
 * An image with a title that links to a page: a menu banner, a feature area article, a free
 * editor area banner or a category article of the shopping top page.
 */
public class MenuBanner {
    public String title;
    public String imageUrl;
    public String linkUrl;
}
