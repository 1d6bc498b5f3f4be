/*
 * Gives a SwipeContentView drag-to-dismiss. Every touch event goes to the view's gesture detector,
 * which moves the view, and the release then decides between closing the screen and springing
 * back.
 */
package app.client.android.core.gesture;

import android.view.MotionEvent;
import android.view.View;

import net.velnebex.passport.android.view.SwipeContentView;

/**
 * Moves a SwipeContentView with the drag (through its gesture detector). On release it slides the
 * view out and closes its screen when it was dragged down more than CLOSE_DP, else it springs back.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    public static final int CLOSE_DP = 200;

    public final SwipeContentView container;

    public SwipeTouchListener(SwipeContentView container) {
        this.container = container;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = container.gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The threshold is converted from dp to pixels for the screen: at density 2.0 it is
            // 400 px, so a release at translationY 450 closes and one at 390 springs back.
            float closeValue = CLOSE_DP * container.getResources().getDisplayMetrics().density;
            if (container.getTranslationY() > closeValue) {
                // Animating to the view's own height moves it fully off its place;
                // CloseOnAnimationEnd closes the screen when that animation ends.
                container.animate().translationY(container.getHeight())
                        .setListener(container.new CloseOnAnimationEnd(null)).start();
            } else {
                // The listener is cleared so that a close listener set by an earlier release can't
                // fire when the spring-back ends.
                container.animate().translationY(0).setListener(null).start();
            }
            // Release and cancel are always consumed, whatever the detector returned, so the
            // view's own click handling does not run after a drag.
            return true;
        }
        return handled;
    }
}
