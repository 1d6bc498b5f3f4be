package c.c.a.a;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import app.loyalty.model.tracking.TrackingEvent;
import app.util.AnalyticsTracker;

import com.adobe.marketing.mobile.MobileCore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class a_2Test {

    @Test
    public void pagesAndActionsReachAdobeWithTheUserId() {
        Application app = ApplicationProvider.getApplicationContext();
        MobileCore.setApplication(app);
        AnalyticsTracker tracker = new AnalyticsTracker(app);
        tracker.setUserId("1234567890123");
        int before = MobileCore.getRecords().size();

        a_2.n(tracker, null, "tw:app:passport");
        TrackingEvent event = new TrackingEvent();
        event.actionValue = "fmenu_mile_coupon";
        new AnalyticsTracker(app).trackAction("menu_tap", event);

        List<String> records = MobileCore.getRecords();
        assertEquals("trackState tw:app:passport {userId=1234567890123}", records.get(before));
        assertEquals("trackAction menu_tap {actionValue=fmenu_mile_coupon, userId=1234567890123}", records.get(before + 1));
    }
}
