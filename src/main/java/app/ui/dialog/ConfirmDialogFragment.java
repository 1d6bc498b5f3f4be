/*
 * Builds a non-cancelable alert with a message, an optional title, a positive button and an
 * optional cancel button, all read from the argument bundle that newInstance fills. Pressing the
 * positive button sends the stored request code and the button id to a ConfirmListener. It looks
 * for that listener first on the target fragment and then on the host activity.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

public class ConfirmDialogFragment extends BaseDialogFragment {

    /**
     * The short overloads all funnel into the six-argument factory, and a null positive title
     * means the default OK label.
     */
    public static ConfirmDialogFragment newInstance(Fragment target, int requestCode, String message) {
        return newInstance(target, requestCode, null, null, message, false);
    }

    public static ConfirmDialogFragment newInstance(Fragment target, int requestCode, String title, String message) {
        return newInstance(target, requestCode, null, title, message, false);
    }

    /**
     * Values go into the arguments rather than fields, so they survive the fragment being
     * recreated. requestCode is stored both there and as the target request code.
     */
    public static ConfirmDialogFragment newInstance(Fragment target, int requestCode, String positiveButtonTitle, String title, String message, boolean isEnableCancelButton) {
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", requestCode);
        arguments.putString("positiveButtonTitle", positiveButtonTitle);
        arguments.putString("message", message);
        arguments.putBoolean("isEnableCancelButton", isEnableCancelButton);
        arguments.putString("title", title);

        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setTargetFragment(target, requestCode);
        return dialogFragment;
    }

    public static ConfirmDialogFragment newInstance(String message) {
        // No target fragment is set here, so the click can reach only an activity that implements
        // ConfirmListener, and it receives -1 as the request code.
        return newInstance(null, -1, null, null, message, false);
    }

    public static ConfirmDialogFragment newInstance(String title, String message) {
        return newInstance(null, -1, null, title, message, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getArguments().getString("message"));

        String title = getArguments().getString("title");
        if (title != null) {
            builder.setTitle(title);
        }

        String positiveButtonTitle = getArguments().getString("positiveButtonTitle");
        if (positiveButtonTitle == null) {
            positiveButtonTitle = getString(R.string.ok);
        }
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int requestCode = getArguments().getInt("requestCode");
                // which is the positive button id (DialogInterface.BUTTON_POSITIVE). If neither
                // the target nor the activity implements ConfirmListener, the press only closes
                // the dialog.
                if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmListener) {
                    ((ConfirmListener) getTargetFragment()).onConfirmed(requestCode, which);
                } else if (getActivity() != null && getActivity() instanceof ConfirmListener) {
                    ((ConfirmListener) getActivity()).onConfirmed(requestCode, which);
                }
            }
        });
        boolean isEnableCancelButton = getArguments().getBoolean("isEnableCancelButton");
        if (isEnableCancelButton) {
            // A null listener means the cancel button just closes the dialog with no callback.
            builder.setNegativeButton(R.string.cancel, null);
        }
        // The back key and outside touches cannot dismiss it, so the user has to press a button.
        setCancelable(false);
        return builder.create();
    }

    public interface ConfirmListener {
        void onConfirmed(int requestCode, int which);
    }
}
