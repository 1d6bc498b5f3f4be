/*
 * Click listener that optionally logs a menu-tap analytics event, then opens the modal activity
 * hosting a given fragment class and closes the side menu drawer. Unlike the request-code
 * listener, it starts the activity without waiting for a result.
 */
package app.base;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.util.AnalyticsTracker;
import app.loyalty.model.tracking.TrackingEvent;
import app.ui.SafeClickListener;

import net.velnebex.passport.android.ModalActivity;

import tw.com.mujipassport.android.app.R;

public class TrackedModalClickListener extends SafeClickListener {

    public final SideMenuFragment fragment;
    public final String trackingLabel;
    public final Class targetClass;

    public TrackedModalClickListener(SideMenuFragment fragment, String trackingLabel, Class modalTargetClass) {
        this.fragment = fragment;
        this.trackingLabel = trackingLabel;
        targetClass = modalTargetClass;
    }

    @Override
    public void onClick(View v) {
        // A null or empty label skips tracking entirely; the modal still opens.
        if (!TextUtils.isEmpty(trackingLabel)) {
            TrackingEvent event = new TrackingEvent();
            event.actionValue = trackingLabel;
            new AnalyticsTracker(fragment.getContext()).trackAction(fragment.getString(R.string.action_menu_tap), event);
        }

        super.onClick(v);
        Intent intent = new Intent(fragment.getActivity(), ModalActivity.class);
        intent.putExtra("fragmentClass", targetClass);
        fragment.startActivity(intent);
        fragment.closeDrawer();
    }
}
