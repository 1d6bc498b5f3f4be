/*
 * Shows a network-error alert with a reload button and a cancel button. On reload it captures the
 * stored request code, service kind and extra bundle, then dismisses itself. A short delay later
 * it calls RetryListener.onRetry on the target fragment.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

public class RetryDialogFragment extends BaseDialogFragment {
    /**
     * Message, positive title and values are stored as null, so onCreateDialog falls back to the
     * network-error text and the reload label. The cancel button is always enabled.
     */
    public static RetryDialogFragment newInstance(Fragment target, int requestCode, int serviceKind) {
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", requestCode);
        arguments.putInt("serviceKind", serviceKind);
        arguments.putString("positiveButtonTitle", null);
        arguments.putString("message", null);
        arguments.putBoolean("isEnableCancelButton", true);
        arguments.putBundle("values", null);

        RetryDialogFragment dialogFragment = new RetryDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setTargetFragment(target, requestCode);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String message = getArguments().getString("message");
        if (message == null) {
            message = getString(R.string.network_error);
        }


        String positiveButtonTitle = getArguments().getString("positiveButtonTitle");
        if (positiveButtonTitle == null) {
            positiveButtonTitle = getString(R.string.reload_string);
        }

        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the target fragment is consulted here; an activity that implements
                // RetryListener is never called.
                if (getTargetFragment() != null && getTargetFragment() instanceof RetryListener) {
                    // The values are copied into final locals before dismiss so that the delayed
                    // runnable can capture them.
                    final int requestCode = getArguments().getInt("requestCode");
                    final int serviceKind = getArguments().getInt("serviceKind");
                    final Bundle values = getArguments().getBundle("values");
                    dismiss();
                    // The Handler is bound to the looper of the thread running the click. onRetry
                    // therefore runs 100 ms after dismiss is requested, not inside the click
                    // itself.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((RetryListener) getTargetFragment()).onRetry(requestCode, serviceKind, which, values);
                        }
                    }, 100);
                }
            }
        });
        boolean isEnableCancelButton = getArguments().getBoolean("isEnableCancelButton");
        if (isEnableCancelButton) {
            // A null listener means cancel only closes the dialog, and no retry is reported.
            builder.setNegativeButton(R.string.cancel, null);
        }
        return builder.create();
    }

    public interface RetryListener {
        void onRetry(int requestCode, int serviceKind, int which, Bundle values);
    }
}
