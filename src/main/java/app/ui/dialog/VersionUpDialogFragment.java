/*
 * Shows a non-cancelable prompt to update the app, with three buttons. One opens this app's Play
 * Store page, one postpones, and one opens an explanation page after a browser confirmation. The
 * first two report the choice to the host activity when it implements VersionUpListener, and every
 * button closes the dialog afterwards. The dialog is sized to 95% of the screen width.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.url.UrlBuilder;

import net.velnebex.passport.android.common.MujiApplication;

import tw.com.mujipassport.android.app.R;

/**
 * バージョンアップ案内ダイアログ <br>
 * 最新のバージョンに更新して頂くようお知らせします。
 */
public class VersionUpDialogFragment extends BaseDialogFragment {

	@Override
	public String getDialogTag() {
		return "VersionUpDialogFragment";
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = View.inflate(getContext(), R.layout.dialog_version_up, null);

		TextView messageTextView = (TextView) view.findViewById(R.id.message);
		messageTextView.setText(getString(R.string.version_up_dialog_message));

		view.findViewById(R.id.showGooglePlayStoreButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Activity activity = getActivity();

				if (activity != null) {
					// The listener is told before the store intent starts, and the intent is sent
					// even when the activity is not a listener.
					if (activity instanceof VersionUpListener) {
                       ((VersionUpListener) activity).onPlayStoreSelected();
					} // listener
					
					String packageName = activity.getPackageName();
					// The package name fills the placeholder in market_app_version_up, so the URI
					// points at this app's own listing.
					Uri uri = Uri.parse(getString(R.string.market_app_version_up, packageName));
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
                } // activity

				// Runs even when the activity is gone, so the dialog still closes.
				dismiss();
			}
		});

		view.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof VersionUpListener) {
					((VersionUpListener) activity).onLaterSelected();
                } // listener

				dismiss();
			}
		});

        view.findViewById(R.id.aboutVersionUpButton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
				Context context = MujiApplication.appContext;
                String url = UrlBuilder.buildTrackedUrl(
						context.getString(R.string.url_corporate_domain_version_up)
						,context.getString(R.string.web_url_about_version_up)
						, false);
                // Request code 1 with this fragment as target. This class does not implement
                // OpenBrowserListener, so no result comes back here.
                OpenBrowserDialogFragment.newInstance(1, url, VersionUpDialogFragment.this, null).showDialog(getFragmentManager());
				dismiss();
            }
        });

        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(view);

        // getWindow can return null, in which case the width change is skipped.
        if (d.getWindow() != null) {
			// 画面横幅の95%にする
			WindowManager.LayoutParams a = d.getWindow().getAttributes();
			a.width = (int) (this.getResources().getDisplayMetrics().widthPixels * 0.95);
			d.getWindow().setAttributes(a);
		}

        // Only the three buttons close it.
        setCancelable(false);
	    return d;
	}

	/**
	 * バージョンアップ案内ダイアログ - コールバック
	 */
	public interface VersionUpListener {
        /** 後で更新するときのコールバック  */
		public void onLaterSelected();

        /** ストアに飛ぶときのコールバック  */
		public void onPlayStoreSelected();
	}
}
