/*
 * Completion page shown after a charge goes through: once the view exists it blocks touches, asks
 * the server for the charge status, and fills in the date, charged amount and balance from the
 * reply before playing a short sound. In the same step it sends a charge-done notification whose
 * reply is ignored. The ApiClient and SoundPool are built in onCreate, so both exist before
 * onViewCreated or chargeCallback use them. The done button and the back key both end the activity
 * with the AccountResult.SET result.
 */
package app.prepaid.charge;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import app.api.ApiCallback;
import app.mobile.client.core.api.client.ApiClient;
import app.api.params.ApiParamsBuilder;
import app.base.BaseFragment;
import app.ui.dialog.ConfirmDialogFragment;
import app.mobile.client.core.model.prepaid.ChargeResponse;
import app.net.RequestParams;
import app.core.common.lib.ui.page.BackHandlingPage;
import app.common.AppEnvironment;
import app.mobile.client.core.util.StringResolver;
import app.url.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.velnebex.passport.android.MainActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class PrepaidChargeCompleteFragment extends BaseFragment implements BackHandlingPage {

    public View rootView;
    public MaterialButton completeButton;

    /**
     * Built in onCreate, so it exists before chargeCallback can play the sound; soundId is the
     * handle that load returns and play takes.
     */
    public SoundPool soundPool;
    public int soundId;

    /**
     * Created in onCreate from the fragment's context; onViewCreated sends both requests through
     * it and handleBack cancels them.
     */
    public ApiClient apiClient;

    /**
     * Groups digits for AppEnvironment.LOCALE. For example, "12345" becomes "12,345" where the
     * locale uses commas. A non-numeric string throws NumberFormatException from parseInt.
     */
    public static String formatAmount(PrepaidChargeCompleteFragment fragment, String amount) {
        int value = Integer.parseInt(amount);
        return String.format(AppEnvironment.LOCALE, "%,d", value);
    }

    /**
     * The success path passes a grouped number and both failure paths pass "--"; either way the
     * text goes into the shared amount format string.
     */
    public static void setChargeAmount(PrepaidChargeCompleteFragment fragment, String amount) {
        TextView textView = fragment.rootView.findViewById(R.id.prepaid_charge_complete_charge_amount_value);
        textView.setText(fragment.getString(R.string.prepaid_charge_complete_amount_format, amount));
    }

    public static void setCurrentBalance(PrepaidChargeCompleteFragment fragment, String amount) {
        TextView textView = fragment.rootView.findViewById(R.id.prepaid_charge_complete_current_balance_value);
        textView.setText(fragment.getString(R.string.prepaid_charge_complete_amount_format, amount));
    }

    /**
     * Handles the reply to the status request sent in onViewCreated; every path ends in
     * setLoading(false), which clears the touch block set there.
     */
    public ApiCallback chargeCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject object) {
            b.y.w.W();
            ChargeResponse response = new ChargeResponse(object);

            // Each field is written only when it is nonempty, so an empty value leaves that view
            // as the layout defines it.
            if (!response.chargeDateTime.isEmpty()) {
                Date date = null;
                try {
                    // Expects a 14-digit yyyyMMddHHmmss value and shows it as year, month, day,
                    // hour and minute marked by CJK unit characters, with seconds dropped. A parse
                    // failure leaves the datetime view unchanged, and the amounts below are still
                    // filled.
                    date = new SimpleDateFormat("yyyyMMddHHmmss", AppEnvironment.LOCALE).parse(response.chargeDateTime);
                    TextView textView = rootView.findViewById(R.id.prepaid_charge_complete_datetime);
                    textView.setText(new SimpleDateFormat("yyyy年MM月dd日　HH時mm分").format(date));
                } catch (ParseException e) {
                    b.y.w.W();
                    e.getLocalizedMessage();
                }
            }
            if (!response.chargeAmount.isEmpty()) {
                setChargeAmount(PrepaidChargeCompleteFragment.this, formatAmount(PrepaidChargeCompleteFragment.this, response.chargeAmount));
            }
            if (!response.currentBalance.isEmpty()) {
                setCurrentBalance(PrepaidChargeCompleteFragment.this, formatAmount(PrepaidChargeCompleteFragment.this, response.currentBalance));
            }
            setLoading(false);
            // Played last, after the overlay is gone: left and right volume 1, priority 1, no
            // loop, normal rate.
            soundPool.play(soundId, 1, 1, 1, 0, 1);
        }

        @Override
        public void onError(int statusCode) {
            b.y.w.W();
            // A server error and a transport failure are handled the same way: "--" in place of
            // both amounts plus a dialog, with the datetime view left untouched.
            setChargeAmount(PrepaidChargeCompleteFragment.this, "--");
            setCurrentBalance(PrepaidChargeCompleteFragment.this, "--");
            setLoading(false);
            showErrorMessage(StringResolver.resolve(R.string.api_error_message_failed_get_data));
        }

        @Override
        public void onFailure(String errorMessage) {
            b.y.w.W();
            setChargeAmount(PrepaidChargeCompleteFragment.this, "--");
            setCurrentBalance(PrepaidChargeCompleteFragment.this, "--");
            setLoading(false);
            showErrorMessage(StringResolver.resolve(R.string.api_error_message_failed_get_data));
        }
    };

    /**
     * Handles the reply to the done notification and changes nothing on screen, so that request's
     * outcome never affects this page.
     */
    public ApiCallback emptyCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject object) {
            b.y.w.W();
        }

        @Override
        public void onError(int statusCode) {
            b.y.w.W();
        }

        @Override
        public void onFailure(String errorMessage) {
            b.y.w.W();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prepaid_charge_complete, container, false);

        completeButton = rootView.findViewById(R.id.prepaid_charge_complete_button_complete);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the overlay and blocks touches; chargeCallback clears both on every outcome.
        setLoading(true);

        // The charge status is asked for first, and its reply (chargeCallback) fills the amounts;
        // the done notification below carries emptyCallback.
        apiClient.requestChargeStatus(chargeCallback);

        // チャージ完了をサーバーへ通知する
        RequestParams params = ApiParamsBuilder.create(apiClient.context);
        // Fire-and-forget notification that charging finished, sent with the common request
        // params.
        apiClient.request(UrlBuilder.buildLocalizedUrl(apiClient.context.getString(R.string.url_corporate_domain),
                apiClient.context.getString(R.string.api_set_prepaid_charge_done)), emptyCallback, params, false);

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = new ApiClient(getContext());

        // チャージ完了時に鳴らすサウンドの設定
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
        soundId = soundPool.load(getContext(), R.raw.charge, 1);
    }

    public final void finishWithResult() {
        // MainActivityにアクティビティを閉じるよう指示
        Intent intent = new Intent();
        // Uses the same AccountResult.SET code as PrepaidChargeFragment.closeWithResult, so the
        // caller gets one result whichever way the flow ends.
        getActivity().setResult(MainActivity.AccountResult.SET.getResult(), intent);
        getActivity().finish();
    }

    @Override
    public boolean handleBack() {
        b.y.w.W();
        // Drops any pending request first so that no callback touches the view once the activity
        // is finishing; returning true marks back as handled.
        apiClient.cancel();
        setLoading(false);
        finishWithResult();
        return true;
    }

    @Override
    public void showErrorMessage(String message) {
        ConfirmDialogFragment.newInstance(message).showDialog(getFragmentManager());
    }

    @Override
    public void onScreenShown() {
        initToolbar();
        setToolbarTitle(getString(R.string.prepaid_charge_complete_title));
        showToolbar();
    }

    public final void setLoading(boolean on) {
        // The progress view is found through rootView, so this must not run before onCreateView.
        View progressBar = rootView.findViewById(R.id.loading);
        progressBar.setVisibility(on ? View.VISIBLE : View.GONE);

        // ローディング中にタッチを受け付けない
        if (getView() == null) {
            // Without an attached view, only the progress bar changes and the window touch flag is
            // left alone.
            return;
        }
        if (on) {
            // FLAG_NOT_TOUCHABLE blocks input for the whole window, so each setLoading(true) needs
            // a later setLoading(false).
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
