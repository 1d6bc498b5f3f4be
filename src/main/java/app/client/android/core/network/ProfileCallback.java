/*
 * OkHttp callback for a NetworkClient request. It runs on OkHttp's thread and reads the body
 * there, then posts either the text or an exception to the ProfileTask through the handler, so the
 * task only ever runs on the handler's thread. Both paths clear client.call first, which marks the
 * request as finished before the task hears of it.
 */
package app.client.android.core.network;

import android.content.Context;
import android.os.Handler;

import app.client.android.core.api.ProfileTask;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import tw.com.mujipassport.android.app.R;

/**
 * Receives the reply of a NetworkClient call and hands its body, or the error, to the
 * ProfileTask on the handler's thread.
 */
public class ProfileCallback implements Callback {

    private final NetworkClient client;
    private final Handler handler;
    private final ProfileTask task;
    private final Context context;

    public ProfileCallback(NetworkClient client, Handler handler, ProfileTask task, Context context) {
        this.client = client;
        this.handler = handler;
        this.task = task;
        this.context = context;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // The call is cleared before the post, so the client no longer holds a call that has
        // ended.
        client.call = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.onError(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        client.call = null;
        String body = null;
        Exception error = null;
        try {
            // A non-2xx status or a missing body becomes an error; for example, a 404 gives the
            // network_error text followed by " (404)".
            if (response.isSuccessful() && response.body() != null) {
                // string() reads the whole body here, off the main thread; an IOException it
                // throws becomes the error.
                body = response.body().string();
            } else {
                error = new IOException(context.getString(R.string.network_error) + " (" + response.code() + ")");
            }
        } catch (IOException e) {
            error = e;
        } finally {
            // Closing in finally releases the connection whether or not the body was read.
            response.close();
        }
        // The values are copied to finals so the posted Runnable can capture them; exactly one of
        // the two is non-null.
        final String result = body;
        final Exception failure = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    task.onError(failure);
                } else {
                    task.onResponse(result);
                }
            }
        });
    }
}
