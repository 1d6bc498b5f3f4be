/*
 * Formats a distance in metres as a short string in the unit that the caller supplies.
 */
package app.util;

import java.util.Locale;

/**
 * Writes a distance for a shop list: whole metres under 1 km ("850" + meterUnit), else kilometres
 * with one decimal ("1.2" + kilometerUnit).
 */
public class DistanceFormatter {

    public static String format(float meters, String kilometerUnit, String meterUnit) {
        // Rounding comes first, so 999.6 m becomes 1000 and is shown as "1.0" in kilometres.
        int rounded = Math.round(meters);
        if (rounded < 1000) {
            return rounded + meterUnit;
        }
        // Locale.US keeps a dot as the decimal mark whatever the device locale.
        return String.format(Locale.US, "%.1f", meters / 1000f) + kilometerUnit;
    }
}
