package app.shop.map;

import app.api.ApiRequest;

import b.y.w;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

/**
 * Loads the check-in shops once the request has finished, whatever its result.
 */
public class ShopRetryCallback implements ApiRequest.ApiCallback {
    public final ShopSearchFragment fragment;

    public ShopRetryCallback(ShopSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Error, success and failure all end in loadCheckInShops, so check-in shops are loaded
     * whatever the request outcome.
     */
    @Override
    public void onError(int what) {
        w.W();
        ShopSearchFragment.loadCheckInShops(fragment);
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        ShopSearchFragment.loadCheckInShops(fragment);
    }

    @Override
    public void onFailure(ApiRequest<?> task) {
        w.W();
        ShopSearchFragment.loadCheckInShops(fragment);
    }
}
