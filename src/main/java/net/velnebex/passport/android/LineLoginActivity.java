/*
 * Runs the LINE SDK login as a child step and hands the outcome back to its caller with setResult.
 * onCreate starts the login intent with request code 100 once. onActivityResult then branches on
 * the response code ordinal. On success, RESTORE also loads a Friend over the network before
 * answering, while other types answer at once. Successful answers carry userId, imgUrl, nickname
 * and mid. A cancel returns RESULT_CANCELED, and any other response returns RESULT_FIRST_USER with
 * the SDK's data intent.
 */
package net.velnebex.passport.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.client.android.core.ContentActivity;
import app.client.android.core.api.ProfileLoader;
import app.client.android.core.api.ProfileTask;
import app.loyalty.model.Friend;
import app.client.android.core.network.NetworkClient;
import app.client.android.core.network.ProfileCallback;
import app.url.UrlBuilder;

import b.y.w;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

import okhttp3.Headers;

import tw.com.mujipassport.android.app.R;

/**
 * LINEログインの結果を返す子アクティビティ
 */
public class LineLoginActivity extends ContentActivity {

    /**
     * LINEログインの目的
     */
    public enum LoginType {
        /** 復元 */
        RESTORE,
        /** 連携 */
        LINK
    }

    /**
     * Set from the "loginType" extra. If the extra is missing it is null, and a success then takes
     * the non-RESTORE branch, because only RESTORE is compared.
     */
    public LoginType loginType;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read on every creation: a recreated activity still gets the result and needs the type.
        loginType = (LoginType) getIntent().getSerializableExtra("loginType");
        // Only a first creation starts a login. After recreation the pending result still reaches
        // onActivityResult, and starting again would begin a second login.
        if (savedInstanceState == null) {
            try {
                // The integer channel id is passed to the login intent as its decimal string.
                int channelId = getResources().getInteger(R.integer.line_channel_id);
                // Request code 100 is the only one onActivityResult handles.
                startActivityForResult(LineLoginApi.getLoginIntent(getApplicationContext(), String.valueOf(channelId)), 100);

            } catch (Exception e) {
                w.W();
                e.getLocalizedMessage();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // ログインの終了。
            switch (w.getLineLoginResult(data).getResponseCode().ordinal()) {

                // Ordinal 0: RESTORE waits for the Friend record before it answers, and any other
                // loginType answers at once with a null friend.
                case 0:
                    // ログイン成功
                    if (loginType == LoginType.RESTORE) {

                        // ユーザ情報取得
                        ProfileLoader loader = new ProfileLoader(getApplicationContext());
                        // Both callbacks end the activity. A loaded Friend goes through
                        // deliverProfileResult with the original data, and a failure returns
                        // RESULT_FIRST_USER.
                        ProfileLoader.Callback callback = new ProfileLoader.Callback() {
                            @Override
                            public void onProfileLoaded(Friend f) {
                                deliverProfileResult(LineLoginActivity.this, data, f);
                            }
                            @Override
                            public void onProfileFailed(Throwable e) {
                                // The LINE error result, as for a failed login below.
                                setResult(RESULT_FIRST_USER, data);
                                finish();
                            }
                        };
                        LineCredential credential = w.getLineLoginResult(data).getLineCredential();
                        // The token string of the credential's access token becomes the
                        // X-Line-ChannelToken header below.
                        String accessToken = credential == null ? null : credential.getAccessToken().getTokenString();
                        NetworkClient client = new NetworkClient();
                        String url = UrlBuilder.resolveUrl(loader.context.getString(R.string.third_party_api_line_profile), null);
                        Headers.Builder headersBuilder = new Headers.Builder();
                        headersBuilder.add("X-Line-ChannelToken", accessToken);
                        Headers headers = headersBuilder.build();
                        Context context = loader.context;
                        // The network callback and the local error path both report through
                        // ProfileTask, which links the loader to the callback.
                        ProfileTask task = new ProfileTask(loader, callback);
                        Throwable error;
                        // With no network no request is made, and the error built here goes to
                        // task.onError below.
                        if (!client.isNetworkAvailable(context)) {
                            error = new Exception(context.getString(R.string.network_error));
                        } else {
                            try {
                                // The built call is stored on client.call and then queued with a
                                // ProfileCallback that gets a main-looper Handler, the task and
                                // the context.
                                client.call = w.newGetCall(url, 10, headers);
                                Handler handler = new Handler(Looper.getMainLooper());
                                client.call.enqueue(new ProfileCallback(client, handler, task, context));
                                // Returning here leaves the answer to the queued call. Only the
                                // two error paths fall through to task.onError.
                                return;
                            } catch (IllegalArgumentException e) {
                                error = e;
                                w.W();
                                error.getLocalizedMessage();
                            }
                        }
                        // This line is reached with either the offline error or the
                        // IllegalArgumentException thrown while the call is built.
                        task.onError(error);
                    } else {
                        returnProfileResult(data, null);
                    }
                    break;
                case 1:
                    // ログインキャンセル
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                default:
                    //サーバーエラー、Lineエラー
                    setResult(RESULT_FIRST_USER, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * Static bridge that lets the anonymous loader callback call returnProfileResult on the
     * activity instance.
     */
    public static void deliverProfileResult(LineLoginActivity activity,
                                            Intent intent,
                                            Friend friend) {
        activity.returnProfileResult(intent, friend);
    }

    /** ユーザ情報を返す */
    public final void returnProfileResult(Intent intent, Friend friend) {
        // A null intent returns without calling setResult or finish, so the activity stays open.
        if (intent == null) return;

        Intent respondIntent = new Intent();
        // The profile is read again from the same result data, apart from friend.
        LineProfile profile = w.getLineLoginResult(intent).getLineProfile();
        respondIntent.putExtra("userId", profile.getUserId());
        Uri iconUri = profile.getPictureUrl();
        // A missing picture URL is sent as a null imgUrl extra rather than left out.
        respondIntent.putExtra("imgUrl", iconUri != null ? iconUri.toString() : null);
        respondIntent.putExtra("nickname", profile.getDisplayName());
        // mid is null on the non-RESTORE path, where no Friend is loaded, and is taken from the
        // loaded Friend on RESTORE.
        respondIntent.putExtra("mid", friend != null ? friend.mid : null);
        setResult(RESULT_OK, respondIntent);
        finish();
    }

}
