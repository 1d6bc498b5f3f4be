// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the dialog
// telling the user that Play services can't be used (see GoogleApiAvailability). It only informs; there is
// no Play services app to install or update here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // requestCode goes unused, while the Play services dialog starts its fix with requestCode
        // to get a result back.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
