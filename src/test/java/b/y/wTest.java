package b.y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class wTest {

    @Test
    public void barcodeImageHasTheRequestedSizeOrIsNullForNoNumber() {
        Bitmap barcode = w.t("1234567890123", 600, 150);

        assertEquals(600, barcode.getWidth());
        assertEquals(150, barcode.getHeight());
        assertEquals(Color.WHITE, barcode.getPixel(0, 75));
        assertNull(w.t("", 600, 150));
    }

    @Test
    public void onlyOtherSitesAndAppsOpenOutsideTheWebView() {
        assertFalse(w.b0("http://127.0.0.1:18080/tw/en/help/"));
        assertFalse(w.b0("mujipassport://coupons"));
        assertFalse(w.b0("tel:0312345678"));
        assertFalse(w.b0("https://example.org/guide.pdf"));
        assertTrue(w.b0("https://example.org/shop"));
        assertTrue(w.b0("mailto:help@example.org"));
    }

    @Test
    public void theChosenLanguageComesFromTheListElseTheDevice() {
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals(Locale.getDefault(), w.Q(context));
        assertEquals("en", w.P(context).get(1).language);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("applicationLangSetting", "zh").commit();
        assertEquals(Locale.TAIWAN, w.Q(context));
    }
}
