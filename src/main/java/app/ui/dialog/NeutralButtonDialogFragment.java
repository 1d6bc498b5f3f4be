/*
 * Builds an alert with a message, an optional title, a positive button and a neutral close button,
 * all driven by the argument bundle from newInstance. Each button finds a NeutralButtonListener,
 * first on the target fragment and then on the host activity, and passes it the stored request
 * code. The positive button calls onConfirmed with the button id, and the neutral button calls
 * onNeutralClick. Unlike ConfirmDialogFragment, it leaves the dialog cancelable.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

public class NeutralButtonDialogFragment extends BaseDialogFragment {
    /**
     * requestCode is kept both in the arguments and as the target request code. The target may be
     * null, which leaves only the activity as a possible listener.
     */
    public static NeutralButtonDialogFragment newInstance(Fragment target, int requestCode, String positiveButtonTitle,
                                                          String title, String message, boolean isEnableCancelButton) {
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", requestCode);
        arguments.putString("positiveButtonTitle", positiveButtonTitle);
        arguments.putString("message", message);
        arguments.putBoolean("isEnableCancelButton", isEnableCancelButton);
        arguments.putString("title", title);

        NeutralButtonDialogFragment dialogFragment = new NeutralButtonDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setTargetFragment(target, requestCode);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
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
                // which is the positive button id. If no listener is found, the press just closes
                // the dialog.
                if (getTargetFragment() != null && getTargetFragment() instanceof NeutralButtonListener) {
                    ((NeutralButtonListener) getTargetFragment()).onConfirmed(requestCode, which);
                } else if (getActivity() != null && getActivity() instanceof NeutralButtonListener) {
                    ((NeutralButtonListener) getActivity()).onConfirmed(requestCode, which);
                }
            }
        });

        // newInstance never stores this key, so the value reads as null unless the arguments were
        // filled in some other way.
        String cancelButtonTitle = getArguments().getString("cancelButtonTitle");

        // Worked cases: with isEnableCancelButton true and no stored title, the label is the close
        // string. With false, it is the stored value, which is null when the dialog comes from
        // newInstance.
        String closeButtonTitle = (getArguments().getBoolean("isEnableCancelButton") && cancelButtonTitle == null)
                ? getString(R.string.positive_button_close_string) : cancelButtonTitle;

        builder.setNeutralButton(closeButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int requestCode = getArguments().getInt("requestCode");
                        if (getTargetFragment() != null && getTargetFragment() instanceof NeutralButtonListener) {
                            ((NeutralButtonListener) getTargetFragment()).onNeutralClick(requestCode);
                        } else if (getActivity() != null && getActivity() instanceof NeutralButtonListener) {
                            ((NeutralButtonListener) getActivity()).onNeutralClick(requestCode);
                        }
                    }
                }
        );

        return builder.create();
    }

    public interface NeutralButtonListener {
        void onConfirmed(int requestCode, int which);

        void onNeutralClick(int requestCode);
    }
}
