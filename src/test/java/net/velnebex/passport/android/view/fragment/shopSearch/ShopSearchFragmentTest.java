/*
 * Drives the shop search screen end to end under Robolectric against a stub HTTP server. The
 * server is started once for the class and seeded with four shops, and a system property fixes the
 * device location. Each test signs in a fresh member and opens the screen through the main
 * activity's drawer button and the modal activity it starts. It then waits, across real network
 * threads and the idled main looper, until the lists fill or the empty state shows. The tests
 * cover listing, check-in and follow flows, failure dialogs and toasts, the permission and
 * play-services paths, row recycling and the shop map.
 */
package net.velnebex.passport.android.view.fragment.shopSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.shop.map.StampBookFragment;
import f.a.a.a.e0.checkin.CheckInShopAdapter;
import f.a.a.a.e0.checkin.FollowShopAdapter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.fragment.membershipcard.MembershipCardFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiStubServer;
import server.Member;
import server.ShopEndpoints;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/**
 * Shop search from the main screen's drawer, as a member standing in Xinyi, Taipei (the
 * device location) with shops around: Station about 111 m north, Border (abroad) about 300 m east,
 * Far about 2 km north.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchFragmentTest {

    /**
     * The device position. Shops are placed as offsets from it so their distances are predictable:
     * 0.001 degree of latitude is about 111 m, and 0.003 degree of longitude at latitude 25 is
     * about 0.003 × 111 320 × cos 25° ≈ 303 m.
     */
    static final double LAT = 25.0330, LNG = 121.5654;
    /**
     * Shared by every test in the class, so per-member state is kept apart by a new barcode number
     * per test rather than by resetting the server.
     */
    static ApiStubServer server;
    Application app;
    String barcodeNo;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
        server.shops.addShop("T1", "Station", "tw", LAT + 0.001, LNG, "Zhongzheng 1", "01", "Taipei");
        server.shops.addShop("J1", "Border", "jp", LAT, LNG + 0.003, "Border 2", "JPN", "Japan");
        // Far sits 0.018 degree north, about 2.0 km away, which the map list later shows as
        // "2.0km".
        server.shops.addShop("T2", "Far", "tw", LAT + 0.018, LNG, "Far 3", "01", "Taipei");
        // Taichung is far from the device and only appears once the map camera is moved near it
        // and the area is searched again.
        server.shops.addShop("T3", "Taichung", "tw", 24.1477, 120.6736, "Taichung 4", "05", "Taichung");
        // Read by the location stub, so it must be set before any screen asks for a fix;
        // stopServer clears it so it does not outlast the class.
        System.setProperty("stubs.location", LAT + "," + LNG);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("stubs.location");
    }

    @Before
    public void signIn() {
        app = ApplicationProvider.getApplicationContext();
        // nanoTime makes the number unique per test, so follows and check-ins an earlier test left
        // on the shared server never show up for this member.
        barcodeNo = "2999" + System.nanoTime();
        server.members.put(barcodeNo, new Member(barcodeNo, "salt", "0000"));
        // commit writes synchronously, so the signed-in member is in preferences before the
        // activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barcodeNo", barcodeNo)
                .putString("app_auth_key", "salt").putBoolean("isAgree", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Polls up to 1000 times. Each pass sleeps 20 ms of real time so network threads can progress,
     * then advances the main looper 100 ms of virtual time so posted callbacks and delays run.
     * After roughly 20 s of real time the final assertTrue fails the test instead of letting it
     * hang.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens shop search from the main screen's drawer and waits for its lists. */
    ShopSearchFragment open() throws Exception {
        final ShopSearchFragment search = openScreen();
        // Either branch ends the wait: three near rows plus at least one check-in row when a
        // location is known, or the no-shop view with the spinner hidden when it is not, as in the
        // permission-denied tests.
        await(() -> search.checkInShopRecycler.getChildCount() > 0 && search.nearRecycler.getChildCount() > 2
                || search.noShopView.getVisibility() == View.VISIBLE && search.getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE);
        return search;
    }

    ActivityController<MainActivity> main;
    ActivityController<ModalActivity> modal;

    ShopSearchFragment openScreen() throws Exception {
        // The controllers are kept in fields so tests can drive lifecycles later, such as pausing
        // and resuming the card screen or the modal.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.shop_search_button).performClick();
        // The drawer button starts the modal for a result; its intent is replayed into a real
        // ModalActivity because Robolectric only records started activities.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        modal = Robolectric.buildActivity(ModalActivity.class, intent).setup();
        return (ShopSearchFragment) shown(modal.get());
    }

    static Fragment shown(androidx.fragment.app.FragmentActivity activity) {
        // Idling first commits pending fragment transactions; without it the lookup could return
        // the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first fragment's child container R.id.content, which holds both the search
        // screen and the screens it navigates to.
        return activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** A finger's tap on the middle of the view, handed in where the screen takes touches. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are window-relative because the events go to the root view; the up event is
        // stamped 50 ms after the down.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsCheckInNearFollowedAndRecommendedShopsAroundTheDevice() throws Exception {
        // The member follows Far and Border and has checked in at Border before the screen opens.
        server.myShop.follows(barcodeNo).addAll(java.util.List.of("T2", "J1"));
        server.shops.checkIn(barcodeNo, "J1");
        final ShopSearchFragment search = open();
        // The following and recommend lists load on their own, so they get a separate wait.
        await(() -> search.followingShopRecycler.getChildCount() == 2 && search.recommendRecycler.getChildCount() == 1);
        assertEquals(1, search.checkInShopRecycler.getChildCount());
        assertEquals("Station", text(search.checkInShopRecycler.getChildAt(0), R.id.shop_name));
        RecyclerView near = search.nearRecycler;
        // The near list is ordered by distance: Station (111 m), Border (about 300 m), Far (about
        // 2 km).
        assertEquals(3, near.getChildCount());
        assertEquals("Border", text(near.getChildAt(1), R.id.shop_name));
        // Border is abroad, so its follow toggle is hidden but keeps its space (INVISIBLE, not
        // GONE).
        assertEquals(View.INVISIBLE, near.getChildAt(1).findViewById(R.id.follow_button).getVisibility());
        // Far's toggle starts checked because T2 is among the member's follows.
        assertTrue(((ToggleButton) near.getChildAt(2).findViewById(R.id.follow_button)).isChecked());
        assertEquals("Border", text(search.recommendRecycler.getChildAt(0), R.id.shop_name));
        assertTrue(((ToggleButton) search.recommendRecycler.getChildAt(0).findViewById(R.id.follow_button)).isChecked());
        assertEquals(LAT, search.googleMap.getCameraPosition().target.latitude, 1e-9);
        for (TextView link : new TextView[]{search.aboutCheckInView, search.stampBookView, search.neighborhoodButton,
                search.prefecturesButton, search.followingShopButton}) {
            assertTrue(link.isShown() && link.getText().length() > 0);
        }

        search.aboutCheckInView.performClick();
        // The check-in help link opens a stub-server web page, and the fragment records the
        // opening in webViewOpened.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("web_view_url").startsWith("http://127.0.0.1:18080/help/check_in/"));
        assertTrue(search.webViewOpened);

        search.stampBookView.performClick();
        // The stamp book replaces the search screen in the same container; its count of 1 comes
        // from the J1 check-in made before opening.
        final StampBookFragment book = (StampBookFragment) shown(search.getActivity());
        await(() -> book.checkInLoaded);
        assertEquals("1 stamps", book.stampCountView.getText().toString());
    }

    /** Checks in at the first shop of the list and waits for the offer to follow it. */
    ShopSearchFragment checkIn() throws Exception {
        final ShopSearchFragment search = open();
        // Row 0 of the check-in list is Station, the only shop listed there for a new member.
        final View button = search.checkInShopRecycler.getChildAt(0).findViewById(R.id.check_in);
        button.performClick();
        // The button disables once the check-in succeeds; the server count confirms exactly one
        // was recorded before the follow offer dialog is awaited.
        await(() -> !button.isEnabled());
        assertEquals(1, server.shops.checkIns(barcodeNo).size());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return search;
    }

    @Test
    public void aCheckInStampsTheShopAndOffersToFollowIt() throws Exception {
        final ShopSearchFragment search = checkIn();
        assertEquals("Station", PreferenceManager.getDefaultSharedPreferences(app).getString("lastCheckInStoreName", ""));
        // Accepting the offer follows T1; then the following list gets its row and the check-in
        // row stays disabled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.myShop.follows(barcodeNo).contains("T1"));
        await(() -> search.followingShopRecycler.getChildCount() == 1 && search.checkInShopRecycler.getChildCount() == 1);
        assertTrue(!search.checkInShopRecycler.getChildAt(0).findViewById(R.id.check_in).isEnabled());
        assertEquals(View.GONE, search.getActivity().findViewById(R.id.mainProgressView).getVisibility());

        // Back on the card, the account carries the check-in's miles.
        main.pause().resume();
        // The card is the nav host's primary fragment; for a new member its total equals
        // CHECK_IN_MILE exactly once the single check-in is credited.
        MembershipCardFragment card = (MembershipCardFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        await(() -> card.account != null && card.account.totalMile == ShopEndpoints.CHECK_IN_MILE);
    }

    @Test
    public void aFailedFollowAfterACheckInIsReported() throws Exception {
        final ShopSearchFragment search = checkIn();
        final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Without the member on the server the follow request fails, and an error dialog replaces
        // the offer.
        server.members.remove(barcodeNo);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        assertEquals(app.getString(R.string.api_error_message_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure the modal accepts back presses again.
        assertTrue(((ModalActivity) search.getActivity()).backPressEnabled);
    }

    @Test
    public void withoutPlayServicesTheMapIsDisabledAndTheUserTold() throws Exception {
        // Read when the screen checks for play services, and cleared in finally so the other tests
        // get the map. openScreen is used so no list loading is awaited.
        System.setProperty("stubs.play_services_status", "1");
        try {
            ShopSearchFragment search = openScreen();
            assertEquals(View.VISIBLE, search.getView().findViewById(R.id.disabled_map).getVisibility());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertNull(search.getChildFragmentManager().findFragmentByTag("MapFragment"));
        } finally {
            System.clearProperty("stubs.play_services_status");
        }
    }

    @Test
    public void aSecondCheckInTheSameDayIsRefused() throws Exception {
        // The server already holds a check-in at Station for today, so the tap is refused with a
        // toast and the count stays at 1.
        server.shops.checkIn(barcodeNo, "T1");
        ShopSearchFragment search = open();
        search.checkInShopRecycler.getChildAt(0).findViewById(R.id.check_in).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.api_error_message_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.shops.checkIns(barcodeNo).size());
    }

    @Test
    public void theNearListFollowsAndUnfollowsAndUndoesAFailedTap() throws Exception {
        ShopSearchFragment search = open();
        // Row 2 is Far, which a new member does not follow yet.
        final ToggleButton far = search.nearRecycler.getChildAt(2).findViewById(R.id.follow_button);
        far.performClick();
        await(() -> server.myShop.follows(barcodeNo).contains("T2"));
        // A successful follow also sets the modal's result code.
        await(() -> shadowOf(search.getActivity()).getResultCode() == 210);
        far.performClick();
        await(() -> !server.myShop.follows(barcodeNo).contains("T2"));

        // With the member gone the third tap fails: the toggle shows checked at once and is turned
        // back when the failed reply arrives.
        server.members.remove(barcodeNo);
        far.performClick();
        assertTrue(far.isChecked());
        await(() -> !far.isChecked());
    }

    @Test
    public void withoutLocationPermissionTheListsStayEmptyAndTheFailureIsShown() throws Exception {
        // Denied before opening, so open returns through its empty-state branch.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShopSearchFragment search = open();
        assertEquals(View.VISIBLE, search.noShopView.getVisibility());
        // Replays the permission reply with both permissions denied; the screen then shows a
        // dialog titled get_location_failed and the near list's own empty view.
        search.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.get_location_failed), shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, search.nearNoShopView.getVisibility());
    }

    @Test
    public void aGrantLocatesAgainOnEachResumeAndAPauseWhileConnectingStopsTheClient() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final ShopSearchFragment search = open();
        // The grant comes after the screen opened without permission; the permission reply then
        // starts locating and loading.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        search.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> search.checkInShopRecycler.getVisibility() == View.VISIBLE);
        // Each resume locates again and connects the API client.
        modal.pause().resume();
        await(() -> search.checkInShopRecycler.getVisibility() == View.VISIBLE && search.apiClient != null && search.apiClient.isConnected());

        // Pausing right after a resume catches the client while it connects; after idling it must
        // be dropped or disconnected.
        modal.pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.apiClient == null || !search.apiClient.isConnected());
    }

    @Test
    public void aRowBoundAgainShowsOnlyItsOwnShop() throws Exception {
        // Following Far gives the near list one checked toggle that could leak into a recycled
        // row.
        server.myShop.follows(barcodeNo).add("T2");
        ShopSearchFragment search = open();
        FollowShopAdapter near = (FollowShopAdapter) search.nearRecycler.getAdapter();
        near.shops.get(0).url = "";
        // One fresh holder is bound in turn, so the final bind must undo the checked toggle and
        // hidden state left by the two before it.
        FollowShopAdapter.FollowShopViewHolder row = near.onCreateViewHolder(search.nearRecycler, 0);
        // Far (followed), Border (abroad), then Station (no page, not followed).
        for (int position : new int[]{2, 1, 0}) {
            near.onBindViewHolder(row, position);
        }
        assertEquals(View.VISIBLE, row.followToggle.getVisibility());
        assertFalse(row.followToggle.isChecked());
        assertFalse(row.container.hasOnClickListeners());

        CheckInShopAdapter checkIns = (CheckInShopAdapter) search.checkInShopRecycler.getAdapter();
        CheckInShopAdapter.CheckInViewHolder shop = checkIns.onCreateViewHolder(search.checkInShopRecycler, 0);
        // Bound once with a URL, then again after it is cleared; the second bind must remove the
        // click listener the first set.
        checkIns.onBindViewHolder(shop, 0);
        checkIns.shops.get(0).url = "";
        checkIns.onBindViewHolder(shop, 0);
        assertFalse(shop.container.hasOnClickListeners());
    }

    @Test
    public void theMapListsShopsByDistanceAndOpensTheirRouteAndPage() throws Exception {
        ShopSearchFragment search = open();
        // tap goes through the root view's touch dispatch rather than performClick.
        tap(search.getView().findViewById(R.id.map_area));
        final app.shop.map.ShopSearchMapFragment map = (app.shop.map.ShopSearchMapFragment) shown(search.getActivity());
        // Only the three shops around the device are listed; Taichung is outside the area.
        await(() -> map.shopRecycler.getChildCount() == 3);
        for (int id : new int[]{R.id.search_around_button, R.id.near_shop_label, R.id.button_store_route, R.id.button_shop_info}) {
            assertTrue(text(map.getView(), id).length() > 0);
        }
        RecyclerView list = map.shopRecycler;
        assertEquals("Station", text(list.getChildAt(0), R.id.shop_name));
        // 0.001 degree of latitude ≈ 111 m is shown in metres; Far's 0.018 degree ≈ 2.0 km
        // switches to kilometres with one decimal.
        assertEquals("111m", text(list.getChildAt(0), R.id.shop_distance));
        assertEquals("2.0km", text(list.getChildAt(2), R.id.shop_distance));

        // Selecting a row swaps the list for the detail panel and moves the camera to that shop.
        list.getChildAt(2).performClick();
        View detail = map.detailContainer;
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Far", text(detail, R.id.shop_name));
        assertEquals("Far 3", text(detail, R.id.shop_address));
        assertEquals(LAT + 0.018, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        // The route's destination is the shop address, with its space encoded as "+".
        Intent route = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://maps.google.com/maps?daddr=Far+3"));
        android.content.ComponentName maps = new android.content.ComponentName("com.google.android.apps.maps", "Maps");
        android.content.IntentFilter viewer = new android.content.IntentFilter(Intent.ACTION_VIEW);
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        viewer.addDataScheme("https");
        // Registers a maps activity with an https VIEW filter so the route intent resolves to that
        // package. Earlier started activities are cleared so the next one read is the route.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, viewer);
        shadowOf(app).clearNextStartedActivities();
        detail.findViewById(R.id.button_store_route).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(route.getData(), started.getData());
        assertEquals("com.google.android.apps.maps", started.getPackage());
        detail.findViewById(R.id.button_shop_info).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("web_view_url").startsWith("http://127.0.0.1:18080/shop/T2"));

        // Markers are keyed by latitude and longitude joined as strings with no separator;
        // String.valueOf stops + from adding the two doubles.
        map.onInfoWindowClick(map.markersByKey.get(String.valueOf(LAT + 0.018) + LNG));
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("web_view_url").startsWith("http://127.0.0.1:18080/shop/T2"));
        map.getView().findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Moves the camera near Taichung at zoom 13; searching around that centre must narrow the
        // list to that one shop.
        map.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new com.google.android.gms.maps.model
                .CameraPosition.Builder().target(new com.google.android.gms.maps.model.LatLng(24.15, 120.67)).zoom(13).build()));
        map.getView().findViewById(R.id.search_around_button).performClick();
        await(() -> map.mShopAdapter.getItemCount() == 1);
        assertEquals("Taichung", map.mShopAdapter.items.get(0).shopName);
    }
}
