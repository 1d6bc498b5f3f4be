/*
 * Builds a two-button alert dialog and forwards each press to a listener read from the fragment's
 * arguments. The listener is Parcelable so that it can live in the arguments Bundle, which the
 * system restores when it recreates the fragment.
 */
package net.velnebex.passport.android.view.fragment.shopSearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import app.ui.dialog.BaseDialogFragment;

import tw.com.mujipassport.android.app.R;

/**
 * Offers to follow the shop just checked in at. The buttons go to the OnClickListener passed in
 * the argument "key_dialog_click".
 */
public class CheckInShopFollowDialogFragment extends BaseDialogFragment {

    /**
     * The empty public constructor lets the framework re-create the fragment, so state must come
     * only through arguments.
     */
    public CheckInShopFollowDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Precondition: "key_dialog_click" must be set before the dialog is shown. It is read each
        // time the dialog is built, and a press would then call into a null listener.
        final OnClickListener listener = getArguments().getParcelable("key_dialog_click");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.check_in_follow_dialog_message));
        builder.setPositiveButton(getString(R.string.check_in_follow_dialog_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveClick();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeClick();
            }
        });
        return builder.create();
    }

    public interface OnClickListener extends Parcelable {
        void onPositiveClick();

        void onNegativeClick();
    }
}
