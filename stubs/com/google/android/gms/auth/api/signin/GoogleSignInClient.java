// Stand-in for Google Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin): opens the
// stand-in sign-in screen (GoogleSignInActivity).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignInActivity.class)
                .putExtra(GoogleSignInActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    /** The stand-in keeps no signed-in account, so each sign-in asks again and there is nothing to clear. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
