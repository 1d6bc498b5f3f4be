/*
 * Fetches the current FCM registration token, saves it under the "deviceTolen" preference, hands
 * it to DeviceRegistrar, and registers it with an AWS Pinpoint notification client once the
 * "isAgree" preference is true. The Pinpoint client is created on first use. The static helpers
 * take the service as an argument and pass it into the callback objects they create. checkAccount
 * loads the account through AccountApi with an AdIdCallback. syncAccount compares the stored token
 * and advertising ID with an Account and sends only what differs. The "userGCM" preference, true
 * by default, decides whether the token is synced or only the advertising ID.
 */
package net.velnebex.passport.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.api.AccountApi;
import app.api.params.ApiParamsBuilder;
import app.client.android.core.fcm.AccountCallback;
import app.client.android.core.fcm.AdIdCallback;
import app.client.android.core.fcm.AwsClientCallback;
import app.client.android.core.fcm.DeviceTokenCallback;
import app.client.android.core.fcm.TokenCallback;
import app.net.RequestParams;
import app.loyalty.model.Account;
import app.client.android.core.util.DeviceRegistrar;
import app.analytics.pinpoint.OptOutProvider;

import b.y.w;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import net.velnebex.passport.android.common.MujiApplication;

public class MujiFcmRegistrationIntentService extends IntentService {
    /**
     * Created lazily inside the token callback and kept for the life of this service instance, so
     * a later token in the same instance reuses it instead of initialising AWS again.
     */
    public PinpointManager pinpointManager;
    public MujiFcmRegistrationIntentService() {
        super("MujiFcmRegistrationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // getToken is asynchronous, and onComplete may run after onHandleIntent has returned, so
        // all work on the token happens inside the listener.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure nothing is stored, sent to the server or registered with Pinpoint.
                if (!task.isSuccessful()){
                    StringBuilder builder = new StringBuilder();
                    builder.append("Fetching FCM registration token failed.");
                    builder.append(task.getException());
                    builder.toString();
                    w.W();
                    return;
                }
                String deviceTolen = task.getResult();
                w.W();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sp.edit();
                // This key spelling must match the read in syncAccount, which takes the token from
                // this preference rather than from its own argument.
                editor.putString("deviceTolen", deviceTolen);
                // commit writes synchronously, so the saved token is in place before the
                // registration call below starts.
                editor.commit();
                sendRegistrationToServer(MujiFcmRegistrationIntentService.this, deviceTolen);

                // Register the token with Pinpoint once the user has agreed
                boolean isAgreeService = sp.getBoolean("isAgree", false);
                if (isAgreeService){
                    if (pinpointManager == null){
                        Context context = getApplicationContext();
                        // AWSConfiguration reads the app's AWS configuration resource.
                        // AWSMobileClient is initialised with it before PinpointConfiguration uses
                        // the client as its credentials provider.
                        AWSConfiguration configuration = new AWSConfiguration(context);
                        AWSMobileClient.getInstance().initialize(context, configuration, new AwsClientCallback(MujiFcmRegistrationIntentService.this));
                        PinpointConfiguration pinpointConfig = new PinpointConfiguration(
                                context,
                                AWSMobileClient.getInstance(),
                                configuration);
                        // Lets Pinpoint ask the app whether analytics is opted out at app level.
                        pinpointConfig.withAppLevelOptOutProvider(new OptOutProvider(getApplicationContext()));
                        w.tracePinpointStart(getApplicationContext());
                        pinpointManager = new PinpointManager(pinpointConfig);
                        w.tracePinpointEnd(getApplicationContext());
                    }

                    if (pinpointManager != null){
                        pinpointManager.getNotificationClient().registerDeviceToken(deviceTolen);
                    }
                }
            }
        });
    }

    /**
     * Uses the application-wide context from MujiApplication rather than the service's own
     * context, and gives the service and token to TokenCallback.
     */
    public static void sendRegistrationToServer(MujiFcmRegistrationIntentService service, String deviceToken){

        new DeviceRegistrar(MujiApplication.appContext).register(new TokenCallback(service, deviceToken));
    }

    /**
     * The deviceToken argument is always replaced by the stored "deviceTolen" preference, or by ""
     * if that is missing. With userGCM true, a changed token sends updateAccount with deviceToken,
     * appType "2", and adID if adID also changed. An unchanged token with a changed adID sends
     * only updateAdId, and a null adID compares the token alone. With userGCM false, only a
     * non-null changed adID is sent. Example: stored token "t2", account token "t1", adID equal to
     * account.adid gives one updateAccount with deviceToken "t2" and no adID.
     */
    public static void syncAccount(MujiFcmRegistrationIntentService service, Account account, String deviceToken, String adID){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
        boolean userGCM = sp.getBoolean("userGCM", true);
        AccountApi accountApi = new AccountApi(service.getApplicationContext());
        w.W();
        w.W();
        if (userGCM) {
            sp = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            // The branch is only reached when the stored value is true or absent, so this write
            // only persists the default of true.
            editor.putBoolean("userGCM", true);
            editor.commit();

            AccountCallback callback = new AccountCallback(service);

            sp = PreferenceManager.getDefaultSharedPreferences(accountApi.context);
            String deviceToken2 = sp.getString("deviceTolen", "");
            // Normalises a missing token to "" so the equals calls below never run on null.
            if (deviceToken2 == null || deviceToken2.equals("")) {
                deviceToken2 = "";
            }
            deviceToken = deviceToken2;
            w.debugLog("updateAccount deviceToken:" + deviceToken);

            if (adID != null) {
                // If account.deviceToken or account.adid is null, equals returns false and that
                // field counts as changed.
                if (!deviceToken.equals(account.deviceToken) || !adID.equals(account.adid)) {
                    if (!deviceToken.equals(account.deviceToken)) {
                        RequestParams requestParams = new ApiParamsBuilder(accountApi.context)
                                .build();
                        requestParams.values.put("deviceToken", deviceToken);
                        if (!adID.equals(account.adid)) {
                            requestParams.values.put("adID", adID);
                        }
                        requestParams.values.put("appType", "2");

                        accountApi.updateAccount(requestParams, callback);
                    } else if (!adID.equals(account.adid)) {
                        accountApi.updateAdId(adID, callback);
                    }
                }
            } else {
                if (!deviceToken.equals(account.deviceToken)) {
                    RequestParams requestParams = new ApiParamsBuilder(accountApi.context)
                            .build();
                    requestParams.values.put("deviceToken", deviceToken);
                    requestParams.values.put("appType", "2");

                    accountApi.updateAccount(requestParams, callback);
                }
            }
        } else {
            // With token sync off, only the advertising ID is updated, and its result goes to
            // DeviceTokenCallback instead of AccountCallback.
            if (adID != null && !adID.equals(account.adid)) {
                accountApi.updateAdId(adID, new DeviceTokenCallback(service));
            }
        }
    }

    /**
     * Returns early when token sync is off and the advertising ID is null or empty, which skips
     * the account load. Otherwise it loads the account with false as the second argument and
     * leaves the comparison to AdIdCallback, which holds the token and ID.
     */
    public static void checkAccount(MujiFcmRegistrationIntentService service, String deviceToken, String adID){

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
        boolean useGCM = preferences.getBoolean("userGCM", true);
        if (!useGCM && (adID == null || adID.isEmpty())) {
            w.W();
            return;
        }

        AccountApi accountApi = new AccountApi(service.getApplicationContext());
        AdIdCallback callback = new AdIdCallback(service, deviceToken, adID);
        accountApi.load(callback, false);
    }
}
