/*
 * Sends every outcome of the nearby-shop request to the same ending: w.W() and then
 * MembershipCardFragment.onRequestFinished with the held fragment. The status, response body and
 * failed request are not read here, so the three paths behave identically in this class.
 */
package app.membershipcard;

import b.y.w;

import app.api.ApiRequest;

import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;

import org.json.JSONObject;

/**
 * Callback of the card tab's nearby-shop request (the shop message above the card).
 * Every outcome (error, success or failed request) ends the same way, so the fragment always
 * finishes its request, whatever the result.
 */
public class NearbyShopCallback implements ApiRequest.ApiCallback {

    public final MembershipCardFragment fragment;

    public NearbyShopCallback(MembershipCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(int status) {
        w.W();
        MembershipCardFragment.onRequestFinished(fragment);
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        MembershipCardFragment.onRequestFinished(fragment);
    }

    @Override
    public void onFailure(ApiRequest<?> request) {
        w.W();
        MembershipCardFragment.onRequestFinished(fragment);
    }

}
