/*
 * Classifies store web-view URLs into page types and helps with WebView history and the user
 * agent. getPageType strips the locale prefix from the URL path and tests it first against
 * resource regex lists, with their placeholders expanded, and then against prefix lists split by a
 * trailing slash. Anything left over falls back to the setting-process type. getPreviousPageUrl
 * steps back in history, skipping malformed entries and the auth callback.
 */
package app.web.url;

import android.content.Context;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import b.y.w;

import app.util.AppUtils;

import app.url.PageType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velnebex.passport.android.common.MujiApplication;

import tw.com.mujipassport.android.app.R;

public class UrlClassifier {
    /**
     * Matches any URL that has at least one character both before and after the auth callback
     * path.
     */
    public static final Pattern authCallbackPattern = Pattern.compile(".+/store/auth/callback.+");

    /**
     * Order settles overlaps: the four regex lists win over the prefix lists. A prefix match is a
     * detail page without a trailing slash and a list page with one. For example, a path that
     * matches no regex, starts with a product prefix and ends in "/" before its query is
     * ProductList. A URL that fails to parse matches nothing and becomes SettingProcess.
     */
    public static int getPageType(Context context, String url) {
        int pageType;

        if (matchesUrlRegex(context, url, R.array.url_web_view_dir_type_product_detail)) {
            pageType = PageType.ProductDetail.getType();
        } else if (matchesUrlRegex(context, url, R.array.url_web_view_dir_type_other_list)) {
            pageType = PageType.OtherList.getType();
        } else if (matchesUrlRegex(context, url, R.array.url_web_view_dir_type_product_list)) {
            pageType = PageType.ProductList.getType();
        } else if (matchesUrlRegex(context, url, R.array.url_web_view_dir_type_other_detail)) {
            pageType = PageType.OtherDetail.getType();
        } else if (!endsWithSlash(url) && matchesUrlPrefix(context, url, R.array.url_web_view_type_product)) {
            pageType = PageType.ProductDetail.getType();
        } else if (endsWithSlash(url) && matchesUrlPrefix(context, url, R.array.url_web_view_type_product)) {
            pageType = PageType.ProductList.getType();
        } else if (!endsWithSlash(url) && matchesUrlPrefix(context, url, R.array.url_web_view_type_other)) {
            pageType = PageType.OtherDetail.getType();
        } else if (endsWithSlash(url) && matchesUrlPrefix(context, url, R.array.url_web_view_type_other)) {
            pageType = PageType.OtherList.getType();
        } else {
            pageType = PageType.SettingProcess.getType();
        }

        return pageType;
    }

    public static String stripLocalePrefix(String url) {
        // The prefix is built from the location and language resources as
        // "/<location>/<language>". A path that does not start with it comes back unchanged.
        String localePrefix = "/" + MujiApplication.appContext.getString(R.string.url_location_code)
                + "/" + MujiApplication.appContext.getString(R.string.url_language_code);

        if (url.startsWith(localePrefix)) {
            url = url.replace(localePrefix, "");
        }
        return url;
    }

    /**
     * Moves the WebView back and returns the URL of the entry it lands on. It returns "" when
     * there is no WebView or the offset cannot be reached. The scan starts at the current entry. A
     * plain current entry gives -1. A well-formed auth-callback entry gives -2. A malformed entry
     * followed by a plain one also gives -2.
     */
    public static String getPreviousPageUrl(WebView webView) {
        if (webView == null) return "";
        String previousUrl = "";
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        // History offset to go to; malformed entries and the auth callback entry are skipped as well
        int historyOffset = -1;
        if (webBackForwardList != null && webBackForwardList.getCurrentItem() != null) {
            for (int i = webBackForwardList.getCurrentIndex(); i >= 0; i--) {
                try {
                    // Only checks that the entry's URL is well-formed
                    new java.net.URL(webBackForwardList.getItemAtIndex(i).getUrl());
                } catch (MalformedURLException e) {
                    historyOffset--;
                    continue;
                }
                String originalUrl = webBackForwardList.getItemAtIndex(i).getOriginalUrl();
                Matcher m = authCallbackPattern.matcher(originalUrl);
                if (m.matches()) historyOffset--;
                break;
            }
        }

        if (webView.canGoBackOrForward(historyOffset)) {
            WebBackForwardList wfl = webView.copyBackForwardList();
            // Subtracting the negated offset is the current index plus the offset, which is the
            // entry goBackOrForward lands on.
            previousUrl = wfl.getItemAtIndex(wfl.getCurrentIndex() - -historyOffset).getUrl();
            webView.goBackOrForward(historyOffset);
        }
        return previousUrl;
    }

    public static String getLocalizedPath(URL url) {
        return UrlClassifier.stripLocalePrefix(url.getPath());
    }

    public static boolean endsWithSlash(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        return url.endsWith("/");
    }

    /**
     * The pattern is compiled on every call, and matches() requires the whole path to match, not
     * just a part of it.
     */
    public static boolean matchesRegex(String url, String regex) {
        Pattern urlRegex = Pattern.compile(regex);
        return urlRegex.matcher(url).matches();
    }

    /**
     * Returns true at the first expanded regex that fully matches the locale-stripped path, and
     * false for a URL that cannot be parsed.
     */
    private static boolean matchesUrlRegex(Context context, String url, int array) {
        String localizedPath;
        try {
            localizedPath = getLocalizedPath(new URL(url));

            for (String regex : context.getResources().getStringArray(array)) {
                if (matchesRegex(localizedPath, expandPattern(context, regex))) {
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            w.W();
            e.getLocalizedMessage();
        }
        return false;
    }

    /**
     * Same flow as matchesUrlRegex, but it uses a plain startsWith test against each resource
     * string.
     */
    private static boolean matchesUrlPrefix(Context context, String url, int array) {
        String urlPath;
        try {
            urlPath = stripLocalePrefix(new URL(url).getPath());

            for (String s : context.getResources().getStringArray(array)) {
                if (urlPath.startsWith(s)) return true;
            }
        } catch (MalformedURLException e) {
            w.W();
            e.getLocalizedMessage();
        }
        return false;
    }

    /**
     * At most one placeholder kind is expanded per pattern, and the store code takes precedence.
     * The store-code token becomes exactly six digits. The search token becomes one or more
     * characters whose first is not a slash.
     */
    public static String expandPattern(Context context, String pattern) {
        String storeCodeRegex = context.getString(R.string.regex_store_code);
        String searchRegex = context.getString(R.string.regex_search_word);
        if (pattern.contains(storeCodeRegex)) {
            pattern = pattern.replace(storeCodeRegex, "[0-9]{6}");
        } else if (pattern.contains(searchRegex)) {
            pattern = pattern.replace(searchRegex, "(?!/).+");
        }
        return pattern;
    }

    public static void appendAppUserAgent(Context context, WebView webView) {
        String version = AppUtils.getVersionName(context);
        appendUserAgent(webView, version);
    }

    /**
     * Each call appends the tag again, so calling this twice adds it twice.
     */
    public static void appendUserAgent(WebView webView, String appendedUserAgent) {
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " ExampleShopApp/" + appendedUserAgent);
    }
}
