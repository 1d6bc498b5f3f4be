/*
 * Offers the ways to restore an account. Mail pushes RestoreMailFragment; the Apple and Google
 * buttons start their login activities for a result; and a true "restoreLine" argument starts
 * LineLoginActivity as soon as the activity is created. The settings_restore_id layout is reused
 * with its ID/PIN widgets hidden. Restore results come back through onActivityResult, which
 * finishes the host activity with RESULT_RESTORED for request codes 2, 5 and 6.
 */
package app.coupon.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.util.AnalyticsTracker;
import app.base.BaseFragment;
import app.ui.dialog.ConfirmDialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.MainActivity;

import c.c.a.a.PageTracker;

import tw.com.mujipassport.android.app.R;

public class RestoreOptionsFragment extends BaseFragment
	implements ConfirmDialogFragment.ConfirmListener {
	public View rootView = null;
	public MaterialButton restoreIdPinButton;

	/**
	 * Read from the arguments in onCreate and cleared at first use in onActivityCreated, so the
	 * LINE screen opens at most once per fragment instance.
	 */
	public boolean restoreLine;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden while this screen is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		rootView = getActivity()
			.getLayoutInflater()
			.inflate(R.layout.settings_restore_id, null);
		TextView idTitle = rootView.findViewById(R.id.restore_id_pin_title);
		TextView idDescription = rootView.findViewById(R.id.restore_id_pin_description);
		TextInputLayout idInputLayout = rootView.findViewById(R.id.restore_id_text_input_layout);
		TextInputLayout pinInputLayout = rootView.findViewById(R.id.restore_pin_text_input_layout);
		restoreIdPinButton = rootView.findViewById(R.id.restore_id_pin_button);

		// Hides the ID/PIN part of the shared layout; only the restore buttons stay.
		idTitle.setVisibility(View.GONE);
		idDescription.setVisibility(View.GONE);
		idInputLayout.setVisibility(View.GONE);
		pinInputLayout.setVisibility(View.GONE);
		restoreIdPinButton.setVisibility(View.GONE);

		AppCompatButton restoreMujiPassportButton = rootView.findViewById(R.id.restore_muji_web_button);
		restoreMujiPassportButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					pushFragment(new RestoreMailFragment());
				}
			}
		);

		AppCompatButton restoreAppleButton = rootView.findViewById(R.id.apple_restore_button);
		restoreAppleButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), AppleLoginActivity.class);
					// Apple and Google send the same extra key with value 2. Request codes 6 and 5
					// tell their results apart in onActivityResult.
					intent.putExtra("googleProcessingType", 2);
					startActivityForResult(intent, 6);
				}
			}
		);

		AppCompatButton restoreGoogleButton = rootView.findViewById(R.id.google_restore_button);
		restoreGoogleButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getContext(), GoogleLoginActivity.class);
					intent.putExtra("googleProcessingType", 2);
					startActivityForResult(intent, 5);
				}
			}
		);

		// The back button lives in the host activity's layout, so it is looked up through
		// getActivity rather than rootView.
		getActivity().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (restoreLine == true) {
			restoreLine = false;

			// Show progress view ahead of launch LINE restore screen
			if(getActivity() != null) {
				getActivity().findViewById(R.id.mainProgressView).setVisibility(View.VISIBLE);
			}

			Intent lineRestoreIntent = new Intent(getActivity(), LineLoginActivity.class);
			lineRestoreIntent.putExtra("loginType", LineLoginActivity.LoginType.RESTORE);
			// Request code 4 sends the return to the progress-hiding branch of onActivityResult.
			startActivityForResult(lineRestoreIntent, 4);
		}
	}

	@Override
	public void onResume() {
		AnalyticsTracker analyticsTracker = new AnalyticsTracker(getContext());
		PageTracker.trackPage(analyticsTracker, getActivity(), getString(R.string.page_name_restore_ID, getString(R.string.adobe_country_code)));
		super.onResume();
	}

	@Override
	public void onScreenShown() {
		initToolbar();
		setToolbarTitle(getString(R.string.restore_account_title), getString(R.string.accessibility_restore_account_title));
		showToolbar();
	}

	@Override
	public void onConfirmed(int requestCode, int result) {
		// Any confirmation reported to this fragment ends the host activity with RESULT_RESTORED.
		getActivity().setResult(MainActivity.RESULT_RESTORED, new Intent());
		getActivity().finish();
	}

	@Override
	public void onActivityResult(int requestCode, int result, Intent data) {
		if (requestCode == 4) {
			// The LINE screen has returned: the progress shown ahead of it goes.
			getActivity().findViewById(R.id.mainProgressView).setVisibility(View.GONE);
		}
		// Only codes 2, 5 and 6 with RESULT_RESTORED finish the activity. Any other result code
		// leaves the user on this screen, and code 4 gets only the progress reset above.
		if (requestCode == 2 || requestCode == 5 || requestCode == 6) {
			if (result == MainActivity.RESULT_RESTORED) {
				getActivity().setResult(MainActivity.RESULT_RESTORED, new Intent());
				getActivity().finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments or without the key, restoreLine keeps its default of false.
		if(getArguments() != null) {
			if(getArguments().containsKey("restoreLine")) {
				restoreLine = getArguments().getBoolean("restoreLine");
			}
		}
	}

}
