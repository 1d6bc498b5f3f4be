/*
 * Holds the shop code and the follow request it answers. Every outcome ends in
 * MainActivity.openWebView, which gets null when the follow worked and an error text otherwise.
 */
package net.velnebex.passport.android;

import app.api.ApiCallback;
import app.api.FavoriteStoreRequest;

import net.velnebex.passport.android.model.FavoriteStore;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Result of following the shop of a deep link: the shop page opens whatever the outcome; after a
 * successful follow the store is saved, code 301 shows following_store_error, anything else
 * follow_error.
 */
public class ShopFollowListener implements ApiCallback {
    public final MainActivity activity;
    public final String shopCode;
    public final FavoriteStoreRequest request;

    public ShopFollowListener(MainActivity activity, String shopCode, FavoriteStoreRequest request) {
        this.activity = activity;
        this.shopCode = shopCode;
        this.request = request;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // Only the shop code is filled in and name stays null, so toJson on this store leaves out
        // the name key, because org.json's put with a null value removes the mapping.
        FavoriteStore store = new FavoriteStore();
        store.shopCode = shopCode;
        request.saveFavoriteStore(store);
        MainActivity.openWebView(activity, null);
    }

    @Override
    public void onError(int code) {
        // Example: code 301 gives the following_store_error text, while 500 or any other code
        // gives follow_error.
        MainActivity.openWebView(activity, activity.getString(code == 301 ? R.string.following_store_error : R.string.follow_error));
    }

    @Override
    public void onFailure(String message) {
        // The failure's message is never shown; the generic follow_error text is used for every
        // failure.
        MainActivity.openWebView(activity, activity.getString(R.string.follow_error));
    }
}
