/*
 * Final step of the restore chain, answering the account load. Success hides the fragment's
 * progress bar and runs the finish listener, which shows the success dialog. Error and failure
 * hide the bar and show the generic restore failure dialog with ERROR, whose confirmation leaves
 * the restore screen open.
 */
package app.google.login;

import android.view.View;

import app.api.AccountApi.AuthFinishListener;
import app.api.ApiCallback;
import app.google.login.GoogleRestoreFragment.RestoreCallback;

import b.y.w;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class RestoreFinishCallback implements ApiCallback {
    /**
     * Gives access to the fragment; the listener comes from RestoreCallback.onSuccess.
     */
    public final RestoreCallback outer;
    public final AuthFinishListener finishCallback;

    public RestoreFinishCallback(RestoreCallback outer, AuthFinishListener finishCallback) {
        this.outer = outer;
        this.finishCallback = finishCallback;
    }

    @Override
    public void onSuccess(JSONObject response) {

        w.W();

        RestoreCallback outer = this.outer;
        AuthFinishListener finishCallback = this.finishCallback;
        // The bar is hidden before onFinish, so it is gone when the success dialog appears.
        outer.fragment.progressBar.setVisibility(View.GONE);

        finishCallback.onFinish();
    }

    @Override
    public void onError(int errorCode) {

        w.W();

        outer.fragment.progressBar.setVisibility(View.GONE);

        GoogleRestoreFragment.showResultDialog(outer.fragment, outer.fragment.getString(R.string.restore_error), outer.fragment.getString(R.string.restore_failed_description), GoogleRestoreFragment.ERROR);
    }

    @Override
    public void onFailure(String error) {

        w.W();

        outer.fragment.progressBar.setVisibility(View.GONE);

        GoogleRestoreFragment.showResultDialog(outer.fragment, outer.fragment.getString(R.string.restore_error), outer.fragment.getString(R.string.restore_failed_description), GoogleRestoreFragment.ERROR);
    }
}
