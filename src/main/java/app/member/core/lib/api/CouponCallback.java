/*
 * Receives the coupon list reply, parses giftList into Gift objects, stores them in
 * CouponListPresenter's static list and passes them on. Errors and failures go to the presenter's
 * callback without touching the stored list.
 */
package app.member.core.lib.api;

import app.api.ApiCallback;
import app.loyalty.model.Gift;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the reply of the coupon list API to its presenter: the parsed coupons are kept and go to
 * the presenter's callback, as do errors and failures.
 */
public class CouponCallback implements ApiCallback {

    final CouponListPresenter presenter;

    public CouponCallback(CouponListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(JSONObject json) {
        List<Gift> gifts = giftsOf(json);
        // Replaced on every success, even with an empty list, and before the callback runs, so the
        // callback can read getItems.
        CouponListPresenter.items = gifts;
        // A null callback still leaves the parsed list stored.
        if (presenter.callback != null) presenter.callback.onSuccess(gifts);
    }

    @Override
    public void onError(int code) {
        if (presenter.callback != null) presenter.callback.onError(code);
    }

    @Override
    public void onFailure(String message) {
        if (presenter.callback != null) presenter.callback.onFailure(message);
    }

    static List<Gift> giftsOf(JSONObject json) {
        // A missing or non-array giftList gives an empty list; three entries give three gifts in
        // the same order.
        JSONArray list = json.optJSONArray("giftList");
        List<Gift> gifts = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            Gift gift = new Gift();
            gift.parse(list.optJSONObject(i));
            gifts.add(gift);
        }
        return gifts;
    }
}
