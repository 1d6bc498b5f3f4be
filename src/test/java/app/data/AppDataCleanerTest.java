package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataCleanerTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void numbersAreReadableAsStrings() {
        AppDataCleaner.INSTANCE.putInt(context, "lastVersionCode", 42);

        assertEquals("42", prefs.getString("lastVersionCode", ""));
        assertEquals(42, AppDataCleaner.INSTANCE.getInt(context, "lastVersionCode"));
        assertEquals(0, AppDataCleaner.INSTANCE.getInt(context, "satageUp"));
        assertEquals("", AppDataCleaner.INSTANCE.getString(context, "satageCode"));
    }

    @Test
    public void clearKeepsOnlyTheAccountKeys() {
        prefs.edit().putString("barcodeNo", "1234567890123").putString("app_auth_key", "salt")
                .putString("last_date_auto_login", "2026/01/01").putBoolean("userGCM", false).commit();

        AppDataCleaner.clear(context);

        assertEquals("1234567890123", prefs.getString("barcodeNo", null));
        assertEquals("salt", prefs.getString("app_auth_key", null));
        assertFalse(prefs.contains("last_date_auto_login"));
        assertEquals(2, prefs.getAll().size());
    }
}
