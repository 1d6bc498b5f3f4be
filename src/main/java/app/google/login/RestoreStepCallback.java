/*
 * Middle step of the restore chain, answering the push registration. On success it clears the file
 * cache and sends the account load with a RestoreFinishCallback that carries on the same outer
 * callback and finish listener. Error or failure end the chain with the progress bar hidden and
 * the generic restore failure dialog.
 */
package app.google.login;

import android.view.View;

import app.api.AccountApi;
import app.api.AccountApi.AuthFinishListener;
import app.api.ApiCallback;
import app.google.login.GoogleRestoreFragment.RestoreCallback;
import app.image.FileCacheUtil;

import b.y.w;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class RestoreStepCallback implements ApiCallback {

    public final RestoreCallback outer;
    /**
     * Not used here; it is only passed on to RestoreFinishCallback.
     */
    public final AuthFinishListener finishCallback;

    public RestoreStepCallback(RestoreCallback outer, AuthFinishListener finishCallback) {
        this.outer = outer;
        this.finishCallback = finishCallback;
    }

    @Override
    public void onSuccess(JSONObject response) {

        w.W();

        RestoreCallback outer = this.outer;
        AuthFinishListener finishCallback = this.finishCallback;

        // The cache is cleared before the load is sent, so it is gone even if the load then fails.
        FileCacheUtil.clearCache(outer.fragment.getContext(), true);

        AccountApi mujiClient = new AccountApi(outer.fragment.getContext());
        mujiClient.load(new RestoreFinishCallback(outer, finishCallback), false);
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
