/*
 * Parses one shop search entry into fields and keeps the source JSON for getJson. The three
 * numbers fall back to 0 when they are missing or not numeric. getLatLng turns the two coordinates
 * into a map position.
 */
package net.velnebex.passport.android.model;

import app.loyalty.model.JsonEntity;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shop of a shop search reply: its code, name, country, address, page URL and position, its
 * distance from the searched point in metres, and whether the member follows it ("1"). The
 * distance texts are filled by the screens that show them.
 */
public class Shop extends JsonEntity {
    public String shopCode;
    public String shopName;
    public String countryCode;
    public String address;
    public String url;
    public String favoriteFlag;
    public double latitude;
    public double longitude;
    public float distance;
    public String distanceText;
    public String distanceDescription;

    public JSONObject json;

    public Shop(JSONObject json) {
        parse(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        shopCode = getString(json, "shopCode");
        shopName = getString(json, "shopName");
        countryCode = getString(json, "countryCode");
        address = getString(json, "address");
        url = getString(json, "url");
        favoriteFlag = getString(json, "favoriteFlag");
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        // The distance is narrowed to float, which keeps about seven significant digits; example:
        // 1234.5678 metres becomes about 1234.568.
        distance = (float) json.optDouble("distance", 0);
    }

    @Override
    public void parseArray(JSONArray jsonArray) {
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    public LatLng getLatLng() {
        // A shop without coordinates gives 0, 0, which is a real point on the map, so callers
        // can't tell a missing position from one at that point.
        return new LatLng(latitude, longitude);
    }
}
