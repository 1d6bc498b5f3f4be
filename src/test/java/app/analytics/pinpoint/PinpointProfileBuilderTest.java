/*
 * A Robolectric test that builds a PinpointManager with static credentials, gives
 * PinpointProfileBuilder an Account parsed from JSON, and checks the endpoint profile it returns.
 * It pins how the gender code, the birthday and the two boolean switches are rendered, which
 * linked services are listed, and that the built profile also becomes the targeting client's
 * current endpoint.
 */
package app.analytics.pinpoint;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.loyalty.model.Account;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.regions.Regions;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Pinpoint endpoint profile: gender and birthday as named attributes, the push switches as
 * "on"/"off", the linked services.
 */
@RunWith(RobolectricTestRunner.class)
public class PinpointProfileBuilderTest {

    @Test
    public void profileCarriesGenderBirthdayPushSwitchesAndLinkedServices() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        PinpointManager manager = new PinpointManager(new PinpointConfiguration(context, "app", Regions.US_EAST_1,
                new StaticCredentialsProvider(new BasicAWSCredentials("key", "secret"))));
        // Expected renderings: gender "2" becomes "Female", and birthday "19900515" gives month
        // "05" (characters 5–6). With both tel and appleId present, RestoreSetting is expected as
        // NetStore then Apple, in that order.
        Account account = new Account(new JSONObject().put("gender", "2").put("birthday", "19900515")
                .put("tel", "0912345678").put("appleId", "apple-1"));

        // Read against the assertions, the two booleans map in order to RemindPush (true gives
        // "on") and CampaignPush (false gives "off").
        EndpointProfile profile = new PinpointProfileBuilder().buildEndpointProfile(context, manager, account,
                Collections.emptyList(), true, false);

        assertEquals(Arrays.asList("Female"), profile.getUser().getUserAttributes().get("ProfileGender"));
        assertEquals(Arrays.asList("05"), profile.getUser().getUserAttributes().get("ProfileBirthMonth"));
        assertEquals(Arrays.asList("on"), profile.getAttribute("RemindPush"));
        assertEquals(Arrays.asList("off"), profile.getAttribute("CampaignPush"));
        assertEquals(Arrays.asList("NetStore", "Apple"), profile.getAttribute("RestoreSetting"));
        // The builder must install the profile on the manager, not only return it.
        assertEquals(profile, manager.getTargetingClient().currentEndpoint());
    }
}
