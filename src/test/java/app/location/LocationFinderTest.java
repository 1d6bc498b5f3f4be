package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationFinderTest {

    final AtomicReference<Location> found = new AtomicReference<>();
    final Application app = ApplicationProvider.getApplicationContext();

    void locate() {
        found.set(new Location("none"));
        new LocationFinder(app, new LocationCallback2() {
            public void onLocationResult(Location location) {
                found.set(location);
            }
        }).start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void givesTheDevicePositionOnlyWithAPermission() {
        System.setProperty("stubs.location", "25.0478,121.517");
        try {
            locate();
            assertNull(found.get());

            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            locate();
            assertEquals(121.517, found.get().getLongitude(), 1e-9);
        } finally {
            System.clearProperty("stubs.location");
        }
    }
}
