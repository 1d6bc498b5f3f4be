/*
 * Holds one shop check-in read from JSON. parse keeps the object for getJson and copies the shop
 * name, check-in time, stamp id, stamp index, stamp image, country_pref_cd and country_pref_name
 * from snake_case keys. There is no parsing constructor, so a caller must call parse before
 * reading the fields; missing keys give 0 or an empty string.
 */
package app.loyalty.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCheckin extends JsonEntity {

    public String shopName;
    public int stampId;
    public int stampIndex;
    public String checkinDatetime;
    public String stampImg;
    public String countryPrefCode;
    public String countryPrefName;

    @Override
    public void parse(JSONObject json) {
        jsonObject = json;
        getString(json, "shop_cd");
        shopName = getString(json, "shop_name");
        checkinDatetime = getString(json, "checkin_datetime");
        stampId = getInt(json, "stamp_id");
        stampIndex = getInt(json, "stamp_index");
        stampImg = getString(json, "stamp_img");
        countryPrefCode = getString(json, "country_pref_cd");
        countryPrefName = getString(json, "country_pref_name");
    }

    @Override
    public void parseArray(JSONArray jsonArray) {

    }

    public JSONObject jsonObject;

    @Override
    public JSONObject getJson() {
        return jsonObject;
    }
}
