/*
 * Fetching and registering use HttpClient's signed POST without its cache. The device's copy is
 * written by savePushSettings into the very file cacheFile gives for the fetch URL, and read back
 * by getCachedPushSettings. The kept file holds only the two flags, under the same field names the
 * register call sends.
 */
package app.api.push;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.ApiCallback;
import app.api.params.ApiParamsBuilder;
import app.loyalty.model.push.PushSettings;
import app.net.RequestParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The member's push settings: fetched from and registered with the backend, and the last ones
 * kept on this device.
 */
public class PushSettingsClient extends app.api.http.HttpClient {

    public PushSettingsClient(Context context) {
        super(context);
    }

    public void fetchPushSettings(ApiCallback callback) {
        request(apiUrl(R.string.api_get_push_status), callback, new ApiParamsBuilder(context).build(), false);
    }

    /**
     * Registers both switches with this device's token.
     */
    public void registerPushSettings(ApiCallback callback, PushSettings settings) {
        RequestParams params = new ApiParamsBuilder(context).build();
        // A missing token is sent as an empty string.
        String deviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString("deviceTolen", "");
        params.values.put("deviceToken", deviceToken == null ? "" : deviceToken);
        params.values.put("remindMessageFlag", settings.remindPush);
        params.values.put("campaignMessageFlag", settings.campaignPush);
        request(apiUrl(R.string.api_regist_push_status), callback, params, false);
    }

    public void savePushSettings(PushSettings settings) {
        // The same file cacheFile gives for the fetch URL, so a cached fetch reply and these saved
        // settings share one place.
        File kept = cacheFile(apiUrl(R.string.api_get_push_status));
        try {
            String json = new JSONObject().put("remindMessageFlag", settings.remindPush)
                    .put("campaignMessageFlag", settings.campaignPush).toString();
            kept.getParentFile().mkdirs();
            // Files.write truncates and overwrites any earlier copy.
            Files.write(kept.toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // On failure the file is removed, so a later read returns null rather than older
            // settings.
            kept.delete();
        }
    }

    /**
     * The settings last saved, or null.
     */
    public PushSettings getCachedPushSettings() {
        File kept = cacheFile(apiUrl(R.string.api_get_push_status));
        try {
            // A missing file gives null; a file that can't be read or parsed also gives null and
            // is left in place.
            return kept.exists() ? new PushSettings(new JSONObject(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8))) : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
