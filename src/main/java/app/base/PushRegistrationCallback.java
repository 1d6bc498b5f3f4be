/*
 * Serves as the ApiCallback of the push registration call: on success it clears the cache and then
 * nests a second callback for AccountApi.load, and only that load's success reaches
 * finishListener.onFinish. The fragment supplies both the context and the host for the error
 * dialog; if it has lost its context when the registration reply arrives, nothing further happens,
 * not even an error.
 */
package app.base;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.image.FileCacheUtil;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Last steps of a restore after the push registration: drops the cached files, reloads the
 * restored member's account and then calls the finish listener. Any failure hides the progress
 * view and shows the generic restore error.
 */
public class PushRegistrationCallback implements ApiCallback {

    private final BaseFragment fragment;
    private final AccountApi.AuthFinishListener finishListener;

    public PushRegistrationCallback(BaseFragment fragment, AccountApi.AuthFinishListener finishListener) {
        this.fragment = fragment;
        this.finishListener = finishListener;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // A detached fragment has no context; the rest of the restore is then abandoned without
        // any message.
        if (fragment.getContext() == null) {
            return;
        }
        // Cleared before the account load, so nothing cached before the restore is read by that
        // load.
        FileCacheUtil.clearCache(fragment.getContext(), true);
        new AccountApi(fragment.getContext()).load(new ApiCallback() {
            @Override
            public void onSuccess(JSONObject account) {
                // Only here does the restore complete; the account reply itself is not read.
                finishListener.onFinish();
            }

            @Override
            public void onFailure(String reason) {
                // A transport failure of the account load ends like any other restore error.
                showRestoreError(fragment);
            }

            @Override
            public void onError(int code) {
                showRestoreError(fragment);
            }
        }, false);
    }

    @Override
    public void onFailure(String reason) {
        showRestoreError(fragment);
    }

    @Override
    public void onError(int code) {
        showRestoreError(fragment);
    }

    private static void showRestoreError(Fragment fragment) {
        // Nothing is shown once the fragment has left its activity.
        if (fragment.getActivity() == null) {
            return;
        }
        // Looked up in the activity and hidden first, so the loading state ends as the error
        // dialog appears.
        View progressView = fragment.getActivity().findViewById(R.id.mainProgressView);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        ((BaseFragment) fragment).showErrorDialog(fragment.getString(R.string.restore_error),
                fragment.getString(R.string.restore_failed_description));
    }
}
