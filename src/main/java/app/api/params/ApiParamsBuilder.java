/*
 * The constructor stores the application context in a static field that build then reads, so build
 * always uses the context of the latest instance. createAuthKey depends only on its two arguments;
 * HttpClient passes it the stored key and the same seconds it sends as app_timestamp.
 */
package app.api.params;

import android.content.Context;
import android.preference.PreferenceManager;

import app.net.RequestParams;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the parameters every backend call starts from, and the app_auth_key that signs a call.
 */
public class ApiParamsBuilder {

    /**
     * Set by every constructor; holding the application context rather than an activity keeps a
     * finished screen from being held in memory.
     */
    public static Context appContext;

    public ApiParamsBuilder(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The member's barcode number (empty before registration) and the platform.
     */
    public RequestParams build() {
        RequestParams params = new RequestParams();
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(appContext).getString("barcodeNo", "");
        // A null stored value is sent as empty, the same as a missing one.
        params.values.put("barcodeNo", barcodeNo == null ? "" : barcodeNo);
        params.values.put("os", "android");
        return params;
    }

    public static RequestParams create(Context context) {
        return new ApiParamsBuilder(context).build();
    }

    /**
     * Hex SHA-256 of the stored key (the member's salt, or the first salt before there is one)
     * followed by the Unix time in seconds that goes with it as app_timestamp.
     */
    public static String createAuthKey(String key, long unixTime) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key + unixTime).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, so the result is always 64 characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
