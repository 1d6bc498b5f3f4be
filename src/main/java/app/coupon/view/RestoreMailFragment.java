/*
 * Lets a user restore an account with a mail address and a password. onCreateView inflates the
 * layout and stores the views, and onViewCreated then attaches the listeners to them, so it must
 * run second. A shared text watcher keeps the restore button enabled only while both fields hold
 * text. A tap sends both values through AccountApi.restore. A complete reply replaces the stored
 * barcode and key, clears cached preferences and app data, and registers for push; a final
 * dialog's confirmation then ends the activity with RESULT_RESTORED. Failures and errors re-enable
 * the button and show an error dialog.
 */
package app.coupon.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebStorage;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AnalyticsTracker;
import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.auth.AuthMethod;
import app.base.BaseFragment;
import app.base.PushRegistrationCallback;
import app.data.AppDataCleaner;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.OpenBrowserDialogFragment;
import app.url.UrlBuilder;

import b.y.w;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import c.c.a.a.PageTracker;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class RestoreMailFragment extends BaseFragment
	implements ConfirmDialogFragment.ConfirmListener {
	/**
	 * Set in onCreateView; every later findViewById in this fragment searches it, so none of them
	 * may run before the view is created.
	 */
	public View rootView = null;

	public MaterialButton restoreButton;
	public CustomEditText mailInput;
	public CustomEditText passwordInput;

	public TextView forgetPasswordLabel;

	/**
	 * Replaced on every restore tap, so the reset call in the success path acts on the client made
	 * by the latest tap.
	 */
	public AccountApi apiClient;

	/**
	 * One instance is attached to both fields, so an edit in either one recomputes the button
	 * state.
	 */
	public TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Not use.
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Not use.
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Runs after every edit, including deletions. Clearing either field therefore disables
			// the button again.
			updateRestoreButtonState();
		}
	};

	public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// Accepts the IME Done action, or an Enter key-down, but only when Shift is not held.
			// With a null event, Done alone qualifies. Shift+Enter returns false, so the field
			// handles that key itself. A match only hides the keyboard and consumes the event; it
			// never starts a restore.
			if ((actionId == EditorInfo.IME_ACTION_DONE ||
				(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) &&
				(event == null || event.isShiftPressed() == false)) {
				hideKeyboard();
				return true;
			}

			return false;
		}
	};

	public View.OnClickListener restoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			hideKeyboard();
			// Disabled before the request is made, so a second tap cannot start another
			// authentication. A failed restore turns it back on.
			restoreButton.setEnabled(false);

			setProgressVisible(true);
			// These look up the same ids that onCreateView stored in mailInput and passwordInput,
			// so they return those same views.
			final CustomEditText mail = rootView.findViewById(R.id.settingsRestoreMailInput);
			final CustomEditText password = rootView.findViewById(R.id.settingsRestorePasswordInput);

			// A fresh client for each tap; the restore call returns its outcome through exactly
			// one of the three callbacks below.
			apiClient = new AccountApi(getActivity());
			apiClient.restore(
				AuthMethod.MAIL,
				mail.getText().toString(),
				password.getText().toString(),
				new ApiCallback() {
					@Override
					public void onSuccess(final JSONObject result) {
						w.W();
						// A reply without the barcode or the key restores nothing, so it is a failure.
						if (!result.has("barcodeNo") || !result.has("app_auth_salt")) {
							onFailure(null);
							return;
						}
						try {
							// Runs before the new barcode and key are written below, and before
							// web storage is wiped.
							logout();

							// clear web storage when restore success
							WebStorage.getInstance().deleteAllData();

							// Any exception skips the rest of this block, including the tracker
							// update. The cleanup and push registration after the catch still run.
							String barcodeNo = result.getString("barcodeNo");
							// commit writes synchronously, so the value can be read back at the
							// tracker update a few lines down.
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("barcodeNo", barcodeNo).commit();
							String appAuthSalt = result.getString("app_auth_salt");
							// The reply's app_auth_salt value is stored under the preference key
							// app_auth_key.
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("app_auth_key", appAuthSalt).commit();

							// In SharedPreferences, putString with a null value removes the key.
							PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit().putString("last_date_auto_login", null).commit();

							// update the tracker's barcode number
							AnalyticsTracker analyticsTracker = new AnalyticsTracker(getContext());
							// Reads back the barcode committed above. A missing or empty value
							// becomes "", so setUserId never receives null.
							String lastBarcodeNo = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barcodeNo", "");
							if (lastBarcodeNo == null || lastBarcodeNo.equals("")) {
								lastBarcodeNo = "";
							}
							analyticsTracker.setUserId(lastBarcodeNo);
						} catch (Exception e) {
							w.W();
							e.getLocalizedMessage();
						}

						// Runs whether or not the block above finished: closes the client, removes cached
						// check-in and list keys, then clears app data.
						apiClient.reset();
						PreferenceManager.getDefaultSharedPreferences(RestoreMailFragment.this.getActivity()).edit().remove("checkinShops").commit();
						PreferenceManager.getDefaultSharedPreferences(RestoreMailFragment.this.getActivity()).edit().remove("satageCode").commit();
						PreferenceManager.getDefaultSharedPreferences(RestoreMailFragment.this.getActivity()).edit().remove("satageUp").commit();
						PreferenceManager.getDefaultSharedPreferences(RestoreMailFragment.this.getActivity()).edit().remove("last_date_get_general_list").commit();
						AppDataCleaner.clear(RestoreMailFragment.this.getActivity());


						// Passed to the push registration callback. It hides the progress view and
						// shows a dialog with request code 1 that names this fragment as listener.
						// Because the dialog cannot be cancelled, the only way out is confirming
						// it, which reaches onConfirmed.
						AccountApi.AuthFinishListener authFinishHandler = new AccountApi.AuthFinishListener() {
							@Override
							public void onFinish() {
								setProgressVisible(false);
								final ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(RestoreMailFragment.this, 1, getString(R.string.restore_success));
								confirmDialogFragment.setCancelable(false);
								confirmDialogFragment.showDialog(getFragmentManager());
							}
						};
						// The flag is committed before registerUser is called.
						PreferenceManager.getDefaultSharedPreferences(RestoreMailFragment.this.getActivity()).edit().putBoolean("userGCM", true).commit();
						new AccountApi(RestoreMailFragment.this.getActivity()).registerUser(true, new PushRegistrationCallback(RestoreMailFragment.this, authFinishHandler));
					}

					@Override
					public void onFailure(String reason) {
						// Also reached from onSuccess with a null reason when the reply is
						// incomplete. The button comes back only if both fields still hold text.
						w.W();
						setProgressVisible(false);
						updateRestoreButtonState();
						RestoreMailFragment.this.showErrorDialog(getString(R.string.restore_error), getString(R.string.restore_failed_description));
					}

					@Override
					public void onError(int code) {
						w.W();
						setProgressVisible(false);
						updateRestoreButtonState();

						String title = getString(R.string.restore_failed_phone_error);
						String message;
						ConfirmDialogFragment confirmDialogFragment = null;

						// Codes 201, 202 and 203 get a title plus the mail error text, and 205
						// gets the relation message alone. Any other code, for example 204 or 500,
						// gets the generic restore error.
						if (code == 201
							|| code == 202
							|| code == 203) {
							message = getString(R.string.restore_failed_mail_error_description);
							confirmDialogFragment = ConfirmDialogFragment.newInstance(title, message);
						} else if (code == 205) {
							message = getString(R.string.restore_relation_mail_error);
							confirmDialogFragment = ConfirmDialogFragment.newInstance(message);
						} else {
							confirmDialogFragment = ConfirmDialogFragment.newInstance(getString(R.string.restore_error), getString(R.string.restore_failed_description));
						}
						// The dialogs built here have no listener argument, so dismissing them
						// does not end the activity.
						confirmDialogFragment.showDialog(getFragmentManager());
					}

				}
			);
		}
	};

	public View.OnClickListener forgetPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Builds the password-reset address from two string resources and offers it through a
			// dialog instead of opening it directly.
			String url = UrlBuilder.buildTrackedUrl(MujiApplication.appContext.getString(R.string.url_corporate_domain_non_dev), MujiApplication.appContext.getString(R.string.web_url_forget_password), true);
			OpenBrowserDialogFragment browserDialogFragment = OpenBrowserDialogFragment.newInstanceForUrl(url);
			browserDialogFragment.showDialog(getFragmentManager());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = getActivity().getLayoutInflater().inflate(R.layout.settings_restore_mail, null);
		TextInputLayout inputLayout = rootView.findViewById(R.id.phone_email_text_input_layout);
		inputLayout.setHint(getString(R.string.phone_number_edit_hint));

		mailInput = rootView.findViewById(R.id.settingsRestoreMailInput);
		passwordInput = rootView.findViewById(R.id.settingsRestorePasswordInput);
		restoreButton = rootView.findViewById(R.id.restoreButton);
		forgetPasswordLabel = rootView.findViewById(R.id.forgetPassword);
		// OR-ing in the underline flag keeps the label's existing paint flags.
		forgetPasswordLabel.setPaintFlags(forgetPasswordLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mailInput.addTextChangedListener(inputWatcher);
		mailInput.setOnEditorActionListener(editorActionListener);

		passwordInput.addTextChangedListener(inputWatcher);
		passwordInput.setOnEditorActionListener(editorActionListener);

		restoreButton.setOnClickListener(restoreClickListener);
		forgetPasswordLabel.setOnClickListener(forgetPasswordClickListener);
	}

	private void updateRestoreButtonState() {
		final CustomEditText mail = rootView.findViewById(R.id.settingsRestoreMailInput);
		final CustomEditText password = rootView.findViewById(R.id.settingsRestorePasswordInput);

		// Each field only needs a length above zero, so a single space counts. For example, "a"
		// with an empty password leaves the button disabled.
		restoreButton.setEnabled(mail.getText().length() > 0 && password.getText().length() > 0);
	}

	private void hideKeyboard() {
		// Giving focus to this description view takes it away from the edit texts before the soft
		// keyboard is hidden.
		View focusDummy = rootView.findViewById(R.id.restore_net_store_detail_description);
		focusDummy.setFocusable(true);
		focusDummy.setFocusableInTouchMode(true);
		focusDummy.requestFocus();

		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// With HIDE_NOT_ALWAYS, a keyboard the user opened explicitly stays visible.
		inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onResume() {
		AnalyticsTracker analyticsTracker = new AnalyticsTracker(getContext());
		// Tracked on every resume, with the page name formatted using the country code string.
		PageTracker.trackPage(analyticsTracker, getActivity(), getString(R.string.page_name_restore_mail, getString(R.string.adobe_country_code)));
		super.onResume();
	}

	private void setProgressVisible(boolean visible) {
		// Skipped once the fragment is detached, so late API callbacks cannot fail on a missing
		// activity.
		if (getActivity() != null) {
			View progressView = getActivity().findViewById(R.id.mainProgressView);
			progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onScreenShown() {
		initToolbar();
		setToolbarTitle(getString(R.string.restore_net_store_title), getString(R.string.accessibility_restore_net_store_title), getResources().getDimension(R.dimen.textsize_actionbar_title_small));
		showToolbar();
	}

	@Override
	public void onConfirmed(int requestCode, int result) {
		// Ignores both arguments. In this fragment only the success dialog names it as listener,
		// so confirming that dialog ends the activity with RESULT_RESTORED.
		getActivity().setResult(MainActivity.RESULT_RESTORED, new Intent());
		getActivity().finish();
	}

}
