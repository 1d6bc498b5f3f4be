/*
 * Holds one gift read from JSON. parse keeps the object for getJson and copies the id, code, name,
 * image URL, terms of use and use place into fields; the other keys stay reachable only through
 * getJson. Gifts compare and hash by giftId alone, so collections treat two gifts with the same id
 * as one.
 */
package app.loyalty.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gift extends JsonEntity {
    public String giftId;
    public String giftCode;
    public String giftName;
    public String giftImageUrl;
    public String termsOfUse;
    public String usePlace;

    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        giftId = getString(json, "giftId");
        giftCode = getString(json, "giftCode");
        giftName = getString(json, "giftName");
        getString(json, "subTitle");
        getInt(json, "giftType");
        getInt(json, "pointBalance");
        getInt(json, "pointGranted");
        getInt(json, "couponRate");
        getString(json, "giftStartDate");
        getString(json, "giftEndDate");
        getInt(json, "activeFlag");
        giftImageUrl = getString(json, "giftImageUrl");
        getString(json, "giftDetailUrl");
        getInt(json, "giftBarcodeDispFlg");
        termsOfUse = getString(json, "termsOfUse");
        usePlace = getString(json, "usePlace");
    }

    @Override
    public void parseArray(JSONArray jsonArray) {
    }

    /**
     * getString yields an empty string for a missing giftId, so all gifts parsed without an id are
     * equal to each other; hashCode uses the same key, so equal gifts hash alike, as hash sets and
     * maps need.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Gift && this.giftId.equals(((Gift) obj).giftId);
    }

    @Override
    public int hashCode() {
        return giftId.hashCode();
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

}
