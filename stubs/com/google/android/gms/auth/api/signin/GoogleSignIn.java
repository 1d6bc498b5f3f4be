// Stand-in for Google Play services' GoogleSignIn (com.google.android.gms.auth.api.signin), which needs the
// Play services app. The sign-in screen (GoogleSignInActivity) signs in only with an ID token that a run or
// test supplies in the system property stubs.google.id_token, and is cancelled otherwise.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }
}
