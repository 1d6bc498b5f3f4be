/*
 * Holds a followed shop's code and name. The JSON constructor reads both with optString, so a
 * missing key gives "". toJson writes them back, and the empty constructor lets callers fill the
 * fields themselves.
 */
package net.velnebex.passport.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop the member follows.
 */
public class FavoriteStore {
    public String shopCode;
    public String name;

    public FavoriteStore() {
    }

    public FavoriteStore(JSONObject json) {
        shopCode = json.optString("shopCode");
        name = json.optString("name");
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("shopCode", shopCode).put("name", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
