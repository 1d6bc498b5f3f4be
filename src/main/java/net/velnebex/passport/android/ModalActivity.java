package net.velnebex.passport.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.client.android.core.BaseActivity;
import app.base.ModalParentFragment;
import app.core.common.lib.ui.page.BackHandlingPage;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.mujipassport.android.app.R;

public class ModalActivity extends BaseActivity {

    /**
     * When false, both the header button and the system back do nothing, and the BackHandlingPage check
     * is skipped too.
     */
    public boolean backPressEnabled = true;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal);
        findViewById(R.id.buttonBack).setContentDescription(getString(R.string.accessibility_actionbar_btn_back));
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A recreated activity gets its screens back from the saved state.
        if (savedInstanceState != null) {
            return;
        }

        Fragment fragment = new ModalParentFragment();
        // All launch extras become the arguments of ModalParentFragment.
        fragment.setArguments(getIntent().getExtras());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content, fragment, "ModalActivity");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();

        // This runs after super.finish(), so every close path, including onBackPressed, uses this
        // exit animation.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (!backPressEnabled) return;

        // The first fragment of the support manager is taken to be the ModalParentFragment added
        // in onCreate.
        Fragment parentFragment = getSupportFragmentManager().getFragments().get(0);

        // A visible BackHandlingPage whose handleBack() returns true consumes back, so nothing is
        // popped and the activity stays open.
        for (Fragment fragment: parentFragment.getChildFragmentManager().getFragments()) {
            if (fragment instanceof BackHandlingPage &&
                fragment.isVisible() &&
                ((BackHandlingPage) fragment).handleBack()) {
                return;
            }
        }

        // The activity closes only once the back stack count minus one is no longer positive.
        // Above that, the child manager pops.
        if (parentFragment.getChildFragmentManager().getBackStackEntryCount() - 1 > 0) {
            parentFragment.getChildFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public void setProgressVisible(boolean visible) {
        View progress = findViewById(R.id.mainProgressView);
        // When the layout has no progress view, this does nothing.
        if (progress == null) return;

        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override public String getScreenName() {
        return "ModalActivity";
    }

}
