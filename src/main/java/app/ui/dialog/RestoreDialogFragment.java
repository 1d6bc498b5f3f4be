/*
 * Builds a custom, non-cancelable restore dialog whose title, hints and input types depend on the
 * AuthMethod passed in the arguments: barcode, mail or members card. Two text fields control
 * whether the restore button is enabled. Tapping it shows a loading overlay and sends both values
 * through AccountApi.restore. The result passes through RestoreDialogCallback, then
 * RestoreFinishCallback, and ends at restoreCallback, which shows a success confirmation.
 * Confirming that (request code 1) tells the host activity through RestoreCompletionListener and
 * closes the dialog. The callbacks reach back into the public fields here, so restoreApi,
 * restoreType, restoreButton and rootView are shared state set up in onCreateDialog.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.auth.AuthMethod;

import app.url.UrlBuilder;

import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * 復元ダイアログ
 */
public class RestoreDialogFragment extends BaseDialogFragment implements ConfirmDialogFragment.ConfirmListener {

    /**
     * Created in onCreateDialog and reset by RestoreDialogCallback after a successful restore.
     */
    public AccountApi restoreApi;
    /**
     * Read from the restoreType argument. It is dereferenced without a null check in
     * onCreateDialog, so the argument must be present.
     */
    public AuthMethod restoreType;
    @Override
    public void onConfirmed(int requestCode, int which) {
        // Request code 1 is the code restoreCallback gives the success confirmation; other codes
        // are ignored.
        switch (requestCode) {
            case 1:
                listener.onRestoreCompleted();
                dismiss();
                break;
        }
    }

    /**
     * Disabled until both fields have text; RestoreDialogCallback.onError enables it again after a
     * rejected restore.
     */
    public Button restoreButton;
    /**
     * Null until onCreateDialog inflates the layout. updateRestoreButton and setLoadingVisible
     * look up their views through it.
     */
    public View rootView = null;

    public RestoreCompletionListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RestoreCompletionListener, or this cast throws
        // ClassCastException on attach.
        listener = (RestoreCompletionListener)activity;
    }

    @Override
    public String getDialogTag() {
        return "RestoreOnlyDialogFragment";
    }

    // 復元タイプに応じた復元ダイアログを作成する
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 引数よりどんな復元タイプ用のダイアログを作成するのかを取得する
        if (getArguments()!=null && getArguments().containsKey("restoreType")) {
            restoreType = (AuthMethod) getArguments().get("restoreType");
        }

        // ダイアログのレイアウトを取得する
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the view becomes the content of a plain Dialog below.
        rootView = inflater.inflate(R.layout.dialog_restore, null);

        // 復元ボタンのオブジェクトを取得する
        restoreButton = (Button)rootView.findViewById(R.id.restoreButton);

        // キャンセルボタンのオブジェクトを取得し、タップされたらダイアログをdismissするようにする
        Button cancelButton = (Button)rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes without sending any request. This is the only way out before a restore,
                // since the dialog is made non-cancelable below.
                dismiss();

            }
        });

        // 復元タイプ共通の復元ボタンの有効化無効化をしているところ　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        // （入力欄の１行目）
        final EditText idInput = (EditText)rootView.findViewById(R.id.settingsRestoreIdInput);
        // 入力された文字をもとにボタンを有効化／無効化する
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
            }
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
                                          int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
                // Both watchers run the same check, so after every edit, including a programmatic
                // setText, the button follows the state of both fields.
                updateRestoreButton(RestoreDialogFragment.this);
            }
        });
        // （入力欄の２行目）
        final EditText pinInput = (EditText)rootView.findViewById(R.id.settingsRestorePinInput);
        // 入力された文字をもとにボタンを有効化／無効化する
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
            }
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
                                          int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
                updateRestoreButton(RestoreDialogFragment.this);
            }
        });

        // 個別設定　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
        // バーコードの場合
        if (this.restoreType.equals(AuthMethod.BARCODE)){

            ((TextView)rootView.findViewById(R.id.restoreDialogTitle)).setText(R.string.intro_restore_id_pin);
            idInput.setHint(R.string.intro_restore_id_hint);
            idInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            // フォーカスが変わったら12桁にゼロ埋めする
            idInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String val = idInput.getText().toString();
                    // Runs both when the field gains focus and when it loses it, for example 12345
                    // becomes 000000012345. Empty text, non-digits, or values above 2147483647
                    // throw NumberFormatException and are left unchanged.
                    try {
                        int value = Integer.parseInt(val);
                        idInput.setText(String.format("%1$012d", value));
                    }
                    catch (NumberFormatException ex) {
                    }
                }
            });
            pinInput.setHint(R.string.intro_restore_pin_hint);
            pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        //メールの場合
        } else if (this.restoreType.equals(AuthMethod.MAIL)){

            ((TextView)rootView.findViewById(R.id.restoreDialogTitle)).setText(R.string.intro_restore_mail);
            // Mail restore adds a help button that builds a tracked URL for the
            // web_url_forget_password page and asks for confirmation before opening it in the
            // browser.
            rootView.findViewById(R.id.helpButton).setVisibility(View.VISIBLE);
            Button helpButton = (Button)rootView.findViewById(R.id.helpButton);
            helpButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String url = UrlBuilder.buildTrackedUrl(MujiApplication.appContext.getString(R.string.url_corporate_domain_non_dev),
                                                            MujiApplication.appContext.getString(R.string.web_url_forget_password), true);
                    OpenBrowserDialogFragment.newInstanceForUrl(url).showDialog(getFragmentManager());
                }
            });
            // The extra button and divider need more room, so the button area's height is set to
            // restore_dialog_height.
            rootView.findViewById(R.id.helpButtonDivider).setVisibility(View.VISIBLE);
            LinearLayout buttonArea  = (LinearLayout)rootView.findViewById(R.id.button_area);
            ViewGroup.MarginLayoutParams bapram = (ViewGroup.MarginLayoutParams)buttonArea.getLayoutParams();
            bapram.height = getResources().getDimensionPixelSize(R.dimen.restore_dialog_height);
            buttonArea.setLayoutParams(bapram);
            idInput.setHint(R.string.intro_restore_phone_hint);
            idInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            pinInput.setHint(R.string.intro_restore_password_hint);
            pinInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The transformation masks the typed password independently of the input type set
            // above.
            pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        //メンバーズカードの場合
        } else if (this.restoreType.equals(AuthMethod.CARD)){

            ((TextView)rootView.findViewById(R.id.restoreDialogTitle)).setText(R.string.intro_restore_card);
            idInput.setHint(R.string.intro_restore_card_id_hint);
            idInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinInput.setHint(R.string.intro_restore_card_no_hint);
            pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // 必要なインターフェースを作成する *********
        restoreApi = new AccountApi(getActivity());

        // 復元ボタンをタップしたら
        restoreButton.setEnabled(false);
        restoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // 復元ボタンを無効化し、"通信中" 表示を付ける
                restoreButton.setEnabled(false);
                // Disabling first keeps a second request from being sent while one is running;
                // RestoreDialogCallback.onError undoes both steps.
                setLoadingVisible(true);

                // 画面上で入力された値を元に、復元通信を行う
                String barcodeNo = idInput.getText().toString();
                String pin = pinInput.getText().toString();

                // メンバーズカードの場合、入力欄の１行目と２行目を入れ替えて送る
                if (restoreType.equals(AuthMethod.CARD)) {
                    // For cards the two fields are swapped, so a first field of 1111 and a second
                    // field of 2222 send barcodeNo 2222 and pin 1111.
                    String wk = barcodeNo;
                    barcodeNo = pin;
                    pin = wk;
                }

                // The callback holds this fragment and drives the rest of the chain through its
                // public fields.
                restoreApi.restore(restoreType, barcodeNo, pin, new RestoreDialogCallback(RestoreDialogFragment.this));

            }});

        Dialog d = new Dialog(getActivity());
        // Removes the title bar because the layout carries its own title view.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(rootView);

        // 横幅は画面横幅の95%とするように指定する
        WindowManager.LayoutParams a = d.getWindow().getAttributes();
        // For example, a screen 1080 px wide gives a dialog 1026 px wide; the cast truncates any
        // fraction.
        a.width = (int)(this.getResources().getDisplayMetrics().widthPixels * 0.95);
        d.getWindow().setAttributes(a);

        // Back presses and outside taps do nothing; only the cancel button or a confirmed restore
        // closes it.
        setCancelable(false);

        return d;
    }

    // 復元タイプ共通の復元ボタンの有効化無効化をしているところ　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public static void updateRestoreButton(RestoreDialogFragment restoreDialog) {
        final EditText idInput = (EditText)restoreDialog.rootView.findViewById(R.id.settingsRestoreIdInput);
        final EditText pinInput = (EditText)restoreDialog.rootView.findViewById(R.id.settingsRestorePinInput);

        // Checks only that both fields are non-empty, not their format.
        if (idInput.getText().length() > 0 && pinInput.getText().length() > 0) {
            restoreDialog.restoreButton.setEnabled(true);
        } else {
            restoreDialog.restoreButton.setEnabled(false);
        }
    }

    // 復元汎用エラー　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
    public static void showRestoreError(RestoreDialogFragment restoreDialog) {

        // Used by RestoreFinishCallback and restoreCallback for errors in the steps after the
        // restore request itself succeeded.
        restoreDialog.setLoadingVisible(false);

        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(restoreDialog.getString(R.string.restore_error),
                restoreDialog.getString(R.string.restore_failed_description));
        // Made non-cancelable so the user has to acknowledge the error.
        dialog.setCancelable(false);
        dialog.showDialog(restoreDialog.getFragmentManager());
    }

    // 通信中の表示を付けたり外したりする
    public final void setLoadingVisible(boolean isVisible) {
        // Guards calls made before the layout is inflated.
        if (rootView != null) {
            rootView.findViewById(R.id.loading).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    // 復元の最後の通信のコールバック
    public ApiCallback restoreCallback = new ApiCallback() {

        // 復元エラー
        @Override
        public void onError(int statusCode) {
            b.y.w.W();
            // Error and failure both end in the same generic restore error.
            showRestoreError(RestoreDialogFragment.this);
        }

        // 復元に成功したら完了ダイアログを表示する
        @Override
        public void onSuccess(JSONObject data) {
            b.y.w.W();
            setLoadingVisible(false);
            // Passing this fragment with request code 1 routes the confirmation back to
            // onConfirmed, which completes the restore.
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(RestoreDialogFragment.this,
                    1, getString(R.string.restore_success));
            dialog.setCancelable(false);
            dialog.showDialog(RestoreDialogFragment.this.getFragmentManager());
        }

        @Override
        public void onFailure(String message) {
            b.y.w.W();
            RestoreDialogFragment.showRestoreError(RestoreDialogFragment.this);
        }
    };

    // ----------------------------------------------------------------------------------

    /**
     * 復元ダイアログ 復元完了リスナーインターフェース
     */
    public interface RestoreCompletionListener {
        /**
         * Implemented by the host activity and called once the user confirms the success message.
         */
        public void onRestoreCompleted();
    }
}
