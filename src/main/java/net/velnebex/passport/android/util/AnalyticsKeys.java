/*
 * An enum of two opening-menu kinds, each carrying a fixed integer code (MyPage 1, Other 2) that
 * getType returns unchanged.
 */
package net.velnebex.passport.android.util;

/**
 * Where a screen was opened from, passed as the "transitionType" argument and read back to pick
 * the tracking labels: MyPage for the side menu / my page, Other for everything else.
 */
public enum AnalyticsKeys {
    MyPage(1),
    Other(2);

    /** The key of the opening menu's name in a screen's arguments. */
    public static final String TRANSITION_TYPE_KEY = "transitionType";

    /**
     * Set once by the constructor and never changed.
     */
    private final int type;

    AnalyticsKeys(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
