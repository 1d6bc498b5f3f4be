/*
 * Builds the gift list URL from three string resources and the API path, and request parameters
 * from ApiParamsBuilder. It sends them through its own HttpClient with a CouponCallback that
 * stores the result and calls callback. items is static, so every presenter shares the last list;
 * it is set from a cached reply returned by the request, and again on each successful reply.
 */
package app.member.core.lib.api;

import android.content.Context;

import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.loyalty.model.Gift;
import app.net.RequestParams;

import java.util.List;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Loads the member's coupons (gifts) from the backend's gift list API. The list of the last load is
 * kept for every presenter (getItems), and the outcome goes to callback on the main thread.
 */
public class CouponListPresenter {

    public interface Callback {
        void onSuccess(List<Gift> items);

        void onError(int code);

        void onFailure(String message);
    }

    static final String API_GET_GIFT_LIST = "/api/get_gift_list";

    /** The coupons of the last load, or null before one. */
    static List<Gift> items;

    public final Context context;
    /**
     * May be null; it must be set before load for the outcome to reach the caller.
     */
    public Callback callback;
    final HttpClient client;

    public CouponListPresenter(Context context) {
        this.context = context;
        this.client = new HttpClient(context);
    }

    /**
     * Loads the coupons; with useCache the reply kept from an earlier load stands until the new one
     * arrives.
     */
    public void load(boolean useCache) {
        loadCoupons(getCouponListUrl(), new CouponCallback(this), createRequestParams(), useCache);
    }

    public void loadCoupons(String url, CouponCallback couponCallback, RequestParams params, boolean useCache) {
        // A non-null return is a reply already held by the client; it is parsed into items at
        // once, before the network reply comes back through couponCallback.
        JSONObject cached = client.request(url, couponCallback, params, useCache);
        if (cached != null) items = CouponCallback.giftsOf(cached);
    }

    /**
     * The URL of the coupon list API.
     */
    public String getCouponListUrl() {
        // Domain D, location L and language G give D/L/G/api/get_gift_list.
        return context.getString(R.string.url_corporate_domain) + "/" + context.getString(R.string.url_location_code) + "/"
                + context.getString(R.string.url_language_code) + API_GET_GIFT_LIST;
    }

    public RequestParams createRequestParams() {
        return ApiParamsBuilder.create(context);
    }

    public List<Gift> getItems() {
        return items;
    }

    /**
     * Delegates to the HttpClient made in the constructor, which is the one that load uses.
     */
    public void cancel() {
        client.cancel();
    }
}
