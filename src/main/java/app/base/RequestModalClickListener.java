/*
 * Click listener that opens the modal activity hosting a given fragment class and waits for a
 * result under a fixed request code.
 */
package app.base;

import android.content.Intent;
import android.view.View;

import app.ui.SafeClickListener;

import net.velnebex.passport.android.ModalActivity;

/**
 * Modalを開く（requestCode付き）
 */
public class RequestModalClickListener extends SafeClickListener {
    public final SideMenuFragment fragment;
    public final Class targetClass;
    public final int requestCode;

    public RequestModalClickListener(SideMenuFragment fragment, Class modalTargetClass, int requestCode) {
        this.fragment = fragment;
        targetClass = modalTargetClass;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = new Intent(fragment.getActivity(), ModalActivity.class);
        intent.putExtra("fragmentClass", targetClass);
        // Starting through the fragment rather than its activity delivers the result back to this
        // fragment; the drawer then closes after a short delay.
        fragment.startActivityForResult(intent, requestCode);
        fragment.closeDrawer();
    }
}
