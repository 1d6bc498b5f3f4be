// Part of the Google sign-in stand-in (Google Play services' com.google.android.gms.auth.api.signin, which
// needs the Play services app): the sign-in screen. It signs in only with an ID token that a run or test
// supplies in the system property stubs.google.id_token; the account carries it when the sign-in asked for
// an ID token (requestIdToken). Without one the sign-in is cancelled (status 12501, SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;

public class GoogleSignInActivity extends Activity {

    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_STATUS_CODE = "statusCode";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String idToken = System.getProperty("stubs.google.id_token");
        Intent result = new Intent();
        if (idToken == null || idToken.isEmpty()) {
            setResult(RESULT_CANCELED, result.putExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED));
        } else {
            boolean tokenAskedFor = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID) != null;
            setResult(RESULT_OK, result.putExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS)
                    .putExtra(EXTRA_ID_TOKEN, tokenAskedFor ? idToken : null));
        }
        // No account picker appears, since the result is set and the screen finishes in onCreate,
        // unlike Play services, which lets the user choose an account.
        finish();
    }
}
