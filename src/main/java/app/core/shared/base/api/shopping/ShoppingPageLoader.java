/*
 * Keys the shopping top page's cache file on the URL plus the request parameters, not on the URL
 * alone. request records that key in cacheKey, cacheFile maps it to a file in the API cache
 * folder, and cachedPageInfo reads the page stored there back as a ShoppingPageInfo. Because
 * cachedPageInfo reads cacheKey, a request must have run before it is called.
 */
package app.core.shared.base.api.shopping;

import android.content.Context;

import app.api.ApiCallback;
import app.api.http.HttpClient;
import app.image.FileCacheUtil;
import app.net.RequestParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.velnebex.passport.android.model.shopping.ShoppingPageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the shopping top page. With useCache, an OK reply is kept in the API cache under the
 * request's cache key (its URL and parameters), and the page kept from an earlier call is
 * returned at once.
 */
public class ShoppingPageLoader extends HttpClient {

    /** The cache key of the last request. */
    public String cacheKey;

    public ShoppingPageLoader(Context context) {
        super(context);
    }

    @Override
    public JSONObject request(String url, ApiCallback callback, RequestParams params, boolean useCache) {
        // The key is set before the request goes out, so cacheFile and cachedPageInfo use this
        // request's key.
        cacheKey = buildCacheKey(url, params);
        return super.request(url, callback, params, useCache);
    }

    public String buildCacheKey(String url, RequestParams params) {
        // The parameter values are appended in their string form, so two calls to the same URL
        // with different parameters get different keys and different files.
        return url + "?" + params.values;
    }

    @Override
    public File cacheFile(String url) {
        // The file is derived from cacheKey, which request set, so the same URL with other
        // parameters maps to another file.
        return new File(FileCacheUtil.getCachedFilePath(context, cacheKey, FileCacheUtil.CacheFileType.API));
    }

    /**
     * The file kept under cacheKey, or null when there is none.
     */
    public File getCacheFile(String cacheKey) {
        File file = new File(FileCacheUtil.getCachedFilePath(context, cacheKey, FileCacheUtil.CacheFileType.API));
        return file.exists() ? file : null;
    }

    /**
     * The page kept for the last request, or null when none is kept or it cannot be read.
     */
    public ShoppingPageInfo cachedPageInfo() {
        File file = getCacheFile(cacheKey);
        try {
            return file == null ? null : new ShoppingPageInfo(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
