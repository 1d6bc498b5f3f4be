/*
 * Asks the user to allow notifications, naming the app in the message, and forwards the answer to
 * the target fragment. Permitting calls PermissionListener.onPermit and refusing calls
 * DenyListener.onDenied, each with the stored request code.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

public class PermissionDialogFragment extends BaseDialogFragment {
    public static PermissionDialogFragment newInstance(Fragment target, int requestCode) {
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", requestCode);

        PermissionDialogFragment dialogFragment = new PermissionDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setTargetFragment(target, requestCode);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The app name is substituted into the formatted message resource.
        builder.setMessage(getString(R.string.notification_confirm_message,
                getString(R.string.app_name)));

        builder.setPositiveButton(R.string.permit_string, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The target is cast without a check, so it must be non-null and implement
                // PermissionListener; the refuse button likewise needs DenyListener.
                int requestCode = getArguments().getInt("requestCode");
                ((PermissionListener) getTargetFragment()).onPermit(requestCode);
            }
        });

        builder.setNegativeButton(R.string.no_permit_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int requestCode = getArguments().getInt("requestCode");
                ((DenyListener) getTargetFragment()).onDenied(requestCode);
            }
        });
        return builder.create();
    }

    public interface PermissionListener {
        void onPermit(int requestCode);
    }
}
