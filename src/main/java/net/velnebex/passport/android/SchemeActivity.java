/*
 * Handles a custom-scheme link. onCreate sends the user to SplashActivity when no barcode number
 * is stored, and otherwise runs GeneralListLoader with a SchemeCallback. handleScheme picks the
 * next screen: SplashActivity in a cleared task after a recents relaunch or when
 * PassportMainService is not running, AgreementActivity when the loader needs forced agreement, or
 * MainActivity. The link host then adds shop or product extras to the chosen intent, and each path
 * of handleScheme finishes this activity.
 */
package net.velnebex.passport.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.client.android.core.SchemeCallback;
import app.api.GeneralListLoader;

import b.y.w;

import net.velnebex.passport.android.service.PassportMainService;

public class SchemeActivity extends Activity {

    public GeneralListLoader generalListLoader;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);

        // バーコード番号が保存されていない場合、splashActivityに飛ばす
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(SchemeActivity.this).getString("barcodeNo", "");
        // Null and empty both become "", so the length check below catches either one.
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }
        if (barcodeNo.length() == 0) {
            // Splash starts only when this is the task's only activity. Otherwise finishing drops
            // back to the screens below.
            if (taskInfo.numActivities == 1) {
                startActivity(new Intent(this, SplashActivity.class));
            }
            finish();
            return;
        }

        // The field is set only on this path, and handleScheme reads needsForcedAgreement and
        // getGeneralList from it.
        generalListLoader = new GeneralListLoader(getApplicationContext(), new SchemeCallback(this));
        generalListLoader.execute();
    }

    public static void handleScheme(SchemeActivity activity) {
        Uri data = activity.getIntent().getData();

        // A launch with no URI finishes without starting anything.
        if (data == null) {
            activity.finish();
            return;
        }

        String host = data.getHost();

        // Masking with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY detects a relaunch from recents, so the
        // old link is not replayed. NEW_TASK with CLEAR_TASK starts Splash on an emptied task.
        if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
            activity.startActivity(new Intent(activity,
                    SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
            return;
        }

        boolean isServiceRunning = false;
        activity.getApplicationContext();
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. A class name equal to
        // PassportMainService marks the app as running.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PassportMainService.class.getName().equals(info.service.getClassName())) {
                isServiceRunning = true;
            }
        }

        // Agreement is taken from whether the service runs, so no service means a restart through
        // Splash in a cleared task.
        boolean isAgreed = isServiceRunning;

        Intent intent = null;
        if (!isAgreed) {
            intent = new Intent(activity, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            // generalListLoader is assigned in onCreate only when barcodeNo is present.
            if (activity.generalListLoader.needsForcedAgreement()) {
                intent = new Intent(activity, AgreementActivity.class);
                intent.putExtra("forcedAgreement", true);
                intent.putExtra("needsShowForcedAgreementDialog", true);
                intent.putExtra("generalList", activity.generalListLoader.getGeneralList());
            } else {
                // アプリ起動中
                intent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack, which then
                // gets this intent through onNewIntent instead of being recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }

        if (!TextUtils.isEmpty(host)) {
            // endsWith matches on the host suffix. shopFollow needs a non-empty shopCode, and
            // countryCode is put even when it is null.
            if (host.endsWith("shopFollow") && !TextUtils.isEmpty(data.getQueryParameter("shopCode"))) {
                String followShopCode = data.getQueryParameter("shopCode");
                String countryCode = data.getQueryParameter("countryCode");
                w.W();
                w.W();
                intent.putExtra("scheme_shop_code", followShopCode);
                intent.putExtra("countryCode", countryCode);
            } else if (host.endsWith("productDetail") && !TextUtils.isEmpty(data.getQueryParameter("janCode"))) {
                String janCode = data.getQueryParameter("janCode");
                w.W();
                intent.putExtra("scheme_jan_code", janCode);
            } else if (host.endsWith("frommuji")) {
                w.W();
                intent.putExtra("scheme_from_muji", "");
            } else {
                w.W();
            }
        } else {
            w.W();
        }
        // An unknown or empty host still starts the chosen intent, only without scheme extras.
        activity.startActivity(intent);

        activity.finish();
    }
}
