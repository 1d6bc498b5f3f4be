package net.velnebex.passport.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.client.android.core.BaseActivity;
import app.base.ModalParentFragment;
import app.core.common.lib.ui.page.ChargePage;

import b.o.a.a_2;
import b.o.a.i_2;
import b.o.a.o;

import tw.com.mujipassport.android.app.R;

public class ModalActivity extends BaseActivity {

    /**
     * When false, both the header button and the system back do nothing, and the ChargePage check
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

        Fragment fragment = new ModalParentFragment();
        // All launch extras become the arguments of ModalParentFragment.
        fragment.setArguments(getIntent().getExtras());

        i_2 fragmentManager = (i_2) getSupportFragmentManager();
        o transaction = new a_2(fragmentManager);
        transaction.i(R.id.content, fragment, "ModalActivity", 1);
        transaction.d(null);
        transaction.f();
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
        Fragment parentFragment = getSupportFragmentManager().f().get(0);

        // A visible ChargePage whose handleBack() returns true consumes back, so nothing is
        // popped and the activity stays open.
        for (Fragment fragment: parentFragment.getChildFragmentManager().f()) {
            if (fragment instanceof ChargePage &&
                fragment.isVisible() &&
                ((ChargePage) fragment).handleBack()) {
                return;
            }
        }

        // The activity closes only once d() minus one is no longer positive. Above that, h() is
        // called on the child manager.
        if (parentFragment.getChildFragmentManager().d() - 1 > 0) {
            parentFragment.getChildFragmentManager().h();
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
