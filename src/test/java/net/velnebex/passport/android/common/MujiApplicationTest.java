package net.velnebex.passport.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MujiApplicationTest {

    private final List<Boolean> states = new ArrayList<>();
    private final MujiApplication.BackgroundStateListener listener = states::add;

    @Test
    public void countsStartedActivitiesAndReportsBackgroundChanges() {
        MujiApplication app = ApplicationProvider.getApplicationContext();
        assertSame(app, MujiApplication.instance);
        MujiApplication.backgroundStateListeners.add(listener);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, app.activeCount);
        assertFalse(MujiApplication.isBackground);

        first.pause().stop();
        second.pause().stop();
        assertEquals(0, app.activeCount);
        assertTrue(MujiApplication.isBackground);
        assertEquals(List.of(false, true), states);
    }
}
