// Stand-in for Google Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin): reads the
// result the sign-in screen (GoogleSignInActivity) returned.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Unlike Play services, where GoogleSignInApi is an interface, this stub is a concrete class that
 * the Auth stub instantiates.
 */
public class GoogleSignInApi {

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(GoogleSignInActivity.EXTRA_STATUS_CODE)) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.INTERNAL_ERROR));
        }
        Status status = new Status(data.getIntExtra(GoogleSignInActivity.EXTRA_STATUS_CODE, CommonStatusCodes.INTERNAL_ERROR));
        GoogleSignInAccount account = status.isSuccess()
                ? new GoogleSignInAccount(data.getStringExtra(GoogleSignInActivity.EXTRA_ID_TOKEN))
                : null;
        return new GoogleSignInResult(account, status);
    }
}
