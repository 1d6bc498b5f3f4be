/*
 * Builds a single-button alert dialog that shows the API failure message when the fragment creates
 * its dialog.
 */
package app.shop.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.ui.dialog.BaseDialogFragment;

import tw.com.mujipassport.android.app.R;

/**
 * Api error dialog fragment
 */
public class ApiErrorDialogFragment extends BaseDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.api_error_message_failed));
        // The listener does nothing, but AlertDialog dismisses itself after a button click, so
        // this button only closes the dialog.
        builder.setPositiveButton(getString(R.string.positive_button_string),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }
}
