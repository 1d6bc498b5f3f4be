/*
 * First-run screen with two paths, and both end in goToAgreement, which opens AgreementActivity
 * with any "target" extra and finishes this screen. Start goes there directly. Restore opens a
 * three-item choice dialog with request code 1. Its pick shows a mail RestoreDialogFragment, or
 * starts AppleLoginActivity (request 6) or GoogleLoginActivity (request 5), each with
 * googleProcessingType 2. Those activities report to onActivityResult, where only
 * MainActivity.RESULT_RESTORED moves on. The mail dialog reports through onRestoreCompleted, and a
 * confirm dialog with request code 1 also leads to the agreement.
 */
package net.velnebex.passport.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import app.client.android.core.ContentActivity;
import app.api.auth.AuthMethod;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.RestoreDialogFragment;
import app.ui.dialog.SingleChoiceDialogFragment;

import tw.com.mujipassport.android.app.R;

public class IntroductionActivity extends ContentActivity
        implements RestoreDialogFragment.RestoreCompletionListener, SingleChoiceDialogFragment.ChoiceListener, ConfirmDialogFragment.ConfirmListener {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 5 and 6 are the Google and Apple restores started in onChoiceSelected, and code 2
        // is handled the same way.
        if (requestCode == 2 ||
                requestCode == 5 ||
                requestCode == 6) {
            if (resultCode == MainActivity.RESULT_RESTORED) {
                goToAgreement();
            } else {
                {
                    // Any result other than RESULT_RESTORED, a cancel included, removes both the
                    // barcode number and the auth key, so neither stays after a failed restore.
                    // commit() writes each removal synchronously.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    edit.remove("barcodeNo");
                    edit.commit();
                }
                {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    edit.remove("app_auth_key");
                    edit.commit();
                }
            }

        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_introduction);

        findViewById(R.id.introduction_start_button).setOnClickListener(startClickListener);
        findViewById(R.id.introduction_restore_button).setOnClickListener(restoreClickListener);
        findViewById(R.id.introduction_loading).setVisibility(View.GONE);
    }

    @Override
    public void onConfirmed(int requestCode, int which) {
        // Only request code 1 is acted on, whatever button index which carries. Other codes are
        // ignored.
        switch (requestCode) {
            case 1:
                goToAgreement();
                break;
        }
    }

    public View.OnClickListener startClickListener = new View.OnClickListener() {

        @Override public void onClick(View view) {
            goToAgreement();
            // The button is disabled after the transition starts, so a second tap cannot open
            // AgreementActivity again.
            view.setEnabled(false);
        }
    };

    @Override
    public void onRestoreCompleted() {
        goToAgreement();
    }

    public View.OnClickListener restoreClickListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
                // Request code 1 here is the one onChoiceSelected checks. The item order fixes the
                // result indexes: 0 mail, 1 Apple, 2 Google.
                SingleChoiceDialogFragment listDialogFragment = SingleChoiceDialogFragment.newInstance(
                        null,
                        1,
                        null,
                        new String[]{
                                getString(R.string.intro_restore_mail),
                                getString(R.string.intro_restore_apple),
                                getString(R.string.intro_restore_google)
                        }
                );
                listDialogFragment.show(getSupportFragmentManager(), "ListDialogFragment");
        }
    };

    @Override
    public void onChoiceSelected(int requestCode, int result, String identifier) {
        switch (requestCode) {
            case 1:
                // result is the index of the tapped item. A value other than 0, 1 or 2 does
                // nothing.
                if (result == 0) {
                    Bundle args = new Bundle();
                    RestoreDialogFragment restoreDialogMailFragment = new RestoreDialogFragment();
                    // The mail mode is passed as the serializable "restoreType" argument, and
                    // completion comes back through onRestoreCompleted.
                    args.putSerializable("restoreType", AuthMethod.MAIL);
                    restoreDialogMailFragment.setArguments(args);
                    restoreDialogMailFragment.show(getSupportFragmentManager(), "setting_restore");
                } else if (result == 1) {
                    Intent intent = new Intent(this, AppleLoginActivity.class);
                    // Type 2 makes AppleLoginActivity add its restore fragment, and request code 6
                    // routes its result to onActivityResult.
                    intent.putExtra("googleProcessingType", 2);
                    startActivityForResult(intent, 6);
                } else if (result == 2) {
                    Intent intent = new Intent(this, GoogleLoginActivity.class);
                    // Type 2 selects GoogleRestoreFragment, and request code 5 brings the outcome
                    // back to onActivityResult.
                    intent.putExtra("googleProcessingType", 2);
                    startActivityForResult(intent, 5);
                }
                break;
        }
    }

    public void goToAgreement() {
        Intent intent = new Intent(this, AgreementActivity.class);
        // The optional "target" string is forwarded unchanged, and the extra is left out when it
        // is absent.
        if (getIntent().hasExtra("target")) {
            intent.putExtra("target", getIntent().getStringExtra("target"));
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the agreement does not
        // return here.
        finish();
    }

    @Override public void onResume() {
        super.onResume();

        // 画面の向き：縦向きのみに
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
