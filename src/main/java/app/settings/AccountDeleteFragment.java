/*
 * Runs the account deletion screen. On creation it fetches the member, and every outcome of that
 * fetch decides whether the net store section appears: it appears only when the member has a
 * telephone number. The delete button's enabled state follows the agreement box. Pressing the
 * button logs a tap and opens a confirm dialog, and confirming logs again and starts
 * AccountDeleteActivity with request code 902. That activity's result either finishes the host
 * activity with RESULT_DELETED or picks an error dialog or message from the failing stage named in
 * the "apiError" extra and the result code.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import app.util.AnalyticsTracker;
import app.api.AccountApi;
import app.api.ApiCallback;
import app.base.BaseFragment;
import app.loyalty.model.Account;
import app.loyalty.model.tracking.TrackingEvent;
import app.ui.dialog.ConfirmDialogFragment;
import b.y.w;

import net.velnebex.passport.android.AccountDeleteActivity;
import net.velnebex.passport.android.ModalActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * アカウントの削除導線
 * ＜注＞ 削除 API の呼び分けを実装しているのは AccountDeleteActivity になります。
 */
public class AccountDeleteFragment extends BaseFragment implements ConfirmDialogFragment.ConfirmListener
{
	// ConfirmDialogFragment 代入用
	public static int REQUEST_DELETE = 900;
	// アカウント削除を抜けたことを設定画面に通知する
	public static int RESULT_DELETED = 903;

	/**
	 * View references bound in onCreateView; the listeners in onViewCreated and
	 * refreshNetStoreInfo depend on them being set by then.
	 */
	public TextView netStoreMailText;
	public ConstraintLayout spaceLayout;
	public ConstraintLayout netStoreAreaLayout;
	public CheckBox agreeCheckBox;
	public MaterialButton deleteButton;

	// ユーザー情報格納
	public Account memberInfo;
	/**
	 * Created in onCreateView; onConfirmed checks its cached member before starting deletion, and
	 * refreshNetStoreInfo reads the telephone from it.
	 */
	public AccountApi session;

	// 「アカウントの削除」を選択
	@Override
	public void onConfirmed(int requestCode, int buttonPressed)
	{
		// REQUEST_DELETE is the code handed to the confirm dialog, so this branch is that
		// dialog's delete button.
		if (requestCode == REQUEST_DELETE) {
			// アカウントの削除 - アカウントの削除
			{
				// The confirm tap is logged before the member check, so it is recorded even when
				// the error message is shown instead.
				TrackingEvent event = new TrackingEvent();
				event.actionValue = this.getString(R.string.action_value_hmenu_setting_delete_03);
				new AnalyticsTracker(getContext()).trackAction(this.getString(R.string.action_menu_tap), event);
			}
			// 会員照会で取得できた状態なので情報があるはず
			if (session.getCachedMember() != null) {
				// アカウント削除指示のために Activity を切り替える
				Intent intent = new Intent(this.getContext(), AccountDeleteActivity.class);
				// 902 must match the request code tested in onActivityResult, which is where the
				// deletion outcome comes back.
				this.startActivityForResult(intent, 902);
				// Zero for both animation ids turns off the transition, so the delete activity
				// appears without an animation.
				this.getActivity().overridePendingTransition(0, 0);
			} else {
				// 会員情報が取得できていない
				showErrorMessage(getString(R.string.api_error_message_failed));
			}
		}
	}

	/**
	 * ActionBarのタイトルを設定
	 */
	@Override
	public void onScreenShown() {
		// Runs each time the screen is shown, so the title is set again after returning from
		// another screen.
		initToolbar();
		setToolbarTitle(this.getString(R.string.account_delete_title));
		showToolbar();
	}

	/**
	 * 操作に対するレスポンス
	 *
	 * @param requestCode 操作を識別するためのコード
	 * @param resultCode 結果コード
	 * @param data ペイロード
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// アカウント削除画面からの戻り
		if (requestCode == 902) {
			// A result code of 0 is taken as a finished deletion; any other code is a failure, and
			// that branch expects the returned intent to carry an "apiError" string naming the
			// failed stage.
			if (resultCode == 0) {
				// アカウント削除が完了したと通知する
				this.getActivity().setResult(RESULT_DELETED);
				// アカウントの削除実処理済みのため、ここでレスポンスを返して
				this.getActivity().finish();
			}
			// アカウント削除が途中で止った
			else {
				// どこコケたかに応じて出力する
				if (data.getStringExtra("apiError").equals("deleteMemberCheck1")) {
					// For deleteMemberCheck1, codes 20008, 20097 and 20000 each show a
					// system-error dialog with their own message, 20098 shows only an error
					// message, and any other code gets the communication-error dialog with the
					// time-out text. Example: 20097 skips the first test and matches the second.
					if (resultCode == 20008) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberCheck1_20008));
					} else if (resultCode == 20097) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberCheck1_20097));
					} else if (resultCode == 20000) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberCheck1_20000));
					} else if (resultCode == 20098) {
						showErrorMessage(getString(R.string.account_delete_error_deleteMemberCheck1_20098));
					} else {
						showErrorDialog(getString(R.string.account_delete_communication_error), getString(R.string.account_delete_error_deleteMemberCheck1_time_out));
					}
				} else if (data.getStringExtra("apiError").equals("deleteMemberCheck2")) {
					// deleteMemberCheck2 has its own code set and no plain-message case, so every
					// code here ends in a dialog.
					if (resultCode == 20107) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberCheck2_20107));
					} else if (resultCode == 20108) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberCheck2_20108));
					} else if (resultCode == 20008) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberCheck2_20008));
					} else if (resultCode == 20000) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberCheck2_20000));
					} else {
						showErrorDialog(getString(R.string.account_delete_communication_error), getString(R.string.account_delete_error_deleteMemberCheck2_time_out));
					}
				} else if (data.getStringExtra("apiError").equals("deleteMemberAP")) {
					// deleteMemberAP singles out only 20008 and 20000; anything else falls to the
					// time-out dialog.
					if (resultCode == 20008) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberAP_20008));
					} else if (resultCode == 20000) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMemberAP_20000));
					} else {
						showErrorDialog(getString(R.string.account_delete_communication_error), getString(R.string.account_delete_error_deleteMemberAP_time_out));
					}
				} else if (data.getStringExtra("apiError").equals("deleteMember")) {
					// deleteMember uses the same codes as deleteMemberCheck1, including the plain
					// message for 20098, but with its own strings.
					if (resultCode == 20008) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMember_20008));
					} else if (resultCode == 20097) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMember_20097));
					} else if (resultCode == 20000) {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_deleteMember_20000));
					} else if (resultCode == 20098) {
						showErrorMessage(getString(R.string.account_delete_error_deleteMember_20098));
					} else {
						showErrorDialog(getString(R.string.account_delete_communication_error), getString(R.string.account_delete_error_deleteMember_time_out));
					}
				} else if (data.getStringExtra("apiError").equals("other")) {
					// Only these five stage names are handled; an apiError value outside them
					// leaves the screen showing no message.
					if (resultCode == 999) {
						showErrorDialog(getString(R.string.account_delete_communication_error), getString(R.string.account_delete_error_other_system_error));
					} else {
						showErrorDialog(getString(R.string.account_delete_system_error), getString(R.string.account_delete_error_other_time_out));
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_account_delete, container, false);
		netStoreMailText = view.findViewById(R.id.account_delete_net_store_mail);
		spaceLayout = view.findViewById(R.id.account_delete_space);
		netStoreAreaLayout = view.findViewById(R.id.account_delete_description_net_store_area);
		agreeCheckBox = view.findViewById(R.id.account_delete_checkBox);
		deleteButton = view.findViewById(R.id.account_delete_button);

		// Spinner の表示中
		if (this.getActivity() != null && this.getActivity() instanceof ModalActivity) {
			((ModalActivity) this.getActivity()).setProgressVisible(true);
		}

		// 最新の会員情報へ更新する
		this.session = new AccountApi(this.getContext());
		// The load is started before the view is returned, so its callbacks may run later. Each
		// outcome hides the spinner and calls refreshNetStoreInfo, which first checks that the
		// fragment is still added.
		this.session.load(new ApiCallback() {
			@Override
			public void onError(int errorCode) {
				w.W();
				// On error the cached member is used; it may be null, and refreshNetStoreInfo
				// treats null as having no telephone.
				memberInfo = session.getCachedMember();
				// Spinner の表示中終了
				if (getActivity() != null && getActivity() instanceof ModalActivity) {
					((ModalActivity) getActivity()).setProgressVisible(false);
				}
				refreshNetStoreInfo(AccountDeleteFragment.this);
			}

			@Override
			public void onSuccess(JSONObject response) {
				w.W();
				// A successful response replaces memberInfo with an Account parsed from the JSON.
				memberInfo = new Account(response);
				if (getActivity() != null && getActivity() instanceof ModalActivity) {
					((ModalActivity) getActivity()).setProgressVisible(false);
				}
				refreshNetStoreInfo(AccountDeleteFragment.this);
			}

			@Override
			public void onFailure(String errorMessage) {
				w.W();
				// Failure falls back to the cached member, the same way onError does.
				memberInfo = session.getCachedMember();
				if (getActivity() != null && getActivity() instanceof ModalActivity) {
					((ModalActivity) getActivity()).setProgressVisible(false);
				}
				refreshNetStoreInfo(AccountDeleteFragment.this);
			}
		}, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// チェックボックスの制御
		agreeCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 選択解除でボタンも不可になる
				deleteButton.setEnabled(agreeCheckBox.isChecked());
			}
		});

		// 「アカウントの削除」ボタン押下
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// アカウントの削除 - 本当に削除するかのダイアログ表示
				{
					// This tap is logged with the _02 action, and then a confirm dialog tagged
					// REQUEST_DELETE opens. The dialog's delete button comes back through
					// onConfirmed, which logs _03.
					TrackingEvent event = new TrackingEvent();
					event.actionValue = AccountDeleteFragment.this.getString(R.string.action_value_hmenu_setting_delete_02);
					new AnalyticsTracker(getContext()).trackAction(AccountDeleteFragment.this.getString(R.string.action_menu_tap), event);
				}
				// 本当に削除するかダイアログによる再確認
				ConfirmDialogFragment.newInstance(
						AccountDeleteFragment.this,
						REQUEST_DELETE,
						AccountDeleteFragment.this.getString(R.string.account_delete_dialog_ok),
						AccountDeleteFragment.this.getString(R.string.account_delete_dialog_title),
						AccountDeleteFragment.this.getString(R.string.account_delete_dialog_message),
						true)
						.showDialog(AccountDeleteFragment.this.getFragmentManager());
			}
		});

		// The back button is part of the host activity's layout, not this fragment's view, so it
		// is found through getActivity() and forwards to onBackPressed.
		this.getActivity().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * 会員の電話番号の有無によってネットストアの表示を制御する
	 */
	public static void refreshNetStoreInfo(AccountDeleteFragment fragment){
		// A screen left before the member fetch returned shows nothing.
		if (!fragment.isAdded()) {
			return;
		}
		// A null member or one without a telephone hides both the spacer and the net store area.
		if (fragment.memberInfo == null || !fragment.memberInfo.hasTel()) {
			fragment.spaceLayout.setVisibility(View.GONE);
			fragment.netStoreAreaLayout.setVisibility(View.GONE);
		} else {
			fragment.spaceLayout.setVisibility(View.VISIBLE);
			fragment.netStoreAreaLayout.setVisibility(View.VISIBLE);
			// The shown text is the tel_mask string with the cached member's tel appended
			// directly, with no separator added.
			String mail = fragment.getString(R.string.account_delete_description_net_store_tel_mask) + fragment.session.getCachedMember().tel;
			fragment.netStoreMailText.setText(mail);
		}
	}
}
