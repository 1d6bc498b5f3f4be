/*
 * Builds a two-button AlertDialog from its fragment arguments and reports the tapped button to the
 * target fragment. newInstance stores every text, the request code and the caller's values bundle
 * in the arguments. onCreateDialog reads them back each time the dialog is created, and each
 * button hands the request code, the button id and values to ConfirmDialogListener.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

/**
 * 確認ダイアログ
 */
public class TwoButtonDialogFragment extends BaseDialogFragment {

	/**
	 * Every argument is stored in the fragment arguments, so a recreated dialog shows the same
	 * texts. values is passed back to the listener on either button.
	 */
	public static TwoButtonDialogFragment newInstance(Fragment targetFragment, int requestCode, String positiveButtonTitle, String negativeButtonTitle, String title, String message, Bundle values) {
	    Bundle args = new Bundle();
	    args.putInt("requestCode", requestCode);
		args.putString("positiveButtonTitle", positiveButtonTitle);
		args.putString("negativeButtonTitle", negativeButtonTitle);
		args.putString("title", title);
		args.putString("message", message);
		args.putBundle("values", values);

	    TwoButtonDialogFragment frag = new TwoButtonDialogFragment();
		frag.setArguments(args);

		// requestCode is also stored in the arguments, and that copy is what the listener
		// receives.
		frag.setTargetFragment(targetFragment, requestCode);

	    return frag;
	}

	
	/**
	 * 確認ダイアログ - コールバック
	 */
	public interface ConfirmDialogListener {
		/**
		 * which is the id the AlertDialog passes for the tapped button,
		 * DialogInterface.BUTTON_POSITIVE here and BUTTON_NEGATIVE below; values is whatever
		 * bundle newInstance got, and it may be null.
		 */
		public void onPositiveClicked(int requestCode, int which, Bundle values);
		public void onNegativeClicked(int requestCode, int which, Bundle values);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // getArguments is read without a null check, so the dialog must be made through
	    // newInstance.
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // The title is optional; without one the dialog shows only the message.
	    if (getArguments().getString("title") != null) {
	    	builder.setTitle(getArguments().getString("title"));
		}

	    builder.setMessage(getArguments().getString("message"));

	    // Read once for each creation and captured by both button handlers.
	    final Bundle values = getArguments().getBundle("values");
	    final String positiveTitle = getArguments().getString("positiveButtonTitle");
	    // A null positive title falls back to R.string.ok.
	    builder.setPositiveButton(positiveTitle == null ? getString(R.string.ok) : positiveTitle, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {				
	    		// Clicks reach the target only when it implements ConfirmDialogListener. Otherwise
	    		// the button just closes the dialog.
	    		if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmDialogListener) {
	        		int requestCode = getArguments().getInt("requestCode");
					((ConfirmDialogListener)getTargetFragment()).onPositiveClicked(requestCode, id, values);
	    		} 
	        }
	    });

	    // Unlike the positive button, the negative title has no fallback and is used as given.
	    builder.setNegativeButton(getArguments().getString("negativeButtonTitle"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmDialogListener) {
					int requestCode = getArguments().getInt("requestCode");
					((ConfirmDialogListener)getTargetFragment()).onNegativeClicked(requestCode, id, values);
				} 
			}
		});

        // Back and outside taps are ignored, so the dialog closes only through a button.
        setCancelable(false);

	    // AlertDialog closes itself after either button's handler has run.
	    return builder.create();
	}

}
