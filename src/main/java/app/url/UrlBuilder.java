package app.url;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import b.y.w;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;

import net.velnebex.passport.android.common.MujiApplication;

import tw.com.mujipassport.android.app.R;

public class UrlBuilder {

    /**
     * Loaded at class initialisation, so MujiApplication.appContext must be set before this class
     * is first used.
     */
    public static List<String> excludedPaths = loadExcludedPaths();

    public static String buildLocalizedUrl(String baseUrl, String url) {
        String resultUrl = appendLocaleToUrl(baseUrl, url);
        w.W();
        return resultUrl;

    }

    public static String resolveUrl(String baseUrl, Bundle queries) {
        baseUrl = baseUrl.replaceAll("(?<!(http:|https:))/+", "/");
        String resultUrl = addQueryParams(baseUrl, queries);
        w.W();
        return resultUrl;
    }

    /**
     * Builds a URL and appends the appvi query parameter unless the target is excluded.
     *
     * @param baseUrl The base URL. Must not be null
     * @param url The target URL
     * @param forceLocalize Should the baseURL be localized
     * @return the built URL
     */
    public static String buildTrackedUrl(String baseUrl, String url, boolean forceLocalize) {
        // The appvi value is appended only when the raw url argument is not excluded and barcodeNo
        // is non-empty.
        String resultUrl;
        if (forceLocalize) {
            resultUrl = appendLocaleToUrl(baseUrl, url);
        } else {
            resultUrl = joinUrl(baseUrl, url);
        }
        // With no params this still parses the URL, so an invalid result throws RuntimeException.
        resultUrl = addQueryParams(resultUrl, null);

        if(!isExcluded(url)) {
            String userId = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext)
                    .getString("barcodeNo", "");
            if (userId == null || userId.equals("")) userId = "";
            if (!userId.isEmpty()) {
                Uri.Builder uriBuilder = Uri.parse(resultUrl).buildUpon();
                String barcode = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext)
                        .getString("barcodeNo", "");
                if(barcode == null || barcode.equals("")) barcode = "";
                resultUrl = uriBuilder.appendQueryParameter("appvi", barcode).build().toString();
            }
        }

        w.W();
        return resultUrl;
    }

    /**
     * Appends a string value to the end of a base URL.
     *
     * @param baseUrl The base URL
     * @param path The path to be appended to the base URL
     * @return the baseUrl with the target path appended to it.
     */
    public static String joinUrl(String baseUrl, String path) {
        return (baseUrl + "/" + path).replaceAll("(?<!(http:|https:))/+", "/");
    }

    public static String appendLocaleToUrl(String baseUrl, String path) {
        // The path is prefixed with the location and language codes from resources, e.g.
        // base/<location>/<language>/path.
        return joinUrl(baseUrl,
                MujiApplication.appContext.getString(R.string.url_location_code) + "/" +
                        MujiApplication.appContext.getString(R.string.url_language_code) + "/" +
                        path);
    }

    /**
     * Adds the query params to a url.
     *
     * This method only handles queries of string values.
     *
     * @param url The base URL
     * @param params The Query params to be added to the base URL stored in a Bundle
     * @return the Url with the query params added to it.
     */
    public static String addQueryParams(String url, Bundle params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

        // Only String values are added, and other types are skipped. The order follows the
        // Bundle's key set.
        if (params != null && !params.isEmpty()) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                Object paramObj = params.get(key);
                if (paramObj instanceof String) {
                    String paramValue = (String) paramObj;
                    // Encode the name and value as query components and append them
                    urlBuilder.addQueryParameter(key, paramValue);
                }
            }
        }

        HttpUrl output = urlBuilder.build();
        URL result;
        try {
            // A MalformedURLException is rethrown unchecked.
            result = new URL(output.toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        return result.toString();
    }

    public static boolean isExcluded(String url){
        // Reloads the list if it was set back to null.
        if(excludedPaths == null) excludedPaths = loadExcludedPaths();
        w.W();
        // This is an exact, case-sensitive match against the list.
        return excludedPaths.contains(url);
    }

    public static List<String> loadExcludedPaths() {
        // Every configured path is listed twice, as given and under "/<location>/<language>/",
        // with slashes collapsed. For example, "a/b" also yields "/<location>/<language>/a/b".
        String localePrefix = "/" +
                MujiApplication.appContext.getString(R.string.url_location_code) + "/" +
                MujiApplication.appContext.getString(R.string.url_language_code) + "/";
        String[] configuredPaths = MujiApplication.appContext.getResources().getStringArray(R.array.exclude_aa_param_appvi_url);
        List<String> pure = configuredPaths == null? new ArrayList<>():Arrays.asList(configuredPaths);
        List<String> hasLangs = new ArrayList<>();
        for (String url: pure){
            hasLangs.add(url);
            hasLangs.add((localePrefix+url).replaceAll("(?<!(http:|https:))/+", "/"));
        }
        return hasLangs;
    }
}
