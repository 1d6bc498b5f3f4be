/*
 * Static helpers that keep no state between calls. The language helpers reread the asset on every
 * call, and getAppLocale and getLangSettingMap both build on getLangSettings, so they share its
 * fallback to an empty list. isExternalUrl reads the app's string resources through
 * MujiApplication.appContext, which must be set before it runs. Debug output from every helper
 * goes through debugLog under one tag.
 */
package b.y;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.navigation.NavDirections;

import app.common.AppEnvironment;
import app.settings.lang.LangSettingList;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.common.lang.entity.LangSettingEntity;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import tw.com.mujipassport.android.app.R;

/**
 * The app's static helpers: debug logging, the barcode image, the language list and locale, the
 * top screen's way to the membership card, the LINE login result and its HTTP call, and URL and
 * string checks.
 */
public class w {

    /**
     * Every debugLog line uses this tag, so one logcat filter catches them all.
     */
    public static final String TAG = "MujiPassport";
    /** The asset holding the language list, a JSON array of LangSettingEntity. */
    public static final String LANG_SETTINGS_ASSET = "lang_settings.json";

    /** A debug trace point whose message was left out. */
    public static void W() {
    }

    /** Debug log; silent in production builds. */
    public static void debugLog(String message) {
        if (!"production".equals(AppEnvironment.PRODUCTION.getFlavor())) {
            Log.d(TAG, message);
        }
    }

    /** Traces the start of a Pinpoint step (building the manager, setting the endpoint location). */
    public static void tracePinpointStart(Context context) {
        debugLog("Pinpoint step start: " + context.getPackageName());
    }

    /** Traces the end of that Pinpoint step. */
    public static void tracePinpointEnd(Context context) {
        debugLog("Pinpoint step end: " + context.getPackageName());
    }

    /**
     * The barcode image (CODE_128, black bars on white) of a member or prepaid number, or null
     * when it can't be made (e.g. an empty number).
     */
    public static Bitmap createBarcodeBitmap(String contents, int width, int height) {
        try {
            // Encoding throws WriterException or IllegalArgumentException for contents that
            // CODE_128 can't hold, and both cases land in the catch and yield null.
            BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, width, height);
            // The bitmap is sized from the matrix, not from width and height, because the writer
            // can return a different size than the one asked for.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The fill is row-major: with w = 3, the module at (x 1, y 2) goes to index
                    // 2*3+1 = 7, as setPixels with stride w expects.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            debugLog("barcode not made: " + e.getMessage());
            return null;
        }
    }

    /**
     * The top screen's navigation to the membership card tab, with the push target to open there
     * (or null) and the menu it was opened from.
     */
    public static NavDirections toMembershipCard(final String target, final int transitionType) {
        return new NavDirections() {
            @Override
            public int getActionId() {
                return R.id.action_top_fragment_to_membership_card_fragment;
            }

            @Override
            public Bundle getArguments() {
                Bundle arguments = new Bundle();
                // The bundle keys are the names the destination reads its arguments by. target may
                // be null, and a null string is stored as null.
                arguments.putString("target", target);
                arguments.putInt("transitionType", transitionType);
                return arguments;
            }
        };
    }

    /** The result of the LINE login screen, read from the Intent it returned. */
    public static LineLoginResult getLineLoginResult(Intent intent) {
        return LineLoginApi.getLoginResultFromIntent(intent);
    }

    /** A GET call to url with the given headers and connect/read timeout in seconds. */
    public static Call newGetCall(String url, int timeoutSec, Headers headers) {
        // Each call builds its own client, and the same timeout applies separately to connecting
        // and to reading.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSec, TimeUnit.SECONDS)
                .readTimeout(timeoutSec, TimeUnit.SECONDS)
                .build();
        // The Call is only built, not run: the caller must execute or enqueue it, and a Call can
        // run only once.
        return client.newCall(new Request.Builder().url(url).headers(headers).get().build());
    }

    /** The languages the app offers, in list order; empty when the list can't be read. */
    public static List<LangSettingEntity> getLangSettings(Context context) {
        // try-with-resources closes the reader, and the asset stream under it, on both the success
        // and the failure path.
        try (Reader reader = new InputStreamReader(context.getAssets().open(LANG_SETTINGS_ASSET), StandardCharsets.UTF_8)) {
            // Gson returns null for an empty asset, and the next line turns that into an empty
            // list.
            List<LangSettingEntity> list = new Gson().fromJson(reader, new LangSettingList().getType());
            return list != null ? list : new ArrayList<LangSettingEntity>();
        } catch (IOException e) {
            debugLog("language list not read: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** The language list keyed by its order (0, 1, ...). */
    public static Map<Integer, LangSettingEntity> getLangSettingMap(Context context) {
        Map<Integer, LangSettingEntity> map = new LinkedHashMap<>();
        // Keys come from the map's current size, so three entries get 0, 1 and 2, and the
        // LinkedHashMap keeps that order.
        for (LangSettingEntity entity : getLangSettings(context)) {
            map.put(map.size(), entity);
        }
        return map;
    }

    /**
     * The app's locale: the language chosen in the settings ("applicationLangSetting", a language
     * code) as its entry in the language list, else the device locale.
     */
    public static Locale getAppLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "" means no language was chosen, which leads straight to the device locale.
        String language = prefs.getString("applicationLangSetting", "");
        if (!TextUtils.isEmpty(language)) {
            for (LangSettingEntity entity : getLangSettings(context)) {
                // Only the first entry whose language matches exactly is used; if none matches,
                // the loop ends and the device locale is returned.
                if (language.equals(entity.language)) {
                    // A null or empty country or variant becomes "", so a matching entry with
                    // language "zh" and country "TW" yields the locale zh_TW.
                    return new Locale(entity.language, TextUtils.isEmpty(entity.country) ? "" : entity.country,
                            TextUtils.isEmpty(entity.variant) ? "" : entity.variant);
                }
            }
        }
        return getDeviceLocale();
    }

    /** The device's locale. */
    public static Locale getDeviceLocale() {
        return Locale.getDefault();
    }

    /**
     * Whether a link of a web page is opened outside the app (in the browser): any other scheme
     * than web, the app's own (mujipassport:), phone and PDF links, and web pages on a host other
     * than the app's own domains. PDFs and phone links are handled by the page itself.
     */
    public static boolean isExternalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // These checks run before the scheme test, so each of the following stays in the app: a
        // relative URL (no scheme), an app link, a phone link, or any URL ending in ".pdf". The
        // suffix test is case-sensitive and fails when a query follows the extension.
        if (scheme == null || "mujipassport".equals(scheme) || "tel".equals(scheme) || url.endsWith(".pdf")) {
            return false;
        }
        // Past this point only http and https remain; mailto: and every other scheme open
        // externally.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return true;
        }
        int[] ownDomains = {R.string.url_corporate_domain, R.string.url_corporate_domain_non_dev,
                R.string.url_consumer_service_domain, R.string.url_corporate_domain_version_up,
                R.string.url_gcm_mng_domain};
        for (int domain : ownDomains) {
            // Each own domain is a string resource parsed for its host. The comparison ignores
            // case, and a URL without a host matches none of them.
            String host = Uri.parse(MujiApplication.appContext.getString(domain)).getHost();
            if (host != null && host.equalsIgnoreCase(uri.getHost())) {
                return false;
            }
        }
        return true;
    }

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }
}
