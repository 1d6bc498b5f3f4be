/*
 * Holds mutable static state: randomSeed is both the seed and the last value returned, so every
 * caller shares one sequence.
 */
package app.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Helpers of the check-in stamp: the screen size, and a seeded pseudo-random sequence that gives
 * each stamp its own look, the same each time for the same seed.
 */
public class StampUtils {

    public static int randomSeed;

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The next value of the sequence started by setting randomSeed, from 0 to 2^31 - 1.
     */
    public static int nextRandom() {
        // A linear congruential step: the int product wraps on overflow and the mask keeps 31
        // bits. For example, seed 1 gives 1103515245 + 12345 = 1103527590.
        randomSeed = (randomSeed * 1103515245 + 12345) & 0x7fffffff;
        return randomSeed;
    }
}
