/*
 * Asks the user to confirm opening a URL in the browser. On yes, it opens the URL through
 * AppUtils.openUrl and then reports the request code and the stored data bundle to the target
 * fragment, if one was given and it implements OpenBrowserListener. The URL and the request code
 * travel in the fragment arguments. The no button just closes the dialog.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

import app.util.AppUtils;

/**
 * ブラウザでURLを開くかどうかの確認ダイアログ。
 * YES / NOボタンのみ
 */
public class OpenBrowserDialogFragment extends BaseDialogFragment {

    /**
     * Called only when the target fragment implements this interface, and only after
     * AppUtils.openUrl has returned.
     */
    public interface OpenBrowserListener {
        public void onBrowserResult(int requestCode, Bundle data);
    }

    /**
     * @param requestCode リクエストコード
     * @param url 開くURL
     * @param targetFragment コールバックを返したい場合
     * @param reqData コールバックに渡すデータ（保持されず、常にnullが渡される）
     * @return ダイアログ
     */
    public static OpenBrowserDialogFragment newInstance(int requestCode, String url, Fragment targetFragment, Bundle reqData) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("url", url);
        args.putBundle("data", null);

        OpenBrowserDialogFragment frag = new OpenBrowserDialogFragment();
        // Without a target fragment no callback is made, and the dialog only opens the URL.
        if (targetFragment != null) {
            frag.setTargetFragment(targetFragment, requestCode);
        }
        frag.setArguments(args);

        return frag;
    }

    public static OpenBrowserDialogFragment newInstanceForUrl(String url) {
        // Uses request code 1 and no target, so nothing is called back.
        return newInstance(1, url, null, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.open_browser_msg);

        builder.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AppUtils.openUrl(getContext(), getFragmentManager(), getArguments().getString("url"));
                // The callback runs after openUrl, so the listener is told once the URL has
                // already been handed off.
                if (getTargetFragment() != null && getTargetFragment() instanceof OpenBrowserListener) {
                    ((OpenBrowserListener) getTargetFragment()).onBrowserResult(getArguments().getInt("request_code"), getArguments().getBundle("data"));
                }
            }
        });
        // A null listener still dismisses the dialog, as AlertDialog buttons do by default.
        builder.setNegativeButton(R.string.no_string, null);
        return builder.create();
    }
}
