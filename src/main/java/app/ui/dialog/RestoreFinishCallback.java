/*
 * Receives the result of the user registration sent after a successful restore. On success it
 * issues a load on the same AccountApi, with the dialog's restoreCallback as the last step. On any
 * error or failure it shows the dialog's generic restore error.
 */
package app.ui.dialog;

import app.api.AccountApi;
import app.api.ApiCallback;

import org.json.JSONObject;

/**
 * 復元後のユーザー情報登録通信 完了時のAPIコールバック
 */
public class RestoreFinishCallback implements ApiCallback {

    public final RestoreDialogFragment restoreDialog;
    public final AccountApi restoreApi;

    public RestoreFinishCallback(final RestoreDialogFragment restoreDialog,
                                 final AccountApi restoreApi) {
        this.restoreDialog      = restoreDialog;
        this.restoreApi         = restoreApi;
    }

    @Override
    public void onSuccess(JSONObject resultJson) {

        b.y.w.W();

        ApiCallback tmccCallback = restoreDialog.restoreCallback;
        // restoreCallback is read from the dialog at this moment, so the final result reaches the
        // dialog that started the chain.
        restoreApi.load(tmccCallback, false);
    }

    @Override
    public void onFailure(String message) {
        // ユーザー情報登録通信中のエラー

        b.y.w.W();
        RestoreDialogFragment.showRestoreError(this.restoreDialog);
    }

    @Override
    public void onError(int statusCode) {
        // ユーザー情報登録通信中のエラー

        b.y.w.W();
        RestoreDialogFragment.showRestoreError(this.restoreDialog);
    }
}
