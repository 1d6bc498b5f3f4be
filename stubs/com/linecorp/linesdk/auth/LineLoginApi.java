// Stand-in for the LINE SDK's LineLoginApi (com.linecorp.linesdk.auth), which is not served: the login
// intent opens the stand-in login screen (LineAuthenticationActivity), and the result is read back from
// the Intent that screen returns.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

public final class LineLoginApi {

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(LineAuthenticationActivity.EXTRA_CHANNEL_ID, channelId);
    }

    /**
     * Builds the result from separate string extras (response code, access token, user id, display
     * name and picture URL) of the returned Intent, while the LINE SDK reads a single
     * LineLoginResult object that its login activity puts into that Intent.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String code = intent == null ? null : intent.getStringExtra(LineAuthenticationActivity.EXTRA_RESPONSE_CODE);
        if (code == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null);
        }
        LineApiResponseCode responseCode = LineApiResponseCode.valueOf(code);
        if (responseCode != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(responseCode, null, null);
        }
        String pictureUrl = intent.getStringExtra(LineAuthenticationActivity.EXTRA_PICTURE_URL);
        return new LineLoginResult(responseCode,
                new LineCredential(new LineAccessToken(
                        intent.getStringExtra(LineAuthenticationActivity.EXTRA_ACCESS_TOKEN))),
                new LineProfile(intent.getStringExtra(LineAuthenticationActivity.EXTRA_USER_ID),
                        intent.getStringExtra(LineAuthenticationActivity.EXTRA_DISPLAY_NAME),
                        pictureUrl == null ? null : Uri.parse(pictureUrl)));
    }
}
