/*
 * Reads a shop's id, URL and name, then turns each element of its nearbyInfoList array into a
 * NearbyInfoAll, in order.
 */
package net.velnebex.passport.android.model.myshop;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop with the information near it.
 */
public class NearByInfoAllList {
    public String shopId;
    public String shopUrl;
    public String shopName;
    public List<NearbyInfoAll> nearbyInfoList = new ArrayList<>();

    public NearByInfoAllList(JSONObject json) {
        shopId = json.optString("shopId");
        shopUrl = json.optString("shopUrl");
        shopName = json.optString("shopName");
        JSONArray infos = json.optJSONArray("nearbyInfoList");
        // The list is created at its declaration, so a missing array leaves it empty rather than
        // null.
        for (int i = 0; infos != null && i < infos.length(); i++) nearbyInfoList.add(new NearbyInfoAll(infos.optJSONObject(i)));
    }
}
