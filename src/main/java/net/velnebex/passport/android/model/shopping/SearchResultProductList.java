/*
 * ShoppingPageInfo fills it from image_url, category, title and link_url, so every field is a
 * string, possibly empty.
 */
package net.velnebex.passport.android.model.shopping;

/**
 * A product card of the new items list: image, category (never null, empty when none), title and
 * the product page it links to.
 */
public class SearchResultProductList {
    public String imageUrl;
    public String category;
    public String title;
    public String linkUrl;
}
