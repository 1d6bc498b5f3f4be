/*
 * Click handler for a linked account button that either opens the login page or asks whether to
 * unlink, depending on the button type. The dialog's result returns to the parent fragment through
 * its ConfirmDialogListener methods.
 */
package app.coupon.view;

import android.os.Bundle;
import android.view.View;

import app.ui.dialog.TwoButtonDialogFragment;
import app.util.constant.RequestCode;

import tw.com.mujipassport.android.app.R;

public class LinkButtonClickListener implements View.OnClickListener {
    public final LinkInformationFragment parentFragment;
    public final int buttonType;

    public LinkButtonClickListener(LinkInformationFragment parentFragment, int buttonType){
        super();
        this.parentFragment = parentFragment;
        this.buttonType = buttonType;
    }

    @Override
    public void onClick(View v) {
        // 種別1はログイン画面へ、それ以外は連携解除の確認ダイアログを表示
        if (buttonType == 1){
            Bundle bundle = new Bundle();
            bundle.putInt("login_type", 6);
            parentFragment.navigateTo(new WebPageFragment(), bundle, parentFragment,
                    RequestCode.LOGIN.getCode());
        }
        else
        {
            String title = parentFragment.getString(R.string.link_information_unlink_title);
            String positive = parentFragment.getString(R.string.link_information_unlink_positive);
            String negative = parentFragment.getString(R.string.link_information_unlink_negative);
            String message = parentFragment.getString(R.string.link_information_unlink_dialog);
            // The dialog's category is the unlink code, and onPositiveClicked in the parent uses
            // it to choose the Google or Apple unlink request.
            TwoButtonDialogFragment.newInstance(parentFragment, getUnlinkDialogCode(buttonType),
                    positive, negative, title, message, new Bundle())
                    .showDialog(parentFragment.getFragmentManager());
        }
    }

    /**
     * Maps type 7 to the Google unlink code and 8 to the Apple one, and any other type to 0, which
     * the parent acts on only if it equals one of those codes.
     */
    private int getUnlinkDialogCode(int type){
        if (type == 7){
            return RequestCode.UNLINK_DIALOG_GOOGLE.getCode();
        }
        else if (type == 8){
            return RequestCode.UNLINK_DIALOG_APPLE.getCode();
        }
        else {
            return 0;
        }
    }
}
