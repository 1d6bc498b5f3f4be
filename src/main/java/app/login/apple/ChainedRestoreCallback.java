/*
 * Links the registerUser reply to the final load step of the Apple restore. It keeps the
 * RestoreCallback only to reach the fragment's context, views and strings, and passes the finish
 * listener on untouched.
 */
package app.login.apple;

import android.view.View;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.image.FileCacheUtil;

import b.y.w;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Second step of the restore. It runs after the push-setting update and, on success, hands off to
 * load with FinishRestoreCallback. Both failure paths hide the loading bar and show the
 * generic restore error.
 */
public class ChainedRestoreCallback implements ApiCallback {
    /**
     * Never run here; it only travels on to FinishRestoreCallback.
     */
    public final AccountApi.AuthFinishListener finishCallback;
    public final AppleLoginRestoreFragment.RestoreCallback restoreCallback;

    public ChainedRestoreCallback(AppleLoginRestoreFragment.RestoreCallback caller, AccountApi.AuthFinishListener onSuccess) {
        this.finishCallback = onSuccess;
        this.restoreCallback = caller;
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        AppleLoginRestoreFragment.RestoreCallback caller = this.restoreCallback;
        AccountApi.AuthFinishListener onSuccess = this.finishCallback;

        FileCacheUtil.clearCache(caller.getFragment().getContext(), true);

        AccountApi api = new AccountApi(caller.getFragment().getContext());
        // FinishRestoreCallback receives the same caller and finish listener that were given to
        // this object.
        api.load(new FinishRestoreCallback(caller, onSuccess), false);
    }

    @Override
    public void onFailure(String responseMessage) {
        w.W();
        // Both failure paths are identical and reach the fragment through the caller, since this
        // class is not an inner class.
        AppleLoginRestoreFragment fragment = restoreCallback.getFragment();
        fragment.loadingBar.setVisibility(View.GONE);
        AppleLoginRestoreFragment.showResultDialog(fragment, fragment.getString(R.string.restore_error),
                fragment.getString(R.string.restore_failed_description), AppleLoginRestoreFragment.RESTORE_ERROR_DIALOG);
    }

    @Override
    public void onError(int errorId) {
        w.W();
        AppleLoginRestoreFragment fragment = restoreCallback.getFragment();
        fragment.loadingBar.setVisibility(View.GONE);
        AppleLoginRestoreFragment.showResultDialog(fragment, fragment.getString(R.string.restore_error),
                fragment.getString(R.string.restore_failed_description), AppleLoginRestoreFragment.RESTORE_ERROR_DIALOG);
    }
}
