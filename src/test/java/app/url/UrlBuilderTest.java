/*
 * Pins UrlBuilder's output for a stored barcode: the tw/en locale prefix, the appvi parameter, and
 * how paths and query strings are joined.
 */
package app.url;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.preference.PreferenceManager;

import net.velnebex.passport.android.common.MujiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @Test
    public void trackedUrlIsLocalizedAndCarriesAppviUnlessExcluded() {
        PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit()
                .putString("barcodeNo", "1234567890123").commit();

        // A trailing slash on the base and a leading one on the path join into one. /tw/en is
        // inserted, and appvi carries the stored barcode.
        assertEquals("http://127.0.0.1/tw/en/shops/list?appvi=1234567890123",
                UrlBuilder.buildTrackedUrl("http://127.0.0.1/", "/shops/list", true));
        // The terms path gets the prefix but no appvi, even with true.
        assertEquals("http://127.0.0.1/tw/en/terms/", UrlBuilder.buildTrackedUrl("http://127.0.0.1", "/terms/", true));
        // With false, a path that is already localized is left as it is.
        assertEquals("http://127.0.0.1/tw/en/terms/", UrlBuilder.buildTrackedUrl("http://127.0.0.1", "/tw/en/terms/", false));
    }

    @Test
    public void resolveUrlCollapsesSlashesAndAddsOnlyStringParams() {
        Bundle params = new Bundle();
        params.putString("q", "tea & cups");
        params.putInt("page", 2);

        // Doubled slashes after the scheme collapse, the int page is dropped, and the space and
        // ampersand are percent-encoded.
        assertEquals("https://127.0.0.1/a/b?q=tea%20%26%20cups",
                UrlBuilder.resolveUrl("https://127.0.0.1//a//b", params));
    }
}
