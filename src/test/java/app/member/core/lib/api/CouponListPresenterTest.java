package app.member.core.lib.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.loyalty.model.Gift;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiStubServer;
import server.TestServer;
import server.Member;

/**
 * The member's coupons come from the stub server and stay for every presenter; a call that is not
 * signed for a member gets the error code.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponListPresenterTest {

    ApiStubServer server;
    final List<Object> outcomes = new ArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loadsTheMembersCouponsAndRejectsAnUnsignedCall() throws Exception {
        server = TestServer.start();
        Member member = new Member("2000000000009", "salt9", "1234");
        server.members.put(member.barcodeNo, member);
        server.coupons.add(member, "11", "Ten percent off", "0", "One use per member.", "");
        server.coupons.add(member, "12", "Free bag", "2", "One use per member.", "");
        server.coupons.add(new Member("2000000000010", "salt10", "1234"), "13", "Someone else's", "0", "One use per member.", "");
        Context context = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("barcodeNo", member.barcodeNo).putString("app_auth_key", member.salt).commit();

        CouponListPresenter presenter = new CouponListPresenter(context);
        presenter.callback = new CouponListPresenter.Callback() {
            @Override public void onSuccess(List<Gift> items) { outcomes.add(items); }
            @Override public void onError(int code) { outcomes.add(code); }
            @Override public void onFailure(String message) { outcomes.add(message); }
        };
        presenter.load(false);
        await();
        List<?> gifts = (List<?>) outcomes.get(0);
        assertEquals(2, gifts.size());
        assertEquals("Free bag", ((Gift) gifts.get(1)).giftName);
        assertEquals("2", new CouponListPresenter(context).getItems().get(1).usePlace);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_auth_key", "wrong").commit();
        outcomes.clear();
        presenter.load(false);
        await();
        assertEquals(201, outcomes.get(0));
    }

    void await() throws InterruptedException {
        for (int i = 0; i < 1000 && outcomes.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
