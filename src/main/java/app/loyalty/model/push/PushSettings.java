/*
 * Holds the two push flags as raw strings. The no-argument constructor leaves both null, while the
 * JSON constructor fills them, converting non-string values to text.
 */
package app.loyalty.model.push;

import org.json.JSONObject;

/**
 * The member's two push switches as the push-settings API carries them: "0" on, "1" off.
 */
public class PushSettings {
    public String remindPush;
    public String campaignPush;

    public PushSettings() {
    }

    /**
     * From a push-settings reply (remindMessageFlag, campaignMessageFlag); a missing flag reads as
     * "0".
     */
    public PushSettings(JSONObject json) {
        remindPush = json.optString("remindMessageFlag", "0");
        campaignPush = json.optString("campaignMessageFlag", "0");
    }
}
