/*
 * Parses the reply's app_auth_salt into authKey and keeps the whole JSON for getJson. The reply
 * has no array part, so parseArray does nothing.
 */
package net.velnebex.passport.android.model.salt;

import app.loyalty.model.JsonEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply of the PIN authentication: the member's app auth salt, which the app stores as
 * "app_auth_key" and signs its requests with.
 */
public class AppAuthInfo extends JsonEntity {
    public String authKey;

    public JSONObject json;

    public AppAuthInfo(JSONObject json) {
        parse(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        // The JSON key and the field name differ: authKey holds the value of app_auth_salt.
        authKey = getString(json, "app_auth_salt");
    }

    @Override
    public void parseArray(JSONArray jsonArray) {
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}
