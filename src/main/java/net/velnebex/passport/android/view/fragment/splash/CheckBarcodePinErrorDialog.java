/*
 * Shows a one-button alert for a failed barcode PIN check and reports each dismissal to a listener
 * taken from the fragment arguments. The caller must put that Parcelable under "key_dialog_click"
 * before showing, because onCreate reads it and onDismiss calls it without a null check.
 */
package net.velnebex.passport.android.view.fragment.splash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import tw.com.mujipassport.android.app.R;

public class CheckBarcodePinErrorDialog extends DialogFragment {

    public CheckBarcodePinErrorDialog.OnDismissListener dismissListener;

    public CheckBarcodePinErrorDialog() {
    }

    public DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the listener that SplashFragment.showPinErrorDialog packs into the arguments;
        // without arguments getArguments() returns null and this line throws.
        dismissListener = getArguments().getParcelable("key_dialog_click");
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.check_barcode_pin_error_dialog_message));
        builder.setPositiveButton(getString(R.string.check_barcode_pin_error_dialog_positive), positiveClickListener);

        return builder.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached both from the positive button, whose dismiss() ends here, and from any other
        // dismissal, so the listener runs once per dialog closing.
        dismissListener.onDismiss();
    }

    public void showDialog(FragmentManager fragmentManager) {
        super.show(fragmentManager, "CheckBarcodePinErrorDialog");
    }

    public interface OnDismissListener extends Parcelable {
        void onDismiss();
    }
}
