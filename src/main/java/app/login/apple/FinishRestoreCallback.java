/*
 * Ends the Apple restore chain once AccountApi.load replies, reaching the fragment through the
 * RestoreCallback it was given.
 */
package app.login.apple;

import android.view.View;

import app.api.AccountApi;
import app.api.ApiCallback;

import b.y.w;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Last step of the restore chain. Success hides the loading bar and calls the finish listener,
 * which shows the success dialog. Failure or error shows the generic restore error with
 * RESTORE_ERROR_DIALOG.
 */
public class FinishRestoreCallback implements ApiCallback {
    /**
     * Listener built in RestoreCallback.onSuccess and passed on unchanged by
     * ChainedRestoreCallback.
     */
    public final AccountApi.AuthFinishListener finishCallback;
    public final AppleLoginRestoreFragment.RestoreCallback restoreCallback;

    public FinishRestoreCallback(AppleLoginRestoreFragment.RestoreCallback caller, AccountApi.AuthFinishListener onSuccess) {
        this.restoreCallback = caller;
        this.finishCallback = onSuccess;
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        AppleLoginRestoreFragment fragment = this.restoreCallback.getFragment();
        // The bar is hidden before the listener runs, so the success dialog does not appear over a
        // running loader.
        fragment.loadingBar.setVisibility(View.GONE);
        this.finishCallback.onFinish();
    }

    @Override
    public void onFailure(String responseText) {
        w.W();
        // onFailure and onError do the same thing; confirming the error dialog leaves the screen
        // open for another try.
        AppleLoginRestoreFragment fragment = restoreCallback.getFragment();
        fragment.loadingBar.setVisibility(View.GONE);
        AppleLoginRestoreFragment.showResultDialog(fragment, fragment.getString(R.string.restore_error),
                fragment.getString(R.string.restore_failed_description), AppleLoginRestoreFragment.RESTORE_ERROR_DIALOG);
    }

    @Override
    public void onError(int code) {
        w.W();
        AppleLoginRestoreFragment fragment = restoreCallback.getFragment();
        fragment.loadingBar.setVisibility(View.GONE);
        AppleLoginRestoreFragment.showResultDialog(fragment, fragment.getString(R.string.restore_error),
                fragment.getString(R.string.restore_failed_description), AppleLoginRestoreFragment.RESTORE_ERROR_DIALOG);
    }
}
