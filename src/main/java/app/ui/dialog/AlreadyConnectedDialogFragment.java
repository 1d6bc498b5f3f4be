/*
 * Shows a non-cancelable alert with the settings_connect_already message, a help button and a
 * cancel button. Each tap is passed on, with the request code, to the target fragment when that
 * fragment implements AlreadyConnectedListener. Cancelling the dialog finishes the hosting
 * activity.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

/**
 * 他で連携済みの場合に表示するダイアログ
 */
public class AlreadyConnectedDialogFragment extends BaseDialogFragment {

	/**
	 * The request code goes into the arguments as well as onto the target, so the button handlers
	 * can read it back through getArguments.
	 */
	public static AlreadyConnectedDialogFragment newInstance(Fragment targetFragment, int requestCode) {
	    Bundle args = new Bundle();
	    args.putInt("requestCode", requestCode);

	    AlreadyConnectedDialogFragment frag = new AlreadyConnectedDialogFragment();
		frag.setArguments(args);

		frag.setTargetFragment(targetFragment, requestCode);
		
	    return frag;
	}

	/**
	 * 連携済みダイアログ - コールバック
	 */
	public interface AlreadyConnectedListener {
		public void onHelpClicked(int requestCode);
		public void onNeutralClicked(int requestCode);
	}
	
	@Override
    public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Ends the whole hosting activity, not just the dialog, so getActivity() must be non-null
		// when this runs.
		getActivity().finish();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.settings_connect_already);

	    builder.setPositiveButton(R.string.settings_connect_already_show_help, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {				
	    		// If the target is missing or does not implement the listener, the tap only closes
	    		// the dialog through AlertDialog's default button dismissal.
	    		if (getTargetFragment() != null && getTargetFragment() instanceof AlreadyConnectedListener) {
	    			int requestCode = getArguments().getInt("requestCode");
	    			((AlreadyConnectedListener)getTargetFragment()).onHelpClicked(requestCode);
	    		} 
	        }
	    });
	    
	    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
	    		if (getTargetFragment() != null && getTargetFragment() instanceof AlreadyConnectedListener) {
	    			int requestCode = getArguments().getInt("requestCode");
	    			((AlreadyConnectedListener)getTargetFragment()).onNeutralClicked(requestCode);
    				// Runs only when a listener was notified; otherwise the button's default
    				// dismissal still closes the dialog.
    				dismiss();
	    		} 
			}
		});

        // Both the AlertDialog and the fragment are made non-cancelable, so back presses and
        // outside touches do not close it and do not reach onCancel.
        builder.setCancelable(false);
        setCancelable(false);

	    return builder.create();
	}

}
