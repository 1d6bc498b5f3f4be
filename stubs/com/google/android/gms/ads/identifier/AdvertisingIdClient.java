// Stand-in for Play services' AdvertisingIdClient (play-services-ads-identifier), which is not served and
// needs the Play services app. The device's advertising ID is made once per install (a random id) and kept
// in the preferences file "com.google.android.gms.ads.identifier"; a run limits ad tracking by setting the
// system property stubs.limit_ad_tracking=true. Like the real one it must not be called on the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * This stub declares no checked exceptions, unlike Play services, whose method throws
     * IOException, GooglePlayServicesNotAvailableException and
     * GooglePlayServicesRepairableException.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        SharedPreferences preferences =
                context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return new Info(id, Boolean.getBoolean("stubs.limit_ad_tracking"));
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
