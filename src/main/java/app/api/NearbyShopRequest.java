/*
 * The parameters are built once in the constructor, and every setSearchCondition call writes into
 * that same map, so each execute() sends whatever the last calls left there. parse turns shopList
 * into Shop objects with parseShops, which CheckInShopRequest shares.
 */
package app.api;

import android.content.Context;

import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.Shop;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Searches the shops around a point, nearest first, within the reach of a DistType (passport,
 * checkin, nearbystore, map). setSearchCondition sets the query, execute() sends it, and getShops()
 * gives the shops of the last reply (empty before one).
 */
public class NearbyShopRequest extends ApiRequest<List<Shop>> {

    public final RequestParams params;

    public NearbyShopRequest(Context context) {
        super(context);
        params = new ApiParamsBuilder(context).build();
    }

    public void setSearchCondition(double latitude, double longitude, String distType, String searchType) {
        // String.valueOf gives Java's double text, e.g. 25.0 goes out as "25.0".
        params.values.put("latitude", String.valueOf(latitude));
        params.values.put("longitude", String.valueOf(longitude));
        params.values.put("distType", distType);
        params.values.put("searchType", searchType);
    }

    public void setSearchCondition(double latitude, double longitude, String distType, String searchType, int page) {
        setSearchCondition(latitude, longitude, distType, searchType);
        // The page stays in params, so a later four-argument call still sends this page.
        params.values.put("page", String.valueOf(page));
    }

    @Override
    public void execute() {
        send(client.apiUrl(R.string.api_get_shop_list), params);
    }

    @Override
    protected List<Shop> parse(JSONObject json) {
        return parseShops(json.optJSONArray("shopList"));
    }

    public List<Shop> getShops() {
        // Before a reply each call returns a new empty list.
        return result == null ? new ArrayList<Shop>() : result;
    }

    /**
     * Ends a request whose reply has been handled.
     */
    public void finish() {
        client.call = null;
    }

    static List<Shop> parseShops(JSONArray array) {
        List<Shop> shops = new ArrayList<>();
        // A null array, as from a reply without shopList, gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            shops.add(new Shop(array.optJSONObject(i)));
        }
        return shops;
    }
}
