package app.prepaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.api.MyShopServerTest;
import app.api.params.ApiParamsBuilder;
import app.mobile.client.core.api.client.ApiClient;
import app.mobile.client.core.model.prepaid.ChargeResponse;
import app.url.UrlBuilder;

import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import tw.com.mujipassport.android.app.R;

/**
 * The prepaid charge's requests against the stub API server: the card and balance, the status the
 * charge screen polls through ApiClient.setCallback, and the charge result after a cashier's charge.
 */
public class PrepaidChargeApiTest extends MyShopServerTest {

    @Before
    public void setUpAppContext() {
        // UrlBuilder reads its settings through the application context when first loaded.
        MujiApplication.appContext = context;
    }

    JSONObject post(ApiClient client, int pathResId) throws InterruptedException {
        return (JSONObject) call(cb -> client.request(UrlBuilder.buildLocalizedUrl(context.getString(R.string.url_corporate_domain),
                context.getString(pathResId)), cb, ApiParamsBuilder.create(context), false));
    }

    @Test
    public void statusCompletesWithTheResultOnlyAfterTheCashiersCharge() throws Exception {
        server.prepaid.issueCard(member, "1234567890123456", 1500);
        ApiClient client = new ApiClient(context);
        assertEquals("1234567890123456", post(client, R.string.api_get_prepaid_card_no).getString("prepaidID"));
        assertEquals(1500, post(client, R.string.api_get_prepaid_balance).getInt("prepaidBalance"));

        ChargeResponse waiting = new ChargeResponse((JSONObject) call(client::setCallback));
        assertFalse("complete".equals(waiting.status));
        assertEquals("", waiting.chargeAmount);

        assertFalse(server.prepaid.charge("0000", 3000));
        server.prepaid.charge("1234567890123456", 3000);
        ChargeResponse done = new ChargeResponse((JSONObject) call(client::setCallback));
        assertEquals("complete", done.status);
        assertNull(done.error);
        assertEquals("3000", done.chargeAmount);
        assertEquals("4500", done.currentBalance);
        assertEquals(14, done.chargeDateTime.length());

        post(client, R.string.api_set_prepaid_charge_done);
        assertEquals(true, server.prepaid.cards.get(member.barcodeNo).done);
    }
}
