/*
 * Static helpers with no state of their own. The date and locale helpers take their locale from
 * AppEnvironment.LOCALE. A failure to parse, to find the package or to find a browser is caught
 * and becomes a fallback value or a no-op instead of an exception.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentManager;

import app.common.AppEnvironment;

import b.y.w;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * General helpers: the external browser, the spoken form of a number, the
 * display size, the formatting locale, date reformatting and the app version.
 */
public class AppUtils {

    /**
     * Opens url in the device's browser, outside the app. The fragment manager of the calling
     * screen is accepted as the callers pass it; nothing is shown in it.
     */
    public static void openUrl(Context context, FragmentManager fragmentManager, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when context is not an Activity, because starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can handle the URL, nothing opens and the caller sees no exception.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            w.debugLog("no browser for " + url);
        }
    }

    /**
     * The number as a screen reader should speak it: digit by digit, with a pause at each group
     * break. "1234 56" gives "1 2 3 4, 5 6".
     */
    public static String getSpokenText(Context context, String number) {
        StringBuilder spoken = new StringBuilder();
        // Groups are runs of text between spaces: "  12 345 " is trimmed and split into "12" and
        // "345", giving "1 2, 3 4 5". An empty or blank string gives an empty result.
        for (String group : number.trim().split("\\s+")) {
            if (spoken.length() > 0) {
                spoken.append(", ");
            }
            for (int i = 0; i < group.length(); i++) {
                // No space goes before a group's first digit, since the ", " separator already
                // ends with one.
                spoken.append(i == 0 ? "" : " ").append(group.charAt(i));
            }
        }
        return spoken.toString();
    }

    /** The display size in pixels (x: width, y: height). */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The locale for formatting numbers and dates. */
    public static Locale getLocale() {
        return AppEnvironment.LOCALE;
    }

    /** value, a date in fromPattern, written in toPattern; value itself when it doesn't parse. */
    public static String formatDate(String value, String fromPattern, String toPattern) {
        try {
            // Both patterns use the app locale, so month and day names are read and written in the
            // same language.
            return new SimpleDateFormat(toPattern, AppEnvironment.LOCALE)
                    .format(new SimpleDateFormat(fromPattern, AppEnvironment.LOCALE).parse(value));
        } catch (ParseException e) {
            return value;
        }
    }

    /** The app's version name, "" when it can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
