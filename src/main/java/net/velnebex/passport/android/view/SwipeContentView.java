/*
 * Lets the content view follow a vertical drag and decides when to take a touch stream away from
 * its children. onInterceptTouchEvent locks each gesture to vertical or horizontal once it moves
 * more than 20 pixels. It intercepts a downward vertical move only when the scrollable view nested
 * under R.id.content is at its top, and intercepted events then go to the SwipeTouchListener set
 * in the constructor. The gesture detector's listener moves the view by the summed scroll
 * distance. CloseOnAnimationEnd finishes the hosting activity with a fade-out when the animation
 * it listens to ends.
 */
package net.velnebex.passport.android.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.client.android.core.gesture.SwipeTouchListener;

import tw.com.mujipassport.android.app.R;

public class SwipeContentView extends FrameLayout {
    /**
     * getContext() is usable in a field initialiser because the super constructor has already run.
     * The listener reads the close distance once, at this point.
     */
    public final GestureDetector gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener(this));
    /**
     * Y of the previous event seen by onInterceptTouchEvent, used to tell whether the current move
     * goes downward.
     */
    public float lastY;
    /**
     * Position at the last ACTION_DOWN. Move distances are measured from here, not from the
     * previous event.
     */
    public float downX;
    public float downY;

    public SwipeContentView.ScrollDirection direction;
    /**
     * Direction fixed for the current gesture. It is null until movement passes the tolerance, and
     * is reset on each ACTION_DOWN.
     */
    public SwipeContentView.ScrollDirection lockedDirection;


    public SwipeContentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);


        // In the layout editor no touch listener is attached.
        if (isInEditMode()) {
            return;
        }

        setOnTouchListener(new SwipeTouchListener(this));
    }

    /**
     * Checks direct children only, in index order, and returns the first match. Deeper descendants
     * are not searched.
     */
    public final View findScrollableChild(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            boolean isScrollable = false
                    || childView instanceof RecyclerView
                    || childView instanceof ListView
                    || childView instanceof ScrollView
                    || childView instanceof NestedScrollView
                    || childView instanceof WebView;

            if (isScrollable) {
                return childView;
            }
        }
        return null;
    }

    /**
     * 200 density-independent pixels converted to pixels, for example 600 at density 3.0.
     */
    private float getCloseValue() {
        return 200 * getResources().getDisplayMetrics().density;
    }

    public class CloseOnAnimationEnd implements Animator.AnimatorListener {

        public CloseOnAnimationEnd(SwipeGestureListener listener) {}

        @Override
        public void onAnimationStart(Animator animator) {}

        @Override
        public void onAnimationEnd(Animator animator) {
            // Requires the view's context to be an Activity. Passing 0 as the enter animation
            // means only the closing screen fades out.
            Activity activity = (Activity) SwipeContentView.this.getContext();
            activity.finish();
            activity.overridePendingTransition(0, android.R.anim.fade_out);
        }

        @Override
        public void onAnimationCancel(Animator animator) {}

        @Override
        public void onAnimationRepeat(Animator animator) {}

    }

    public enum ScrollDirection {
        None,
        Horizontal,
        Vertical
    }

    private static class SwipeGestureListener implements GestureDetector.OnGestureListener {
        private final SwipeContentView container;
        private float closeValue;
        private float translateY;

        public SwipeGestureListener(SwipeContentView self) {
            container = self;
            closeValue = self.getCloseValue();
        }

        private SwipeContentView getContainer() {
            return container;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float vx, float vy) {
            SwipeContentView container = getContainer();
            if (container == null) {
                return false;
            }

            // Accumulates scroll deltas into one running offset. Nothing here resets it between
            // gestures. The delta is the previous position minus the current one, so a downward
            // drag gives a negative delta and moves the content down.
            translateY -= vy;
            container.setTranslationY(translateY);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept a downward vertical drag while the inner scrollable view is already at its top
        boolean handled = false;
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                downY = ev.getY();
                downX = ev.getX();
                lockedDirection = null;

                break;
            case MotionEvent.ACTION_MOVE:
                // dy and dx are the absolute distances from the down position on each axis.
                float dy = ev.getY() > downY ? ev.getY() - downY : ev.getY() < downY ? downY - ev.getY() : 0;
                float dx = ev.getX() > downX ? ev.getX() - downX : ev.getX() < downX ? downX - ev.getX() : 0;
                float distanceTolerance = 20f;

                // Vertical is tested first, so a move that passes 20 raw pixels on both axes in
                // the same event locks to vertical. Example: dx 25, dy 21 locks vertical, while dx
                // 25, dy 10 locks horizontal.
                if(lockedDirection == null){
                    if (Math.abs(dy) > distanceTolerance) {
                        lockedDirection = ScrollDirection.Vertical;
                    } else if (Math.abs(dx) > distanceTolerance) {
                        lockedDirection = ScrollDirection.Horizontal;
                    }
                }

                if(lockedDirection == ScrollDirection.Vertical){
                    // The scrollable view is searched at a fixed depth: the first child of
                    // R.id.content, that child's first child, and, if needed, one level further
                    // through the first child again. The casts require these views to be
                    // ViewGroups.
                    ViewGroup myParent = findViewById(R.id.content);
                    ViewGroup frame = (ViewGroup) myParent.getChildAt(0);

                    View scrollableView = null;
                    if (frame != null && frame.getChildCount() > 0) {
                        ViewGroup childrenFrame = (ViewGroup) frame.getChildAt(0);

                        if (childrenFrame.getChildCount() > 0) {
                            scrollableView = findScrollableChild(childrenFrame);

                            // if no scrollable view at first, try its first child (like a NestedScrollView in childrenFrame)
                            if (scrollableView == null && childrenFrame.getChildAt(0) instanceof ViewGroup) {
                                scrollableView = findScrollableChild((ViewGroup) childrenFrame.getChildAt(0));
                            }
                        }
                    }

                    // Intercepts only when the scrollable view cannot scroll up any further and
                    // the finger moved down since the previous event. Example: at the top, with
                    // lastY 300 and the current Y 310, the event is intercepted. When no
                    // scrollable view is found, a vertical drag is never intercepted.
                    if(scrollableView != null){
                        boolean canScrollVs = scrollableView.canScrollVertically(-1);
                        handled = !canScrollVs && ev.getY() > lastY;
                    }

                }
                break;
        }

        // Updated for every action, intercepted or not, so the downward check always compares with
        // the event just before.
        lastY = ev.getY();

        return handled;
    }

}
