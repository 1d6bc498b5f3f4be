/*
 * Wraps one friend entry from JSON: parse stores the object for getJson and copies only mid into a
 * field, so the other keys stay available only through getJson.
 */
package app.loyalty.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friend extends JsonEntity {

    public String mid;

    @Override
    public void parse(JSONObject json) {
        jsonObject = json;
        getString(json, "displayName");
        mid = getString(json, "mid");
        getString(json, "pictureUrl");
        getString(json, "statusMessage");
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
