/*
 * Declares the three outcomes of a backend call, as taken by HttpClient requests and the wrappers
 * around them.
 */
package app.api;

import org.json.JSONObject;

/**
 * Result of one backend call, delivered on the main thread: the parsed reply when its result code
 * is OK, the result code (or HTTP status) otherwise, or a message when the call itself failed.
 */
public interface ApiCallback {
    void onSuccess(JSONObject json);

    void onError(int code);

    void onFailure(String message);
}
