/*
 * Drives the coupon list screen inside ModalActivity against a per-test ApiStubServer that holds
 * one signed-in member and whatever coupons each test adds. setUp starts the server, registers the
 * member and writes its barcodeNo and app_auth_key into the default shared preferences, so open()
 * must run after it. open() builds the activity and polls until the list has more than one row.
 * The tests then check the row layout, section toggles, card images and clicks, the scroll
 * position across a pause, rebinding of reused holders, and the empty state. tearDown closes the
 * activity that open() built before stopping the server.
 */
package app.coupon.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import java.util.function.BooleanSupplier;

import app.coupon.CouponAdapter;
import app.coupon.CouponCardAdapter;
import app.ui.holder.coupon.CouponStoreHeaderHolder;

import net.velnebex.passport.android.ModalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ApiStubServer;
import server.Member;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/** The coupon list as the card's coupon button opens it, on a member's coupons in the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CouponListFragmentTest {

    ApiStubServer server;
    /**
     * Its barcodeNo keys the server's member map and is written as barcodeNo in setUp; its salt is
     * written as app_auth_key.
     */
    Member member = new Member("2000000000009", "salt9", "1234");
    Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.members.put(member.barcodeNo, member);
        // commit writes synchronously, unlike apply, so both keys are in place before any test
        // builds the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).commit();
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy in that order; modal is set only by
        // open(), which every test here calls.
        modal.pause().stop().destroy();
        server.stop();
    }

    /**
     * Polls up to 1000 times, 20 ms apart (about 20 s at most), idling the main looper each round
     * so that posted UI work and loading callbacks can run. It returns quietly on timeout, so the
     * caller's next assertion is what reports a failure.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    ActivityController<ModalActivity> modal;

    /**
     * The fragmentClass extra names the screen ModalActivity hosts. Waiting for more than one
     * child means something beyond the first row has been laid out; the empty case also satisfies
     * this, because its list still gets a second row.
     */
    RecyclerView open() throws InterruptedException {
        modal = Robolectric.buildActivity(ModalActivity.class,
                new Intent().putExtra("fragmentClass", CouponListFragment.class)).setup();
        RecyclerView list = modal.get().findViewById(R.id.coupon_recycler);
        waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so the
     * scroll and an idle of the main looper must come first.
     */
    CouponStoreHeaderHolder section(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (CouponStoreHeaderHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void couponsAreCountedAndGroupedIntoSectionsWithCardsThatOpenTheirPage() throws Exception {
        server.coupons.add(member, "11", "Ten percent off", "0", "One use per member.", server.address() + "/images/gift11.png");
        server.coupons.add(member, "12", "Online shipping", "1", "", "");
        server.coupons.add(member, "13", "Free bag", "2", "", "");
        RecyclerView list = open();

        // Four items for three coupons: the count row at 0, then section rows at 1, 2 and 3, as
        // the section() calls below show.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("3 coupons", text(list.getChildAt(0), R.id.coupon_count_text));
        assertEquals(app.getString(R.string.coupon_store_real_list_label), section(list, 2).toggleButton.getText().toString());
        // Position 3 is the online section. It starts collapsed, and a click on its toggle must
        // show its coupon area.
        CouponStoreHeaderHolder online = section(list, 3);
        assertEquals(app.getString(R.string.coupon_online_store_list_label), online.toggleButton.getText().toString());
        assertEquals(View.GONE, online.couponArea.getVisibility());
        online.toggleButton.performClick();
        assertEquals(View.VISIBLE, online.couponArea.getVisibility());

        CouponStoreHeaderHolder all = section(list, 1);
        assertEquals(app.getString(R.string.coupon_available_label), all.toggleButton.getText().toString());
        // The first card of the available section is coupon 11, the only one with an image URL and
        // a description, which becomes the image's content description.
        View card = all.couponRecycler.getChildAt(0);
        ImageView image = card.findViewById(R.id.coupon_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals("One use per member.", image.getContentDescription());
        assertEquals(View.GONE, card.findViewById(R.id.coupon_image_loading).getVisibility());
        // Expected bitmap width is the screen width minus four large paddings. For example, a 320
        // px display with a 16 px padding_large gives 320 - 64 = 256 px.
        int width = list.getResources().getDisplayMetrics().widthPixels - 4 * app.getResources().getDimensionPixelSize(R.dimen.padding_large);
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        card.findViewById(R.id.coupon_card_base).performClick();
        // Clicking the card base starts an activity whose web_view_url is coupon 11's page with
        // the member's barcode as appvi.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/tw/en/coupons/11?appvi=2000000000009", page.getStringExtra("web_view_url"));

        // The scroll position outlives a pause: the reloaded list is put back 300 ms after it shows.
        list.scrollToPosition(0);
        // Idling 100 ms lets the scroll to the top settle. Scrolling by one row height plus 10 px
        // then leaves row 1 first in the list, with its top 10 px above the list's edge.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        list.scrollBy(0, list.getChildAt(0).getHeight() + 10);
        // The old adapter is kept so that the wait can tell when the resume has installed a new
        // one.
        RecyclerView.Adapter<?> before = list.getAdapter();
        modal.pause().resume();
        waitFor(() -> list.getAdapter() != before);
        // 400 ms is more than the 300 ms delay before the position is put back, so the asserts see
        // the restored scroll.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(-10, list.getChildAt(0).getTop());
    }

    @Test
    public void aSectionOrCardBoundAgainShowsOnlyItsOwnCoupons() throws Exception {
        server.coupons.add(member, "11", "Ten percent off", "0", "", server.address() + "/images/gift11.png");
        server.coupons.add(member, "12", "Online shipping", "1", "", "");
        server.coupons.add(member, "13", "Free bag", "2", "", "");
        RecyclerView list = open();
        CouponAdapter sections = (CouponAdapter) list.getAdapter();
        // One header holder, made from the view type of position 1, is bound to the online section
        // at 3 and then to section 2, as recycling would do. Section 2 must then show its coupon
        // area, even though the online section's area starts collapsed.
        CouponStoreHeaderHolder section = (CouponStoreHeaderHolder) sections.createViewHolder(list, sections.getItemViewType(1));
        sections.bindViewHolder(section, 3);
        sections.bindViewHolder(section, 2);
        assertEquals(View.VISIBLE, section.couponArea.getVisibility());

        // Every coupon after the count row's placeholder: 11 has a page and a picture, 12 neither.
        CouponCardAdapter cards = new CouponCardAdapter(app, sections.groups.get(0), 0);
        CouponCardAdapter.CouponCardViewHolder card = (CouponCardAdapter.CouponCardViewHolder) cards.createViewHolder(list, 0);
        // Binding the same holder to position 1 and then 2 checks that the second bind undoes what
        // the first set: no click listener is left and noCouponLabel shows.
        cards.bindViewHolder(card, 1);
        cards.bindViewHolder(card, 2);
        assertFalse(card.cardBase.hasOnClickListeners());
        assertEquals(View.VISIBLE, card.noCouponLabel.getVisibility());
    }

    @Test
    public void withoutCouponsTheListShowsZeroAndTheNoCouponsRow() throws Exception {
        // With no coupons added, row 0 must read "0 coupons" and row 1 must be the empty-message
        // row.
        RecyclerView list = open();
        assertEquals("0 coupons", text(list.getChildAt(0), R.id.coupon_count_text));
        assertEquals(app.getString(R.string.coupon_empty_message), text(list.getChildAt(1), R.id.coupon_empty_text));
    }
}
