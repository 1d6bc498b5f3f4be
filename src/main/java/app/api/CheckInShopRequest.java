/*
 * Sends only the common parameters and parses the reply's shopList with
 * NearbyShopRequest.parseShops.
 */
package app.api;

import android.app.Activity;

import app.api.params.ApiParamsBuilder;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.Shop;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Loads the shops where the member has checked in, the latest first; getShops() gives them (empty
 * before a reply).
 */
public class CheckInShopRequest extends ApiRequest<List<Shop>> {

    public CheckInShopRequest(Activity activity) {
        super(activity);
    }

    @Override
    public void execute() {
        send(client.apiUrl(R.string.api_get_check_in_shop_list), new ApiParamsBuilder(context).build());
    }

    @Override
    protected List<Shop> parse(JSONObject json) {
        return NearbyShopRequest.parseShops(json.optJSONArray("shopList"));
    }

    public List<Shop> getShops() {
        // Before a reply each call returns a new empty list, so adding to it changes nothing the
        // request holds.
        return result == null ? new ArrayList<Shop>() : result;
    }
}
