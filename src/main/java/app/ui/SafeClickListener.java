/*
 * Guards Android clicks against double taps: the tapped view is disabled at once, and a Handler on
 * the main looper turns it back on after GUARD_MILLIS.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A click listener that guards against double taps: a click disables the tapped view for
 * GUARD_MILLIS, so a second tap in that time does nothing. Subclasses call super.onClick(v) first.
 */
public class SafeClickListener implements View.OnClickListener {

    public static final long GUARD_MILLIS = 500L;

    @Override
    public void onClick(final View v) {
        v.setEnabled(false);
        // The view always ends up enabled after the wait, even if something else disabled it in
        // the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, GUARD_MILLIS);
    }
}
