// Stand-in for Google Play services' Auth (com.google.android.gms.auth.api): the entry point that reads
// a Google sign-in result (see GoogleSignIn).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
