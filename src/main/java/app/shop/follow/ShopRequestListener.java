/*
 * Handles the outcome of the nearby-shop request. On success, error or failure alike, it hides the
 * fragment's loading view and calls ShopFollowFragment.showNearbyStores, which merges the check-in
 * and nearby shops and shows them or the no-item message.
 */
package app.shop.follow;

import b.y.w;

import app.api.ApiRequest;

import org.json.JSONObject;

public class ShopRequestListener implements ApiRequest.ApiCallback {

    public final ShopFollowFragment fragment;

    public ShopRequestListener(ShopFollowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        this.fragment.setLoadingVisible(fragment.getView(), false);
        ShopFollowFragment.showNearbyStores(this.fragment);
    }

    @Override
    public void onError(int resultCode) {
        w.W();
        this.fragment.setLoadingVisible(fragment.getView(), false);
        ShopFollowFragment.showNearbyStores(this.fragment);
    }

    @Override
    public void onFailure(ApiRequest<?> request) {
        w.W();
        this.fragment.setLoadingVisible(fragment.getView(), false);
        ShopFollowFragment.showNearbyStores(this.fragment);
    }
}
