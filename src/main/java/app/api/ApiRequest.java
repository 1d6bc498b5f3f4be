/*
 * Each request owns an HttpClient whose success check defers to isSuccess, so a subclass can widen
 * what counts as OK. send() passes the call to that client with an adapter that stores parse's
 * output in result before calling callback, and turns a failure message into the request itself.
 * Subclasses put their parameters together in execute() and call send(); cancel() goes to the same
 * client.
 */
package app.api;

import android.content.Context;

import app.api.http.HttpClient;
import app.net.RequestParams;

import org.json.JSONObject;

/**
 * Base of a backend request that parses its reply into a result of type T. execute() sends it; the
 * outcome goes to callback on the main thread: onSuccess after the result is parsed, onError with
 * the result code or HTTP status, onFailure with the request itself when the call failed, so the
 * caller can execute it again.
 */
public abstract class ApiRequest<T> {

    /**
     * Differs from app.api.ApiCallback only in onFailure, which receives the request; inside
     * subclasses this nested name hides the top-level one, so calls taking the top-level type
     * spell it out as app.api.ApiCallback.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject json);

        void onError(int code);

        void onFailure(ApiRequest<?> request);
    }

    public final Context context;
    public ApiCallback callback;
    public T result;

    final HttpClient client;

    public ApiRequest(Context context) {
        this.context = context;
        // The anonymous subclass makes the client ask this request's isSuccess, so an override
        // such as GeneralListLoader's 40001 changes which callback a reply reaches.
        this.client = new HttpClient(context) {
            @Override
            protected boolean isSuccess(int resultCode) {
                return ApiRequest.this.isSuccess(resultCode);
            }
        };
    }

    public abstract void execute();

    /**
     * Builds the result from an OK reply.
     */
    protected abstract T parse(JSONObject json);

    protected boolean isSuccess(int resultCode) {
        return resultCode == 0;
    }

    protected void send(String url, RequestParams params) {
        client.request(url, new app.api.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // result is set before callback runs, so the callback can already read the parsed
                // result, e.g. through getShops().
                result = parse(json);
                if (callback != null) callback.onSuccess(json);
            }

            @Override
            public void onError(int code) {
                if (callback != null) callback.onError(code);
            }

            @Override
            public void onFailure(String message) {
                // The message text is not passed on; only the request goes out.
                if (callback != null) callback.onFailure(ApiRequest.this);
            }
        }, params, false);
    }

    public void cancel() {
        client.cancel();
    }
}
