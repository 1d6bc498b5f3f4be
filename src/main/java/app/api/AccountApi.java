/*
 * Sends the account calls through the inherited HttpClient request, each with the common
 * parameters from ApiParamsBuilder plus its own values. The account fetch always asks for its
 * reply to be kept, which getCachedMember reads back from the cache file of the same URL and reset
 * deletes; the other calls don't keep their replies. Outcomes go to the caller's ApiCallback.
 */
package app.api;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.auth.AuthMethod;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.loyalty.model.Account;
import app.net.RequestParams;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The member-account calls: fetching the account (the last one is kept on disk), restoring an
 * account by a credential, registering the device for push after a restore, and updating the
 * account's device data.
 */
public class AccountApi extends HttpClient {

    public interface AccountCallback {
        void bindUserInfo(Account account);
    }

    public interface AuthFinishListener {
        void onFinish();
    }

    public AccountApi(Context context) {
        super(context);
    }

    /**
     * Fetches the member's account and keeps an OK reply; with useCache the kept reply goes to the
     * callback first.
     */
    public void load(ApiCallback callback, boolean useCache) {
        // The keep flag is always true here, so every OK reply is kept for getCachedMember; the
        // useCache argument only decides whether the kept reply returned now is handed to the
        // callback.
        JSONObject kept = request(apiUrl(R.string.api_get_account_info), callback, new ApiParamsBuilder(context).build(), true);
        if (useCache && kept != null && callback != null) callback.onSuccess(kept);
    }

    /**
     * The account of the last OK fetch, or null.
     */
    public Account getCachedMember() {
        File kept = cacheFile(apiUrl(R.string.api_get_account_info));
        try {
            // A missing file gives null, and any read or JSON error is caught and also gives null.
            return kept.exists() ? new Account(new JSONObject(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8))) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Forgets the kept account, e.g. after a restore has switched to another member.
     */
    public void reset() {
        // delete() reports a missing file by returning false, which is ignored, so reset with
        // nothing kept does nothing.
        cacheFile(apiUrl(R.string.api_get_account_info)).delete();
    }

    /**
     * Finds the member by the credential: barcode number and PIN, mail and password, card number and
     * PIN, or an Apple or Google id token. The reply carries the member's barcodeNo and
     * app_auth_salt.
     */
    public void restore(AuthMethod method, String id, String secret, ApiCallback callback) {
        RequestParams params = new ApiParamsBuilder(context).build();
        // The enum constant's name is the authType value, so renaming a constant of AuthMethod
        // changes what the server receives.
        params.values.put("authType", method.name());
        params.values.put("id", id);
        params.values.put("secret", secret);
        request(apiUrl(R.string.api_restore_account), callback, params, false);
    }

    /**
     * Registers this device's token for the member, with both kinds of push on ("0") or off ("1").
     */
    public void registerUser(boolean pushOn, ApiCallback callback) {
        RequestParams params = new ApiParamsBuilder(context).build();
        String deviceToken = PreferenceManager.getDefaultSharedPreferences(context).getString("deviceTolen", "");
        // Sent as an empty string when no token is stored.
        params.values.put("deviceToken", deviceToken == null ? "" : deviceToken);
        // Both flags follow pushOn together; one kind can't be switched on alone through this
        // method.
        params.values.put("remindMessageFlag", pushOn ? "0" : "1");
        params.values.put("campaignMessageFlag", pushOn ? "0" : "1");
        request(apiUrl(R.string.api_regist_push_status), callback, params, false);
    }

    public void updateAccount(RequestParams params, ApiCallback callback) {
        request(apiUrl(R.string.api_update_account), callback, params, false);
    }

    public void updateAdId(String adId, ApiCallback callback) {
        RequestParams params = new ApiParamsBuilder(context).build();
        // Same endpoint as updateAccount, sent with only the common parameters and adID.
        params.values.put("adID", adId);
        request(apiUrl(R.string.api_update_account), callback, params, false);
    }

    public void sendRequest(String url, ApiCallback callback, RequestParams params, boolean useCache) {
        JSONObject kept = request(url, callback, params, useCache);
        // Unlike load, any kept reply that request returns goes to the callback whenever there is
        // a callback.
        if (kept != null && callback != null) callback.onSuccess(kept);
    }
}
