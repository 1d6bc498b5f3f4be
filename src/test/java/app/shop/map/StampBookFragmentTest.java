/*
 * Robolectric tests of the stamp book against the stub server, for a member with PAGE_SIZE + 1
 * check-ins so the list needs a second page. Each test opens the book in ModalActivity with a new
 * member and waits for the first page. It then drives scrolling and the sort toggles, polling the
 * main looper until the fragment's loaded flags or list sizes change. The assertions take
 * PAGE_SIZE to be 20.
 */
package app.shop.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import java.util.function.BooleanSupplier;

import net.velnebex.passport.android.ModalActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ApiStubServer;
import server.Member;
import server.ShopEndpoints;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/**
 * The stamp book as shop search opens it, for a member with more check-ins than one page holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StampBookFragmentTest {

    static ApiStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 1000 times with a 20 ms sleep and a looper idle between, about 20 s in all. It
     * then asserts, so a timeout fails here rather than at a later, less telling check.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the stamp book of a new member with one page of check-ins in Taipei and one more in Japan. */
    static StampBookFragment open() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // The clock reading makes each call's barcode new, so the two tests never share a member's
        // check-ins.
        String barcodeNo = "2999" + System.nanoTime();
        server.members.put(barcodeNo, new Member(barcodeNo, "salt", "0000"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeNo", barcodeNo)
                .putString("app_auth_key", "salt").commit();
        // The Japan shop is checked in first, and the tests expect it to come back last, at index
        // 20 of the check-in list.
        server.shops.addShop("J1", "Border", "jp", 25, 121, "", "JPN", "Japan");
        server.shops.checkIn(barcodeNo, "J1");
        // PAGE_SIZE Taipei check-ins plus the Japan one make 21, one more than a page holds.
        for (int i = 0; i < ShopEndpoints.PAGE_SIZE; i++) {
            server.shops.addShop("T" + i, "Taipei " + i, "tw", 25, 121, "", "01", "Taipei");
            server.shops.checkIn(barcodeNo, "T" + i);
        }
        Intent intent = new Intent(app, ModalActivity.class).putExtra("fragmentClass", StampBookFragment.class);
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        // The screen sits in R.id.content of the first fragment's child manager, where
        // ModalActivity hosts it.
        final StampBookFragment book = (StampBookFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.content);
        await(() -> book.checkInLoaded);
        return book;
    }

    @Test
    public void countsPagesAndFilesTheCheckInsByRegion() throws Exception {
        final StampBookFragment book = open();
        // The count covers all 21 check-ins, while only the first 20 rows are loaded.
        assertEquals("21 stamps", book.stampCountView.getText().toString());
        assertEquals(20, book.checkInRecycler.getAdapter().getItemCount());

        // Scrolling to the last loaded row is what asks for the next page.
        book.checkInRecycler.scrollToPosition(19);
        await(() -> book.checkInRecycler.getAdapter().getItemCount() == 21);
        assertEquals("Border", book.checkInItems.get(20).shopName);

        book.rootView.findViewById(R.id.sort_prefectures_un_selected).performClick();
        await(() -> book.prefectureLoaded);
        // Three rows for the two regions, Japan first and Taipei last.
        assertEquals(3, book.prefectureRecycler.getAdapter().getItemCount());
        assertEquals("Japan", book.prefectureItems.get(0).countryPrefName);
        assertEquals("Taipei", book.prefectureItems.get(2).countryPrefName);
    }

    @Test
    public void afterTheRegionsTheNextPageOfCheckInsLoadsOnce() throws Exception {
        final StampBookFragment book = open();
        // Loading the regions before switching back to the check-in sort is the order under test.
        book.rootView.findViewById(R.id.sort_prefectures_un_selected).performClick();
        await(() -> book.prefectureLoaded);
        book.rootView.findViewById(R.id.sort_check_in_un_selected).performClick();
        book.checkInRecycler.scrollToPosition(19);
        await(() -> book.checkInItems.size() >= 21);
        // The pause and idle give any second request for the same page time to land, so a
        // duplicate load would show as more than 21 items.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, book.checkInItems.size());
    }
}
