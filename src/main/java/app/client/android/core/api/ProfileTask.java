/*
 * onResponse parses the body into a new Friend and calls onProfileLoaded; a JSON error goes
 * through onError, which can also be called directly, to onProfileFailed.
 */
package app.client.android.core.api;

import app.loyalty.model.Friend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the LINE profile reply into a Friend for the loader's callback, or reports the error.
 */
public class ProfileTask {

    public final ProfileLoader loader;
    public final ProfileLoader.Callback callback;

    public ProfileTask(ProfileLoader loader, ProfileLoader.Callback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    /**
     * The body of the profile reply.
     */
    public void onResponse(String body) {
        Friend friend = new Friend();
        try {
            // Only JSONException is caught, whether it comes from the JSONObject constructor or
            // from parse.
            friend.parse(new JSONObject(body));
        } catch (JSONException e) {
            onError(e);
            // The return keeps a partly filled Friend from reaching onProfileLoaded after the
            // failure has been reported.
            return;
        }
        callback.onProfileLoaded(friend);
    }

    public void onError(Throwable error) {
        callback.onProfileFailed(error);
    }
}
