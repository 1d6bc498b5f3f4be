package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SafeClickListenerTest {

    @Test
    public void aClickBlocksTheViewForTheGuardTime() {
        View button = new View(ApplicationProvider.getApplicationContext());
        button.setOnClickListener(new SafeClickListener());

        button.performClick();
        assertFalse(button.isEnabled());

        ShadowLooper.idleMainLooper(SafeClickListener.GUARD_MILLIS - 1, TimeUnit.MILLISECONDS);
        assertFalse(button.isEnabled());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(button.isEnabled());
    }
}
