/*
 * Each request builds a form body from the params, signs it with a hash of the stored key and the
 * current second, enqueues it on one shared OkHttp client, and hands the outcome to deliver or
 * fail, which post to the main thread. An instance keeps only its latest Call, so cancel() reaches
 * only the most recent request. Both posting helpers check isCanceled when the posted task runs,
 * not when it is posted. The cache file is derived from the URL alone; it is read before sending
 * and replaced only after an OK reply. Subclasses build URLs with apiUrl and may widen isSuccess.
 */
package app.api.http;

import app.image.FileCacheUtil;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.api.ApiCallback;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * POSTs RequestParams to a backend URL, signed with the barcode_no, app_timestamp and app_auth_key
 * headers, and reports the JSON reply to an ApiCallback on the main thread. The reply's result code
 * ("resultCode", else "result", else 0) decides between onSuccess and onError; an HTTP error status
 * goes to onError, and a call that fails or a reply that is not JSON to onFailure.
 */
public class HttpClient {

    /**
     * One client is shared by every instance, so all requests share its connection pool and
     * dispatcher.
     */
    static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * OkHttp calls back on its own threads; posting through this handler moves every callback onto
     * the main thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public final Context context;
    /**
     * Holds only the most recent request's call; a second request on the same instance overwrites
     * it, so cancel() no longer reaches the first.
     */
    public Call call;

    public HttpClient(Context context) {
        this.context = context;
    }

    /**
     * Sends the request and returns at once. With useCache, an OK reply is kept on disk for the URL,
     * and the reply kept from an earlier call is returned (else null) so the caller can show it
     * before the new one arrives.
     */
    public JSONObject request(String url, final ApiCallback callback, RequestParams params, final boolean useCache) {
        final File cache = cacheFile(url);
        JSONObject cached = null;
        // A cache file that can't be read or isn't JSON is deleted, so this call returns null and
        // the next OK reply writes the file afresh.
        if (useCache && cache.exists()) {
            try {
                cached = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                cache.delete();
            }
        }

        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.values.entrySet()) {
            // A null value is sent as an empty string rather than passed to the form builder.
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", "");
        String key = PreferenceManager.getDefaultSharedPreferences(context).getString("app_auth_key", "");
        // Before a member key is stored, the first_salt resource signs the call instead.
        if (key == null || key.isEmpty()) key = context.getString(R.string.first_salt);
        // Seconds, not milliseconds: the same value goes out as app_timestamp and into the hash,
        // so the two always match, e.g. 12345678 ms becomes 12345.
        long unixTime = System.currentTimeMillis() / 1000;
        Request request = new Request.Builder().url(url)
                .header("barcode_no", barcodeNo == null ? "" : barcodeNo)
                .header("app_timestamp", String.valueOf(unixTime))
                .header("app_auth_key", ApiParamsBuilder.createAuthKey(key, unixTime))
                .post(form.build())
                .build();

        call = CLIENT.newCall(request);
        // enqueue returns at once; the callbacks below run on an OkHttp thread, never on the main
        // one.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // String.valueOf turns a missing exception message into the text "null".
                fail(call, callback, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final int status = response.code();
                    // The body is read once, before any check, because a response body can be
                    // consumed only once.
                    final String body = response.body().string();
                    // A non-2xx status reports the HTTP status itself as the error code, without
                    // parsing the body.
                    if (!response.isSuccessful()) {
                        deliver(call, callback, null, status);
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    // resultCode wins when present, otherwise result, and a reply with neither
                    // counts as 0, which isSuccess treats as OK; e.g. {"result":3} gives 3 and
                    // ends in onError(3). A non-integer resultCode throws and ends in onFailure.
                    int code = json.has("resultCode") ? json.getInt("resultCode") : json.optInt("result", 0);
                    if (isSuccess(code) && useCache) {
                        cache.getParentFile().mkdirs();
                        // Written to a temp file in the cache's own directory and then moved over
                        // it atomically, so a reader never sees a half-written reply; the same
                        // directory keeps the move on one filesystem.
                        File part = File.createTempFile("reply", ".part", cache.getParentFile());
                        Files.write(part.toPath(), body.getBytes(StandardCharsets.UTF_8));
                        Files.move(part.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    }
                    // A JSON reply with a non-OK code reports only the code; its body is dropped.
                    deliver(call, callback, isSuccess(code) ? json : null, code);
                } catch (IOException | JSONException e) {
                    // An unreadable body or a body that is not JSON ends in onFailure with the
                    // exception message.
                    fail(call, callback, String.valueOf(e.getMessage()));
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // return for an HTTP error.
                    response.close();
                }
            }
        });
        // This is the reply kept from an earlier call, not the new one; the new reply only ever
        // reaches the callback.
        return cached;
    }

    /**
     * A cancelled call reports nothing.
     */
    public void cancel() {
        // A cancel after the reply was posted but before the post ran still suppresses it, since
        // deliver and fail check isCanceled on the main thread.
        if (call != null) call.cancel();
    }

    /**
     * 0 is OK; a request whose replies carry other OK codes overrides this.
     */
    protected boolean isSuccess(int resultCode) {
        return resultCode == 0;
    }

    /**
     * The backend URL of an API path resource, localized like every API URL:
     * url_corporate_domain/url_location_code/url_language_code/path.
     */
    public String apiUrl(int pathResId) {
        // No separator is added between the language code and the path resource.
        return context.getString(R.string.url_corporate_domain) + "/" + context.getString(R.string.url_location_code) + "/"
                + context.getString(R.string.url_language_code) + context.getString(pathResId);
    }

    /**
     * Where the OK reply for this URL is kept.
     */
    public File cacheFile(String url) {
        // Only the URL enters the file name, so requests to one URL with different params share a
        // single cache file.
        return new File(FileCacheUtil.getCachedFilePath(context, url, FileCacheUtil.CacheFileType.API));
    }

    /**
     * json is non-null only for an OK reply; otherwise code is either the HTTP status or the
     * reply's result code, and the callback can't tell which.
     */
    static void deliver(final Call call, final ApiCallback callback, final JSONObject json, final int code) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, so a cancel between posting and running still
                // wins; a null callback drops the outcome.
                if (callback == null || call.isCanceled()) return;
                if (json != null) callback.onSuccess(json);
                else callback.onError(code);
            }
        });
    }

    /**
     * Same main-thread and cancel rules as deliver, for transport failures and unparseable
     * replies.
     */
    static void fail(final Call call, final ApiCallback callback, final String message) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && !call.isCanceled()) callback.onFailure(message);
            }
        });
    }
}
