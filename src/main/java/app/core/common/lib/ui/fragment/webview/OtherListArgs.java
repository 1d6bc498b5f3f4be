/*
 * Reads the list page's one required argument from a navigation Bundle, applying the same
 * missing-or-null check as the detail page through OtherDetailArgs.requireUrl.
 */
package app.core.common.lib.ui.fragment.webview;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Arguments of the list web pages (nav destinations other_list_web_view and
 * product_list_web_view): the page's "web_view_url".
 */
public class OtherListArgs {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public static OtherListArgs fromBundle(Bundle bundle) {
        OtherListArgs __result = new OtherListArgs();
        bundle.setClassLoader(OtherListArgs.class.getClassLoader());
        __result.arguments.put("web_view_url", OtherDetailArgs.requireUrl(bundle));
        return __result;
    }

    /**
     * This is never null after fromBundle, because requireUrl throws first.
     */
    public String getUrl() {
        return (String) arguments.get("web_view_url");
    }
}
