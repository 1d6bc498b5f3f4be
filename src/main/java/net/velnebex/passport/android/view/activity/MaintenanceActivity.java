/*
 * Shows a maintenance screen by placing one MaintenanceFragment in the content container and
 * handing it the GeneralItem from the intent; callers build that intent with createIntent. Back
 * leaves the app rather than returning to an earlier screen.
 */
package net.velnebex.passport.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.client.android.core.BaseActivity;
import app.maintenance.MaintenanceFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.velnebex.passport.android.model.GeneralItem;

import tw.com.mujipassport.android.app.R;

public class MaintenanceActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_maintenance);

    // A recreated activity gets its fragment back from the saved state.
    if (savedInstanceState != null) {
      return;
    }

    // The same "KEY_MAINTENANCE_ITEM" key is used by createIntent, by this read and by the
    // fragment argument below, so all three must stay in step; a missing extra gives null, which
    // is passed on as is.
    final GeneralItem item =
        getIntent().getParcelableExtra("KEY_MAINTENANCE_ITEM");

    final MaintenanceFragment maintenanceFragment = new MaintenanceFragment();
    final Bundle bundle = new Bundle();
    bundle.putParcelable("KEY_MAINTENANCE_ITEM", item);
    maintenanceFragment.setArguments(bundle);

    final FragmentManager supportFragmentManager = getSupportFragmentManager();
    final FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
    fragmentTransaction.add(R.id.content, maintenanceFragment, "MaintenanceFragment");
    fragmentTransaction.commit();
  }

  public static Intent createIntent(Context context, GeneralItem item) {
    final Intent activityIntent = new Intent(context, MaintenanceActivity.class);
    activityIntent.putExtra("KEY_MAINTENANCE_ITEM", item);
    return activityIntent;
  }

  @Override
  public void onBackPressed() {
    // finishAffinity closes this activity and the ones beneath it in the task that share its
    // affinity, so nothing behind the maintenance screen is shown again.
    finishAffinity();
  }

  @Override
  public String getScreenName() {
    return "";
  }
}
