/*
 * Reads the product page's arguments from a navigation Bundle: the URL, checked by
 * OtherDetailArgs.requireUrl, and an optional share title.
 */
package app.core.common.lib.ui.fragment.webview;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Arguments of the product detail web page (nav destination product_detail_web_view): the page's
 * "web_view_url" and the "share_title" its share button sends.
 */
public class ProductDetailArgs {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public static ProductDetailArgs fromBundle(Bundle bundle) {
        ProductDetailArgs __result = new ProductDetailArgs();
        bundle.setClassLoader(ProductDetailArgs.class.getClassLoader());
        __result.arguments.put("web_view_url", OtherDetailArgs.requireUrl(bundle));
        // Only the title is read for sharing; getString gives null when it is absent.
        __result.arguments.put("share_title", bundle.getString("share_title"));
        return __result;
    }

    public String getUrl() {
        return (String) arguments.get("web_view_url");
    }

    /** The share title ("share_title"), null when not given. */
    public String getShareTitle() {
        return (String) arguments.get("share_title");
    }
}
