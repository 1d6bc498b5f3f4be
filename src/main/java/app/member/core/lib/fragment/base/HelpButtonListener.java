/*
 * Forwards a header help tap to the held fragment's onHelpButtonClick.
 */
package app.member.core.lib.fragment.base;

import android.view.View;

import app.base.BaseFragment;

/**
 * The header's help button: hands the tap to the screen that shows it.
 */
public class HelpButtonListener implements View.OnClickListener {
    public final BaseFragment fragment;

    public HelpButtonListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onHelpButtonClick();
    }
}
