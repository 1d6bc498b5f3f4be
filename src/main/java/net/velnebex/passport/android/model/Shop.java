package net.velnebex.passport.android.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * A shop as the shop searches return it. distance (metres from the searched point) and its texts
 * are filled in by the screen that measures it.
 */
public class Shop {
    public String shopCode;
    public String shopName;
    public String address;
    public String url;
    public String countryCode;
    /** "1" when the member follows the shop. */
    public String favoriteFlag;
    public double latitude;
    public double longitude;
    public float distance;
    public String distanceText;
    public String distanceDescription;

    public Shop(JSONObject json) {
        shopCode = json.optString("shop_cd");
        shopName = json.optString("shop_name");
        address = json.optString("address");
        url = json.optString("url");
        countryCode = json.optString("country_cd");
        favoriteFlag = json.optString("favorite_flag", "0");
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
