/*
 * Holds only the context and the Callback contract; ProfileTask calls exactly one Callback method
 * for each reply or error it receives.
 */
package app.client.android.core.api;

import android.content.Context;

import app.loyalty.model.Friend;

/**
 * Fetches the LINE profile of a restored LINE login; the outcome goes to a Callback through
 * ProfileTask.
 */
public class ProfileLoader {

    public interface Callback {
        void onProfileLoaded(Friend friend);

        void onProfileFailed(Throwable error);
    }

    public final Context context;

    public ProfileLoader(Context context) {
        this.context = context;
    }
}
