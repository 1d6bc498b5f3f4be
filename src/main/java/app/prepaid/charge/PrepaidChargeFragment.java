/*
 * Charging page that shows a barcode for the prepaid card and waits for the charge to finish.
 * onViewCreated requests the card number; cardCallback builds and shows the barcode, then requests
 * the balance, which balanceCallback displays. At the same time, a ChargeCountdownTimer asks for
 * the charge status every two seconds until a time limit runs out. statusCallback swaps in
 * PrepaidChargeCompleteFragment on a complete status, while the timer running out or the back key
 * closes the activity. apiClient and chargeTimer are shared by these paths and are stopped on
 * close, on completion and in onDetach.
 */
package app.prepaid.charge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.api.ApiCallback;
import app.mobile.client.core.api.client.ApiClient;
import app.api.params.ApiParamsBuilder;
import app.base.BaseFragment;
import app.ui.dialog.ConfirmDialogFragment;
import app.mobile.client.core.model.prepaid.ChargeResponse;
import app.net.RequestParams;
import app.core.common.lib.ui.page.BackHandlingPage;
import app.util.AppUtils;
import app.common.AppEnvironment;
import app.mobile.client.core.util.StringResolver;
import app.url.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.velnebex.passport.android.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class PrepaidChargeFragment extends BaseFragment implements BackHandlingPage {

    public View rootView;
    /**
     * Loaded from the app assets on each showBarcode call and applied to the number text.
     */
    public Typeface typeface;
    public ConstraintLayout barcodeArea;
    public View barcodeLoading;
    public ImageView barcodeImage;
    public TextView barcodeNumber;
    public TextView prepaidBalanceView;

    /**
     * Set in onViewCreated; cancelTimer checks it for null because close paths can run before it
     * exists.
     */
    public CountDownTimer chargeTimer;

    public ApiClient apiClient;

    /**
     * A null bitmap leaves the image empty and shows barcodeLoading; in either case the area is
     * made visible with the spaced number.
     */
    public static void showBarcode(PrepaidChargeFragment fragment, Bitmap barcodeBitmap, String number) {
        fragment.typeface = Typeface.createFromAsset(
                fragment.getActivity().getAssets(),
                "MUJI FONT Light.otf");
        fragment.barcodeNumber.setTypeface(fragment.typeface);
        fragment.barcodeNumber.setText(number);

        if (barcodeBitmap == null) {
            fragment.barcodeLoading.setVisibility(View.VISIBLE);
        }
        fragment.barcodeImage.setImageBitmap(barcodeBitmap);
        fragment.barcodeArea.setVisibility(View.VISIBLE);
    }

    /**
     * With isVisible false, the text is left as is and the view is hidden; balanceCallback always
     * passes true, with either a grouped amount or "--".
     */
    public static void showBalance(PrepaidChargeFragment fragment, boolean isVisible, String amount) {
        if (isVisible) {
            fragment.prepaidBalanceView.setText(fragment.getString(R.string.membership_card_prepaid_balance, amount));
            fragment.prepaidBalanceView.setVisibility(View.VISIBLE);
        } else {
            fragment.prepaidBalanceView.setVisibility(View.GONE);
        }
    }

    /**
     * First step of the chain: handles the card number reply and, on success, starts the balance
     * request.
     */
    public ApiCallback cardCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject object) {
            b.y.w.W();
            setLoading(false);

            try {
                String prepaidId = object.getString("prepaidID");
                // An empty id ends the chain here with no barcode, no balance request and no
                // message; the overlay is already off.
                if (TextUtils.isEmpty(prepaidId)) {
                    return;
                }

                // バーコードの生成
                Fragment frag = PrepaidChargeFragment.this;

                int WIDTH = frag.getResources().getDimensionPixelSize(R.dimen.payment_barcode_image_width);
                int HEIGHT = frag.getResources().getDimensionPixelSize(R.dimen.payment_barcode_image_height);
                int MARGIN = frag.getResources().getDimensionPixelSize(R.dimen.margin_barcode);

                int deviceWidth = AppUtils.getDisplaySize(frag.getContext()).x;

                // The barcode keeps its designed width unless the screen cannot fit it plus a
                // margin on each side. For example, with WIDTH 900, MARGIN 40 and a 960 px screen,
                // 960 < 980, so targetWidth is 880.
                int targetWidth = deviceWidth < WIDTH + (MARGIN * 2) ? deviceWidth - (MARGIN * 2) : WIDTH;

                Bitmap barcodeBitmap = b.y.w.createBarcodeBitmap(
                        prepaidId,
                        targetWidth,
                        HEIGHT);

                StringBuilder stringBuilder = new StringBuilder();
                // Inserts a space after every fourth character except at the end: a 10-character
                // id such as 1234567890 gives 1234 5678 90.
                for (int i = 0; i < prepaidId.length(); i++) {
                    stringBuilder.append(prepaidId.charAt(i));
                    if ((i + 1) % 4 == 0 && (i + 1) != prepaidId.length()) {
                        stringBuilder.append(" ");
                    }
                }
                String formattedId = stringBuilder.toString();

                b.y.w.W();

                showBarcode(PrepaidChargeFragment.this, barcodeBitmap, formattedId);
                // The overlay goes back on for the balance request; balanceCallback turns it off
                // on every path.
                setLoading(true);
                RequestParams params = ApiParamsBuilder.create(apiClient.context);
                apiClient.request(UrlBuilder.buildLocalizedUrl(apiClient.context.getString(R.string.url_corporate_domain),
                        apiClient.context.getString(R.string.api_get_prepaid_balance)), balanceCallback, params, false);
            } catch (JSONException e) {
                b.y.w.W();
                e.getLocalizedMessage();
                // Also reached when prepaidID is absent, since getString throws for a missing key;
                // the overlay was already cleared at the top.
                showErrorMessage(StringResolver.resolve(R.string.api_error_message_failed_get_data));
            }
        }

        @Override
        public void onError(int statusCode) {
            b.y.w.W();
            setLoading(false);
            showErrorMessage(StringResolver.resolve(R.string.api_error_message_failed_get_data));
        }

        @Override
        public void onFailure(String errorMessage) {
            b.y.w.W();
            setLoading(false);
            showErrorMessage(StringResolver.resolve(R.string.api_error_message_failed_get_data));
        }
    };

    public ApiCallback balanceCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject object) {
            b.y.w.W();
            setLoading(false);

            // 残高を表示
            try {
                int amount = object.getInt("prepaidBalance");
                // %,d groups digits for AppEnvironment.LOCALE; for example, 12345 becomes 12,345
                // where the locale uses commas.
                String strAmount = String.format(AppEnvironment.LOCALE, "%,d", amount);
                showBalance(PrepaidChargeFragment.this, true, strAmount);

                // Runs only after a balance is shown; onPause pairs it with resetBrightness.
                setMaxBrightness();
            } catch (JSONException e) {
                // A missing or non-int balance leaves the balance view unchanged and shows no
                // dialog.
                b.y.w.W();
                e.getLocalizedMessage();
            }
        }

        @Override
        public void onError(int statusCode) {
            b.y.w.W();
            setLoading(false);
            showErrorMessage(StringResolver.resolve(R.string.api_error_message_failed_get_data));
            // On failure the balance line still appears, as "--", along with the error dialog.
            showBalance(PrepaidChargeFragment.this, true, "--");
        }

        @Override
        public void onFailure(String errorMessage) {
            b.y.w.W();
            setLoading(false);
            showErrorMessage(StringResolver.resolve(R.string.api_error_message_failed_get_data));
            showBalance(PrepaidChargeFragment.this, true, "--");
        }
    };

    /**
     * Handles the reply to each timer tick. Only status "complete" with a null error moves on; any
     * other status, error or failure is ignored, and polling continues until the timer ends.
     */
    public ApiCallback statusCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject object) {
            ChargeResponse response = new ChargeResponse(object);
            if ("complete".equals(response.status) && response.error == null) {
                // Stops the timer and pending requests before swapping fragments, so no later tick
                // or reply reaches this fragment once the completion page takes over.
                cancelTimer();
                apiClient.cancel();
                replaceFragment(new PrepaidChargeCompleteFragment());
            }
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
        rootView = inflater.inflate(R.layout.fragment_prepaid_charge, container, false);

        barcodeArea = rootView.findViewById(R.id.payment_barcode_area);
        barcodeLoading = rootView.findViewById(R.id.barcode_loading);
        barcodeImage = rootView.findViewById(R.id.barcode_image);
        barcodeNumber = rootView.findViewById(R.id.barcode_number);
        prepaidBalanceView = rootView.findViewById(R.id.payment_prepaid_balance);

        return rootView;
    }

    // region onCreate

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        apiClient = new ApiClient(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared by cardCallback on every outcome.
        setLoading(true);

        // APIを呼ぶ（第1段階）
        RequestParams params = ApiParamsBuilder.create(apiClient.context);
        apiClient.request(UrlBuilder.buildLocalizedUrl(apiClient.context.getString(R.string.url_corporate_domain),
                apiClient.context.getString(R.string.api_get_prepaid_card_no)), cardCallback, params, false);

        // 1. 時間制限計算処理
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, getResources().getInteger(R.integer.prepaid_charge_limit_time));
        Date endTime = calendar.getTime();
        // Formatting to whole seconds and parsing back drops the milliseconds, so diff is the
        // limit minus the sub-second part and the time spent here; with a 10-minute limit it lands
        // just under 600000 ms.
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(endTime);

        // Stays 0 if parsing fails or diff is not positive; a zero-length timer finishes at once,
        // and its onFinish closes the activity.
        long diffLimit = 0;
        try {
            Date fromTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(time);
            Date toTime = new Date();
            long diff = fromTime.getTime() - toTime.getTime();

            if (diff > 0) {
                diffLimit = diff;
            }
        } catch (ParseException e) {
            b.y.w.W();
            e.getLocalizedMessage();
        }

        // 2. 接続処理をタイマーで呼ぶ（ステータスチェック）
        long interval = 2000;
        // Ticks every 2000 ms until diffLimit runs out, then calls closeWithResult.
        chargeTimer = new ChargeCountdownTimer(this, diffLimit, interval);
        chargeTimer.start();
    }

    // endregion

    @Override
    public boolean handleBack() {
        b.y.w.W();
        apiClient.cancel();
        setLoading(false);
        closeWithResult();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resetBrightness();
    }

    @Override
    public void showErrorMessage(String message) {
        ConfirmDialogFragment.newInstance(message).showDialog(getFragmentManager());
    }

    @Override
    public void onScreenShown() {
        initToolbar();
        setToolbarTitle(getString(R.string.prepaid_charge_title));
        showToolbar();
    }

    /**
     * Reached from the back key and from the timer's onFinish when no complete status arrived in
     * time; stops the timer and requests so neither calls back after finish.
     */
    public final void closeWithResult() {
        cancelTimer();
        apiClient.cancel();

        // MainActivityにアクティビティを閉じるよう指示
        Intent intent = new Intent();
        getActivity().setResult(MainActivity.AccountResult.SET.getResult(), intent);
        getActivity().finish();
    }

    public final void setLoading(boolean on) {
        View progressBar = rootView.findViewById(R.id.loading);
        progressBar.setVisibility(on ? View.VISIBLE : View.GONE);

        // ローディング中にタッチを受け付けない
        if (getView() == null) {
            // With no attached view, only the progress bar is toggled and the window flag stays as
            // it was.
            return;
        }
        if (on) {
            // Blocks all touches on the window, so each path that turns loading on must later
            // clear it.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public final void cancelTimer() {
        // Covers calls made before onViewCreated has created the timer.
        if (chargeTimer != null) {
            chargeTimer.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // タイマーの停止とAPI終了を行う
        cancelTimer();
        // The timer holds this fragment as its owner, so the timer and any pending request are
        // both stopped here to keep ticks and replies from reaching a detached fragment.
        apiClient.cancel();
    }
}
