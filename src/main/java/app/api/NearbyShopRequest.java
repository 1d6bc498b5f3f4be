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
 * Searches the shops around a point for one DistType ("passport", "checkin", "nearbystore", "map"),
 * nearest first. domesticFlag "1" keeps only the shops of the app's own country; limit 0 means no
 * limit.
 */
public class NearbyShopRequest extends ApiRequest<List<Shop>> {

    public double latitude;
    public double longitude;
    public String distType;
    public String domesticFlag;
    public int limit;

    public NearbyShopRequest(Context context) {
        super(context);
    }

    public void setSearchCondition(double latitude, double longitude, String distType, String domesticFlag, int limit) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.distType = distType;
        this.domesticFlag = domesticFlag;
        this.limit = limit;
    }

    public void setSearchCondition(double latitude, double longitude, String distType, String domesticFlag) {
        setSearchCondition(latitude, longitude, distType, domesticFlag, 0);
    }

    @Override
    public void execute() {
        RequestParams params = new ApiParamsBuilder(context).build();
        params.values.put("latitude", String.valueOf(latitude));
        params.values.put("longitude", String.valueOf(longitude));
        params.values.put("dist_type", distType);
        params.values.put("domestic_flag", domesticFlag);
        params.values.put("limit", String.valueOf(limit));
        send(client.apiUrl(R.string.api_get_shop_list), params);
    }

    @Override
    protected List<Shop> parse(JSONObject json) {
        return parseShops(json);
    }

    static List<Shop> parseShops(JSONObject json) {
        List<Shop> shops = new ArrayList<>();
        JSONArray list = json.optJSONArray("shopList");
        for (int i = 0; list != null && i < list.length(); i++) {
            shops.add(new Shop(list.optJSONObject(i)));
        }
        return shops;
    }

    /**
     * The shops of the last reply, or an empty list before one; never null.
     */
    public List<Shop> getShops() {
        if (result == null) result = new ArrayList<>();
        return result;
    }

    /**
     * Called by the callbacks once they have the reply: the finished call is let go, so a later
     * cancel() has nothing to stop.
     */
    public void finish() {
        client.call = null;
    }
}
