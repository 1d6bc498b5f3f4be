/*
 * Registers itself for activity lifecycle callbacks and counts started activities, so it can tell
 * when the whole app leaves or returns to the foreground and notify the listener sets. Static
 * fields let code without a Context reach the application, its language and its shared flags.
 * onCreate must run before anything else: it sets instance and appContext, applies the language
 * and empties every set before the callbacks are registered. Screens add themselves to the
 * copy-on-write sets, which may change while they are being iterated.
 */
package net.velnebex.passport.android.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import b.y.w;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The application: holds the application Context for code outside a Context, the app-wide flags,
 * the count of started activities, and the listener sets that screens register with.
 */
public class MujiApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** The application Context, set in onCreate. */
    public static Context appContext;
    /** This application, set in onCreate. */
    public static MujiApplication instance;

    /**
     * The reference is final, so every reader shares one Config and changes are made to its
     * fields.
     */
    public static final Config config = new Config();
    /** True while no activity of the app is started (also before the first one starts). */
    public static boolean isBackground = true;
    public static boolean guestMode;
    public static boolean hasItemsInCart;

    /**
     * Copy-on-write sets let a listener add or remove itself, or another listener, from inside a
     * callback while setBackground or resetSession is iterating, without a
     * ConcurrentModificationException. Each loop sees the set as it was when the loop began.
     */
    public static final Set<BackgroundStateListener> backgroundStateListeners = new CopyOnWriteArraySet<>();
    public static final Set<AppLifecycleListener> lifecycleListeners = new CopyOnWriteArraySet<>();
    public static final Set<GuestModeListener> guestModeListeners = new CopyOnWriteArraySet<>();
    public static final Set<UserInfoListener> userInfoListeners = new CopyOnWriteArraySet<>();
    public static final Set<CouponListener> couponListeners = new CopyOnWriteArraySet<>();

    /** Set while the installed version is below the minimum version (a forced update). */
    public boolean forceUpdate;
    /**
     * Number of started, not yet stopped, activities, less those that were finishing when a new
     * activity was created (the splash handing over to the main screen), so that the new one's
     * first start counts as a start of the app.
     */
    public int activeCount;
    /**
     * Records which activities were counted in activeCount. A stop is then only subtracted for an
     * activity whose start was added, and onActivityCreated can find finishing activities and drop
     * them.
     */
    private final Set<Activity> startedActivities = new HashSet<>();
    public boolean appInfoGotten;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any static code that runs later in the process finds them.
        instance = this;
        appContext = getApplicationContext();
        applyLanguage(this);
        // A new application starts with no activity started and no screen registered.
        isBackground = true;
        backgroundStateListeners.clear();
        lifecycleListeners.clear();
        guestModeListeners.clear();
        userInfoListeners.clear();
        couponListeners.clear();
        // Registered last, after the sets are emptied and isBackground is true. The first activity
        // to start therefore finds a clean state, and its start moves the app to the foreground.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Applies the app's language (w.Q: the one saved in the settings, else the device's) to the
     * default locale and the application's resources, which the activities share. Called at each
     * start of the app and by RestartActivity after a new choice.
     */
    @SuppressWarnings("deprecation")
    public static void applyLanguage(Context context) {
        // Making this locale the JVM default also changes anything formatted through
        // Locale.getDefault, such as dates and numbers, not only string lookups.
        Locale locale = w.getAppLocale(context);
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        // A copy of the current configuration is edited, so orientation, font scale and the other
        // settings stay as they are and only the locale changes.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // updateConfiguration changes the shared application Resources in place, so every later
        // lookup through them uses the new locale. It is deprecated, which is what the
        // SuppressWarnings on this method covers.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Called after the coupon list was reloaded: the registered screens redraw their coupon badge
     * and user info.
     */
    public static void resetSession() {
        // All coupon listeners run before any user-info listener, so a screen registered in both
        // sets redraws its coupons first.
        for (CouponListener listener : couponListeners) {
            listener.refreshCoupons();
        }
        for (UserInfoListener listener : userInfoListeners) {
            listener.refreshUserInfo();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        activeCount++;
        // Listeners are only told about the step from 0 to 1 started activities while the app is
        // flagged as background. Going from 1 to 2, as when one screen opens another, notifies no
        // one.
        if (activeCount == 1 && isBackground) {
            setBackground(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity already dropped in onActivityCreated returns here. Without this check its
        // late stop would lower the count a second time.
        if (!startedActivities.remove(activity)) {
            return;
        }
        activeCount--;
        // Only reaching exactly 0 reports the background. When one screen hands over to another,
        // Android starts the new activity before it stops the old one, so the count stays above 0.
        if (activeCount == 0) {
            setBackground(true);
        }
    }

    /** Notifies both listener sets when the app goes to or comes back from the background. */
    private static void setBackground(boolean background) {
        // The flag is set before any listener runs, so a listener that reads isBackground sees the
        // new state. Every background-state listener is called before any lifecycle listener.
        isBackground = background;
        for (BackgroundStateListener listener : backgroundStateListeners) {
            listener.onBackgroundStateChanged(background);
        }
        for (AppLifecycleListener listener : lifecycleListeners) {
            listener.onAppStateChanged(background);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Runs before the new activity starts. Example: the splash has started, so the count is 1
        // and the app is in the foreground. The main screen is created while the splash finishes,
        // so the splash is dropped here and the count becomes 0. The main screen's start brings it
        // back to 1 without a new notice, and the splash's later stop finds nothing to remove, so
        // the app is never reported as background.
        for (Iterator<Activity> started = startedActivities.iterator(); started.hasNext(); ) {
            if (started.next().isFinishing()) {
                started.remove();
                activeCount--;
            }
        }
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /** App-wide display settings. */
    public static class Config {
        /** Hides the mile figures on the membership card. */
        public boolean mileHidden;
    }

    /**
     * This interface and AppLifecycleListener receive the same argument at the same moment from
     * setBackground. They differ only in which set a listener is registered in.
     */
    public interface BackgroundStateListener {
        void onBackgroundStateChanged(boolean isBackground);
    }

    public interface AppLifecycleListener {
        void onAppStateChanged(boolean isBackground);
    }

    public interface GuestModeListener {
        void onGuestModeChanged(boolean isGuestMode);
    }

    public interface UserInfoListener {
        void refreshUserInfo();
    }

    public interface CouponListener {
        void refreshCoupons();
    }
}
