/*
 * Fixes the build's flavour and the formatting locale in one place: CURRENT names the flavour this
 * build runs as, and LOCALE the locale used for dates and numbers.
 */
package app.common;

import java.util.Locale;

/**
 * The build flavours. getFlavor() gives the flavour of the running build whichever constant it is
 * called on, so callers compare it with "production".
 */
public enum AppEnvironment {
    PRODUCTION("production"),
    DEVELOP("develop");

    /**
     * The flavour of this build. The Maven build of this project is the development build: it runs
     * against the stub server on this machine and the stand-ins of stubs/, so the non-production
     * paths (WebView debugging, DeployGate logs, the development sign-in pages) are the ones it
     * takes.
     */
    public static final AppEnvironment CURRENT = DEVELOP;

    /** The fixed locale for dates ("yyyy/MM/dd") and number grouping ("%,d"). */
    public static final Locale LOCALE = Locale.TAIWAN;

    /**
     * The name each constant stands for; getFlavor reads it only through CURRENT.
     */
    public final String flavor;

    AppEnvironment(String flavor) {
        this.flavor = flavor;
    }

    /**
     * With CURRENT set to DEVELOP, both DEVELOP.getFlavor() and PRODUCTION.getFlavor() return
     * "develop".
     */
    public String getFlavor() {
        return CURRENT.flavor;
    }
}
