// Stand-in for the LINE SDK's login screen (com.linecorp.linesdk.auth.internal.LineAuthenticationActivity),
// which is not served and can't reach LINE from here. It signs in only with a credential that a run or test
// supplies in system properties: stubs.line.access_token (required), stubs.line.user_id,
// stubs.line.display_name and stubs.line.picture_url. Without an access token the login is cancelled;
// a login intent without a channel id ends with INTERNAL_ERROR.
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiResponseCode;

public class LineAuthenticationActivity extends Activity {

    /** The extras of the login intent and of the result Intent (read by LineLoginApi). */
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_RESPONSE_CODE = "responseCode";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PICTURE_URL = "pictureUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        String accessToken = System.getProperty("stubs.line.access_token");
        Intent result = new Intent();
        if (channelId == null || channelId.isEmpty()) {
            setResult(RESULT_CANCELED, result.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.INTERNAL_ERROR.name()));
        } else if (accessToken == null || accessToken.isEmpty()) {
            setResult(RESULT_CANCELED, result.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.CANCEL.name()));
        } else {
            setResult(RESULT_OK, result.putExtra(EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name())
                    .putExtra(EXTRA_ACCESS_TOKEN, accessToken)
                    .putExtra(EXTRA_USER_ID, System.getProperty("stubs.line.user_id"))
                    .putExtra(EXTRA_DISPLAY_NAME, System.getProperty("stubs.line.display_name"))
                    .putExtra(EXTRA_PICTURE_URL, System.getProperty("stubs.line.picture_url")));
        }
        finish();
    }
}
