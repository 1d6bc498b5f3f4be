/*
 * Resolves string resources through the static application Context, so that field must be set
 * before any call.
 */
package app.mobile.client.core.util;

import net.velnebex.passport.android.common.MujiApplication;

/**
 * String lookup for code that holds no Context, through the application Context.
 */
public class StringResolver {

    public static String resolve(int resId) {
        return MujiApplication.appContext.getString(resId);
    }
}
