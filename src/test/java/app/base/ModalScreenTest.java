/*
 * Robolectric tests of ModalActivity hosting BaseFragment screens named by the "fragmentClass"
 * extra. The first test pushes a second screen, pops it with the header back button, and expects a
 * back press on the last screen to finish the activity; it checks that each shown screen rebuilds
 * the header title. The second recreates the activity, checks that one fragment survives, then
 * drives a downward drag on the content's parent and expects the activity to finish.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;

import net.velnebex.passport.android.ModalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.mujipassport.android.app.R;

@RunWith(RobolectricTestRunner.class)
public class ModalScreenTest {

    /** A screen as the app's own ones build it: title and close button in the hook. */
    public static class Screen extends BaseFragment {
        /**
         * A bare FrameLayout, because only the activity's header is checked.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(getContext());
        }

        @Override
        public void onScreenShown() {
            initToolbar();
            // The title is read from the arguments, while the test sets it only as an intent
            // extra, so ModalActivity must pass the intent's extras to the first screen.
            setToolbarTitle(getArguments().getString("title"), "a11y");
            showToolbar();
            showCloseButton();
        }
    }

    @Test
    public void headerIsRebuiltWhenAScreenShowsAndBackPopsThenFinishes() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ModalActivity.class)
                .putExtra("fragmentClass", Screen.class).putExtra("title", "First");
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.actionbar_main_title);
        assertEquals("First", title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_close_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBack).getVisibility());

        // The activity's first fragment is a container, and the screen is its child at
        // R.id.content.
        BaseFragment first = (BaseFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.content);
        Bundle args = new Bundle();
        args.putString("title", "Second");
        first.pushFragment(Screen.class, args);
        // The push is committed asynchronously. Idling the main looper lets the transaction and
        // the new screen's onScreenShown run before the title is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", title.getText().toString());

        // Popping reshows the first screen, whose onScreenShown puts "First" back.
        activity.findViewById(R.id.buttonBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First", title.getText().toString());
        assertFalse(activity.isFinishing());

        // With one screen left, back finishes the activity instead of popping.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTurnedModalKeepsOneScreenAndADownwardSwipeClosesIt() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ModalActivity.class)
                .putExtra("fragmentClass", Screen.class).putExtra("title", "First");
        // recreate() simulates a configuration change. The restored fragment must not be joined by
        // a newly added second one.
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        // Down 300 px (more than 200 dp), then release.
        View swipe = (View) activity.findViewById(R.id.content).getParent();
        long time = SystemClock.uptimeMillis();
        // Each row is an action and a y position: y goes 100 → 250 → 400 while x stays 50.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] step : steps) {
            // Arguments are evaluated left to right, so the first time is the value before the
            // step and the second is 20 ms later; each event comes 20 ms after the previous one.
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, step[0], 50, step[1], 0));
        }
        // Advancing the fake clock one second lets any delayed close posted after the release run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
