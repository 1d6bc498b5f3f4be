/*
 * Hosts the Google login screens, choosing one from the int extra "googleProcessingType": 1 adds
 * GoogleLinkFragment, 2 adds GoogleRestoreFragment, and any other value adds nothing.
 * IntroductionActivity starts it with 2 for a restore. The action bar back button and the system
 * back share onBackPressed, which pops the first fragment's child back stack before it finishes
 * the activity.
 */
package net.velnebex.passport.android;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.client.android.core.ContentActivity;
import app.google.login.GoogleLinkFragment;
import app.google.login.GoogleRestoreFragment;

import tw.com.mujipassport.android.app.R;

public class GoogleLoginActivity extends ContentActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // A missing extra gives 0, which reaches the default branch and leaves the content
        // container empty.
        int type = getIntent().getIntExtra("googleProcessingType", 0);
        // The header button goes through onBackPressed, so any change to the back rule covers both
        // buttons.
        findViewById(R.id.actionbar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleLoginActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.actionbar_back_button).setContentDescription(getString(R.string.accessibility_actionbar_btn_back));
        // A recreated activity gets its screen back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        Fragment linkFragment;
        switch (type) {
            case 1:
                linkFragment = new GoogleLinkFragment();
                FragmentManager linkManager = getSupportFragmentManager();
                FragmentTransaction linkTransaction = linkManager.beginTransaction();
                // No addToBackStack is used here, so the activity manager keeps no entry and back
                // relies on the child manager alone.
                linkTransaction.add(R.id.content, linkFragment);
                linkTransaction.commit();
                break;
            case 2:
                Fragment restoreFragment = new GoogleRestoreFragment();
                FragmentManager restoreManager = getSupportFragmentManager();
                FragmentTransaction restoreTransaction = restoreManager.beginTransaction();
                restoreTransaction.add(R.id.content, restoreFragment);
                restoreTransaction.commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first fragment of the activity manager owns the child stack that is checked. Three
        // child entries give 3 - 1 = 2, so one is popped. One entry gives 0, so the activity
        // finishes.
        Fragment fragment = getSupportFragmentManager().getFragments().get(0);
        // The activity closes only once the back stack count minus one is no longer positive. Above that, popBackStack() is
        // called on the child manager instead.
        if (fragment.getChildFragmentManager().getBackStackEntryCount() - 1 > 0) {
            fragment.getChildFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

}
