/*
 * Handles the result of the account restore request started by RestoreDialogFragment. On success
 * it stores the returned barcode number and auth salt in the default shared preferences and tags
 * analytics with the barcode. It then resets the dialog's AccountApi, sets the userGCM flag and
 * clears app data. Finally it chains a user registration request whose result goes to
 * RestoreFinishCallback. On an error status it re-enables the dialog and picks a message by
 * restore type and status code; on a failure it shows a generic message. Every method works
 * through the dialog's public fields and its activity, so the dialog must still be attached when
 * the callback fires.
 */
package app.ui.dialog;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.auth.AuthMethod;

import app.data.AppDataCleaner;
import app.util.AnalyticsTracker;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class RestoreDialogCallback implements ApiCallback {

    /**
     * The dialog whose fields (restoreApi, restoreType, restoreButton), fragment managers and
     * activity all the callbacks use.
     */
    public final RestoreDialogFragment         restoreDialog;

    // 引数アリコンストラクタ
    public RestoreDialogCallback(final RestoreDialogFragment restoreDialog) {
        this.restoreDialog          = restoreDialog;
    }

    /**
     * 復元通信成功
     * @param data
     */
    @Override
    public void onSuccess(JSONObject data) {

        b.y.w.W();

        try {
            // 共通ステップ１：属性「バーコード」の保存
            String barcode = data.getString("barcodeNo");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(restoreDialog.getActivity()).edit();
            editor.putString("barcodeNo", barcode);
            // commit writes synchronously, so the re-read for analytics further down sees this
            // value.
            editor.commit();

            // 共通ステップ２：アプリ認証キーの保存
            String app_auth_salt = data.getString("app_auth_salt");
            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(restoreDialog.getActivity()).edit();
            // The salt from the response is saved under the key app_auth_key, not under its
            // response name.
            editor2.putString("app_auth_key", app_auth_salt);
            editor2.commit();

            AnalyticsTracker tracker = new AnalyticsTracker(restoreDialog.getContext());
            String barcodeNo = PreferenceManager.getDefaultSharedPreferences(restoreDialog.getContext()).getString("barcodeNo", "");
            // Turns a stored null into an empty string, so setUserId never receives null.
            if(barcodeNo == null || barcodeNo.equals("")) barcodeNo = "";
            tracker.setUserId(barcodeNo);
        }
        catch (JSONException e) {
            // A malformed response becomes an unchecked exception, and none of the later steps
            // (reset, userGCM flag, data clearing, registration) run.
            throw new RuntimeException(e);
        }

        // 共通ステップ３
        restoreDialog.restoreApi.reset();

        // 共通ステップ４：userGCMフラグを立てる
        SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(restoreDialog.getActivity()).edit();
        editor2.putBoolean("userGCM", true);
        editor2.commit();

        // 共通ステップ５：アプリ内データ削除
        AppDataCleaner.clear(restoreDialog.getActivity());

        // 復元処理の続きとして、ユーザー情報登録通信を行う
        AccountApi requestUserTask = new AccountApi(restoreDialog.getActivity());
        // The registration result goes to RestoreFinishCallback, which then issues the final load
        // whose callback is the dialog's restoreCallback.
        ApiCallback curr = new RestoreFinishCallback(restoreDialog, requestUserTask);
        // Registration uses a new AccountApi bound to the same activity. RestoreFinishCallback
        // keeps that instance to issue the load.
        requestUserTask.registerUser(true, curr);
    }

    /**
     * 復元エラー
     * @param statusCode
     */
    @Override
    public void onError(int statusCode) {

        b.y.w.W();

        // Hides the loading overlay and re-enables restore so the user can correct the input and
        // retry. If restoreType matches none of the three branches below, this is all that
        // happens.
        restoreDialog.setLoadingVisible(false);
        restoreDialog.restoreButton.setEnabled(true);

        // バーコード復元エラー
        if (this.restoreDialog.restoreType.equals(AuthMethod.BARCODE)) {
            // For a barcode restore, 202 gives the invalid-ID title with its description, and 203
            // the resigned-ID pair. Codes 201, 205 and 206 each show a single message. Any other
            // code falls through to the generic error. The dialogs for 202, 203 and the fallback
            // go through the child fragment manager, the rest through the parent one.
            if (statusCode == 201) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_failed_id_pin_201_error))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else if (statusCode == 202) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_invalid_id_error),
                        this.restoreDialog.getString(R.string.restore_invalid_id_error_description))
                        .showDialog(this.restoreDialog.getChildFragmentManager());
            } else if (statusCode == 203) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_resigned_id_error),
                        this.restoreDialog.getString(R.string.restore_resigned_id_error_description))
                        .showDialog(this.restoreDialog.getChildFragmentManager());
            } else if (statusCode == 205) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_failed_description))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else if (statusCode == 206) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_failed_recommend_net_store_account))
                        .showDialog(this.restoreDialog.getFragmentManager());
            }
            else {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_error),
                        this.restoreDialog.getString(R.string.restore_failed_description))
                        .showDialog(this.restoreDialog.getChildFragmentManager());
            }
            // メール復元
        } else if (this.restoreDialog.restoreType.equals(AuthMethod.MAIL)) {
            String errorTitle = this.restoreDialog.getString(R.string.restore_failed_phone_error);
            // For mail, 201, 202 and 203 share one title and description, 205 has its own message,
            // and anything else gets the generic error.
            if (statusCode == 201 || statusCode == 202 || statusCode == 203) {

                ConfirmDialogFragment.newInstance(errorTitle, this.restoreDialog.getString(R.string.restore_failed_mail_error_description))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else if (statusCode == 205) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_relation_mail_error))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_error),
                        this.restoreDialog.getString(R.string.restore_failed_description))
                        .showDialog(this.restoreDialog.getFragmentManager());
            }
            // メンバーズカード復元
        } else if (this.restoreDialog.restoreType.equals(AuthMethod.CARD)) {
            // For cards, 201 and 202 share a message, and 203 uses the card error string for both
            // title and body. 205 and 206 have their own messages, and other codes get the generic
            // error with restore_error_description.
            if (statusCode == 201 || statusCode == 202) {

                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_failed_card_error),
                        this.restoreDialog.getString(R.string.restore_failed_card_error_description))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else if (statusCode == 203) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_failed_card_error),
                        this.restoreDialog.getString(R.string.restore_failed_card_error))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else if (statusCode == 205) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_relation_card_error),
                        this.restoreDialog.getString(R.string.restore_relation_card_error_description))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else if (statusCode == 206) {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_failed_recommend_net_store_account))
                        .showDialog(this.restoreDialog.getFragmentManager());
            } else {
                ConfirmDialogFragment.newInstance(this.restoreDialog.getString(R.string.restore_error),
                        this.restoreDialog.getString(R.string.restore_error_description))
                        .showDialog(this.restoreDialog.getFragmentManager());
            }
        }
    }

    /**
     * 復元エラー
     * @param statusMsg
     */
    @Override
    public void onFailure(String statusMsg) {
        b.y.w.W();
        restoreDialog.setLoadingVisible(false);

        // The failure message itself is not shown; every restore type gets the same generic error
        // through the parent fragment manager.
        ConfirmDialogFragment.newInstance(restoreDialog.getString(R.string.restore_error),
                restoreDialog.getString(R.string.restore_failed_description))
                .showDialog(restoreDialog.getFragmentManager());
    }
}
