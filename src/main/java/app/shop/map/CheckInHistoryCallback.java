/*
 * Reacts to the end of the check-in history request by calling the static
 * ShopSearchFragment.loadRecommendShops with the stored fragment; the response body is never read
 * here. All three callbacks make the same call, so keep them in step when changing one.
 */
package app.shop.map;

import app.api.ApiRequest;

import b.y.w;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

/**
 * Callback of the request for the shops the member checked in at: once it has finished, whatever
 * its result, the recommend list is built from those shops.
 */
public class CheckInHistoryCallback implements ApiRequest.ApiCallback {
    public final ShopSearchFragment fragment;

    public CheckInHistoryCallback(ShopSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Error, success and failure all end in loadRecommendShops, so the recommend list is loaded
     * whatever the request outcome.
     */
    @Override
    public void onError(int what) {
        w.W();
        // loadRecommendShops takes the fragment as its argument, so the same fragment given to the
        // constructor is used on every path.
        ShopSearchFragment.loadRecommendShops(fragment);
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        ShopSearchFragment.loadRecommendShops(fragment);
    }

    @Override
    public void onFailure(ApiRequest<?> task) {
        w.W();
        ShopSearchFragment.loadRecommendShops(fragment);
    }
}
