/*
 * Thin helpers over the default SharedPreferences, plus a wipe that keeps only the account's
 * identity. Every value is stored as a string and getInt parses it back, so int and string readers
 * of one key agree. clear works on the same store.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Map;

/**
 * Reads and writes the app's default SharedPreferences, and wipes the app's stored data after an
 * account change. Numbers are stored as strings, so the screens that read them with getString
 * (lastVersionCode, currentMyShopTab) get them too.
 */
public class AppDataCleaner {

    public static final AppDataCleaner INSTANCE = new AppDataCleaner();

    /** The member number and its key, which identify the account and survive the wipe. */
    public static final String[] KEPT_KEYS = {"barcodeNo", "app_auth_key"};

    /** The stored text, or "" when none is stored. */
    public String getString(Context context, String key) {
        String value = prefs(context).getString(key, "");
        return value == null ? "" : value;
    }

    public void putString(Context context, String key, String value) {
        // commit writes synchronously, so the value is on disk when this method returns.
        prefs(context).edit().putString(key, value).commit();
    }

    /** The stored number, or 0 when none is stored. */
    public int getInt(Context context, String key) {
        String value = getString(context, key);
        // "" (nothing stored) gives 0 and "42" gives 42; text that is not a number makes parseInt
        // throw NumberFormatException.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    public void putInt(Context context, String key, int value) {
        // The number is stored as text, so 7 becomes "7" and getString on the same key sees it
        // too.
        putString(context, key, String.valueOf(value));
    }

    /**
     * Deletes the app's stored data: every preference except the member number and its key, which
     * the restore flows have just written for the new account.
     */
    public static void clear(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removals are queued on one editor and committed once, so the wipe happens in a single
        // write.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            boolean kept = false;
            for (String key : KEPT_KEYS) {
                // A key survives when it matches any entry of KEPT_KEYS: with barcodeNo,
                // app_auth_key and lastVersionCode stored, only lastVersionCode is removed.
                kept |= key.equals(entry.getKey());
            }
            if (!kept) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
