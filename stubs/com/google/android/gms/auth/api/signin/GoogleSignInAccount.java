// Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin): the
// signed-in account, as far as the app reads it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
