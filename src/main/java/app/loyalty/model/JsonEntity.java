/*
 * Base for model classes built from org.json objects. Each subclass implements parse, parseArray
 * and getJson, and its parse reads keys through these helpers, which catch JSONException and
 * return a default instead of throwing.
 */
package app.loyalty.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonEntity {

    public abstract void parse(JSONObject json);
    public abstract void parseArray(JSONArray jsonArray);
    public abstract JSONObject getJson();

    /**
     * Returns a new empty array, never null, when the key is absent, holds JSON null or is not an
     * array.
     */
    public JSONArray getJsonArray(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key)) return json.getJSONArray(key);
        } catch (JSONException ignored) {
        }
        return new JSONArray();
    }

    /**
     * Unlike the other helpers there is no isNull check here; a JSON null makes getInt throw, and
     * the catch turns that into 0.
     */
    public int getInt(JSONObject json, String key) {
        try {
            if (json.has(key)) return json.getInt(key);
        } catch (JSONException ignored) {
        }
        return 0;
    }

    public String getString(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key)) return json.getString(key);
        } catch (JSONException ignored) {
        }
        return "";
    }
}
