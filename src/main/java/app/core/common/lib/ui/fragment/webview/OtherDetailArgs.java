/*
 * Reads the other-detail page's arguments from a navigation Bundle into a map. The URL is required
 * and checked, while the share fields are optional. The other argument classes reuse requireUrl
 * for the same check.
 */
package app.core.common.lib.ui.fragment.webview;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Arguments of the other detail web page (nav destination other_detail_web_view): the page's
 * "web_view_url", and the "share_title" and "share_url" its share button sends.
 */
public class OtherDetailArgs {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public static OtherDetailArgs fromBundle(Bundle bundle) {
        OtherDetailArgs __result = new OtherDetailArgs();
        // The class loader is set before any read, so values the Bundle holds can be loaded with
        // the app's classes.
        bundle.setClassLoader(OtherDetailArgs.class.getClassLoader());
        __result.arguments.put("web_view_url", requireUrl(bundle));
        // getString returns null when a key is absent, so the share fields never throw.
        __result.arguments.put("share_title", bundle.getString("share_title"));
        __result.arguments.put("share_url", bundle.getString("share_url"));
        return __result;
    }

    /** "web_view_url" is required and non-null, as the nav graph declares it. */
    static String requireUrl(Bundle bundle) {
        // A missing key and a key mapped to null are told apart, and each throws
        // IllegalArgumentException with its own message.
        if (!bundle.containsKey("web_view_url")) {
            throw new IllegalArgumentException("Required argument \"web_view_url\" is missing and does not have an android:defaultValue");
        }
        String url = bundle.getString("web_view_url");
        if (url == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
        return url;
    }

    /**
     * This is never null after fromBundle, because requireUrl rejects a missing or null URL.
     */
    public String getUrl() {
        return (String) arguments.get("web_view_url");
    }

    /** The share title ("share_title"), null when not given. */
    public String getShareTitle() {
        return (String) arguments.get("share_title");
    }

    /** The shared URL ("share_url"), null when not given. */
    public String getShareUrl() {
        return (String) arguments.get("share_url");
    }
}
