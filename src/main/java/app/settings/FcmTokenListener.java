/*
 * Completes the FCM token request made in AppSettingsFragment.onCreate. On success it registers
 * the device token with that fragment's PinpointManager, which onCreate assigns before requesting
 * the token. On failure it returns without registering.
 */
package app.settings;

import b.y.w;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class FcmTokenListener implements OnCompleteListener<String> {

  public final AppSettingsFragment fragment;

  public FcmTokenListener(AppSettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onComplete(Task<String> task) {

    if (!task.isSuccessful()) {
      final String message = "Fetching FCM registration token failed."+task.getException();
      w.W();
      return;
    }
    final String deviceToken = task.getResult();

    w.W();

    fragment.pinpointManager.getNotificationClient().registerDeviceToken(deviceToken);
  }
}
