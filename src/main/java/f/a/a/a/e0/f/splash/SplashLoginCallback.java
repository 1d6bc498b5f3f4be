/*
 * Handles the login API result on the splash screen: success, failure and most errors all continue
 * to SplashFragment.requestNotificationPermission. Only status 201 while the "isAgree" preference
 * is true stops there and shows a non-cancelable confirm dialog with the 201 message, passing the
 * fragment and 201 to ConfirmDialogFragment.newInstance.
 */
package f.a.a.a.e0.f.splash;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import b.y.w;

import app.api.ApiCallback;
import app.ui.dialog.ConfirmDialogFragment;

import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class SplashLoginCallback implements ApiCallback {
    public final SplashFragment fragment;

    public SplashLoginCallback(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        w.W();

        SplashFragment.requestNotificationPermission(fragment);
    }

    @Override
    public void onError(int statusCode) {
        w.W();

        // 201かつ同意済みの場合はエラーダイアログ
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        // The preference defaults to false, so a 201 with no stored agreement continues like any
        // other error.
        boolean isAgree = sp.getBoolean("isAgree", false);
        if ((statusCode == 201) && isAgree) {
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                    fragment,
                    201,
                    fragment.getString(R.string.get_account_info_201));
            dialog.setCancelable(false);
            dialog.showDialog(fragment.getFragmentManager());
        } else {
            SplashFragment.requestNotificationPermission(fragment);
        }
    }

    @Override
    public void onFailure(String s) {
        w.W();

        SplashFragment.requestNotificationPermission(fragment);
    }
}
