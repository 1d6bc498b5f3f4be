// Stand-in for the DeployGate SDK (com.deploygate.sdk.DeployGate), which is not served: it only writes
// to logcat under the tag "DeployGate".
package com.deploygate.sdk;

import android.util.Log;

public class DeployGate {

    private DeployGate() {
    }

    public static void logError(String message) {
        Log.e("DeployGate", String.valueOf(message));
    }
}
