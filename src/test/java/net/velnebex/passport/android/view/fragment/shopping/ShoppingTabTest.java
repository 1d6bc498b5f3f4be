/*
 * Exercises the main screen's shopping tab against the shared stub server, whose shopping page
 * sections each test resets and then fills. Tests open the main activity, switch to the shopping
 * tab and wait for the menu area to show the page arrived. They check each section's rows and
 * their taps, which must record a shopping analytics event and start a web view, and that recycled
 * rows are reset. Other tests cover the tab with the server stopped, first showing the kept page
 * and then with it deleted, and a page reply that arrives after the tab was left.
 */
package net.velnebex.passport.android.view.fragment.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.shopping.listing.MaintenanceMessageAdapter;

import com.adobe.marketing.mobile.MobileCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velnebex.passport.android.MainTabTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.ShoppingEndpoints;
import server.TestServer;
import tw.com.mujipassport.android.app.R;

/**
 * The shopping tab of the main screen with a shopping page set on the stub server, and with the
 * server gone.
 */
public class ShoppingTabTest extends MainTabTest {
    ShoppingEndpoints page;

    @Before
    public void setPage() {
        page = server.shopping;
        // The page lists stay on the server between tests, so every section is emptied and only
        // one maintenance message and one menu banner are put back.
        for (List<?> section : List.of(page.maintenanceMessages, page.specialArticles, page.newItems, page.firstFreeArea,
                page.secondFreeArea, page.thirdFreeArea, page.menuBanners)) {
            section.clear();
        }
        page.categories.clear();
        page.addMessage("Closed on 1 May", "http://127.0.0.1:18080/notice");
        page.menuBanners.add(ShoppingEndpoints.banner("Sale", "", "http://127.0.0.1:18080/sale"));
    }

    ShoppingFragment openShopping() throws InterruptedException {
        open(new Intent().putExtra("target", "5"));
        main.bottomNavigation.setSelectedItemId(R.id.navigation_shopping);
        // A visible menu area marks the page as loaded and bound.
        await(() -> shown() instanceof ShoppingFragment && ((ShoppingFragment) shown()).menuAreaRecycler.getVisibility() == View.VISIBLE);
        return (ShoppingFragment) shown();
    }

    static View row(RecyclerView list, int position) throws InterruptedException {
        // A holder exists for a position only after the list has laid it out, hence the wait.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Binds the row shown at position from to the item at position to, as a recycled row is. */
    static View rebind(RecyclerView list, int from, int to) throws InterruptedException {
        View row = row(list, from);
        // Binding a holder that already shows another item reproduces recycling without scrolling.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(row), to);
        return row;
    }

    String opened() {
        List<String> tracked = MobileCore.getRecords();
        // Every opening tap must leave an event containing "=shopping" as the last analytics
        // record before the web view starts.
        assertTrue(tracked.get(tracked.size() - 1).contains("=shopping"));
        return started().getStringExtra("web_view_url");
    }

    @Test
    public void theSectionsShowAndTheirItemsOpenTheirPages() throws Exception {
        page.specialArticles.add(ShoppingEndpoints.banner("Linen week", "", "http://127.0.0.1:18080/linen"));
        page.specialArticles.add(ShoppingEndpoints.banner("Kitchen week", "", "http://127.0.0.1:18080/kitchen"));
        page.newItems.add(ShoppingEndpoints.product("", "Bags", "Tote", "http://127.0.0.1:18080/tote"));
        page.firstFreeArea.add(ShoppingEndpoints.banner("Stationery", "", "http://127.0.0.1:18080/pens"));
        page.categories.put("Kitchen", List.of(ShoppingEndpoints.banner("Pot", "", "http://127.0.0.1:18080/pot"),
                ShoppingEndpoints.banner("Cup", "", "http://127.0.0.1:18080/cup")));
        ShoppingFragment shopping = openShopping();

        // No second or third free area was set, so those lists are hidden.
        assertEquals(View.GONE, shopping.freeAreaSecondRecycler.getVisibility());
        assertEquals(View.GONE, shopping.freeAreaThirdRecycler.getVisibility());
        MaintenanceMessageAdapter.MaintenanceViewHolder message = (MaintenanceMessageAdapter.MaintenanceViewHolder)
                shopping.maintenanceRecycler.getChildViewHolder(row(shopping.maintenanceRecycler, 0));
        assertEquals("Closed on 1 May", message.messageView.getText().toString());
        message.messageView.performClick();
        assertTrue(opened().startsWith("http://127.0.0.1:18080/notice"));
        row(shopping.menuAreaRecycler, 0).findViewById(R.id.menu_area_image).performClick();
        assertTrue(opened().startsWith("http://127.0.0.1:18080/sale"));
        View item = row(shopping.newItemRecycler, 0);
        assertEquals("Bags", ((TextView) item.findViewById(R.id.shopping_new_item_card_category)).getText().toString());
        item.findViewById(R.id.shopping_new_item_card_base).performClick();
        assertTrue(opened().startsWith("http://127.0.0.1:18080/tote"));
        row(shopping.freeAreaFirstRecycler, 0).findViewById(R.id.menu_area_image).performClick();
        assertTrue(opened().startsWith("http://127.0.0.1:18080/pens"));
        RecyclerView kitchen = row(shopping.cmsCategoryRecycler, 0).findViewById(R.id.category_article_recycler);
        row(kitchen, 1).findViewById(R.id.menu_area_image).performClick();
        assertTrue(opened().startsWith("http://127.0.0.1:18080/cup"));

        // One dot per special article: two articles give two dots, and moving the pager to page 1
        // moves the selection to the second dot.
        ViewGroup dots = (ViewGroup) shopping.featureAreaIndicator;
        assertEquals(2, dots.getChildCount());
        shopping.featureAreaPager.setCurrentItem(1, false);
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());

        shopping.newItemButton.performClick();
        // The button replaces the tab with a web screen whose arguments carry the new product list
        // URL.
        await(() -> shown() != shopping && shown().getArguments() != null);
        assertTrue(shown().getArguments().getString("web_view_url").contains(context.getString(R.string.web_url_new_product_list)));
    }

    @Test
    public void withTheServerGoneTheKeptPageThenTheErrorShow() throws Throwable {
        openShopping();
        // Restarting the activity with the server unreachable shows the kept page. The kept copy
        // has no maintenance list, so that section is hidden while the menu area stays.
        withServerGone(() -> {
            controller.pause().stop();
            controller.restart().resume();
            await(() -> shown() instanceof ShoppingFragment && ((ShoppingFragment) shown()).pageInfo != null
                    && ((ShoppingFragment) shown()).pageInfo.maintenanceList == null);
            ShoppingFragment shopping = (ShoppingFragment) shown();
            assertEquals(View.GONE, shopping.maintenanceRecycler.getVisibility());
            assertEquals(View.VISIBLE, shopping.menuAreaRecycler.getVisibility());

            // With the cache file deleted there is nothing to fall back on, so the next resume
            // shows the failure toast and hides the bottom view.
            shopping.pageLoader.getCacheFile(shopping.pageLoader.cacheKey).delete();
            controller.pause().resume();
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(context.getString(R.string.api_error_message_failed_get_data), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, shopping.rootView.findViewById(R.id.shopping_fragment_bottom_view).getVisibility());
        });
    }

    @Test
    public void aRecycledRowKeepsNothingOfItsLastItem() throws Exception {
        // The second message, banner and product lack the URL or image the first ones had, so
        // rebinding onto them must clear what the first item set.
        page.addMessage("Open as usual", "");
        page.menuBanners.add(ShoppingEndpoints.banner("", "", ""));
        page.newItems.add(ShoppingEndpoints.product("http://127.0.0.1:18080/images/tote.png", "Bags", "Tote", "http://127.0.0.1:18080/tote"));
        page.newItems.add(ShoppingEndpoints.product("", "Bags", "Mug", ""));
        ShoppingFragment shopping = openShopping();

        TextView message = (TextView) rebind(shopping.maintenanceRecycler, 0, 1);
        // The underline and the click listener belong to a message with a link; rebinding onto one
        // without must remove both.
        assertEquals(0, message.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        assertFalse(message.performClick());
        View banner = rebind(shopping.menuAreaRecycler, 0, 1);
        assertEquals("", ((TextView) banner.findViewById(R.id.menu_area_title)).getText().toString());
        assertEquals(View.GONE, banner.findViewById(R.id.menu_area_image_loading).getVisibility());
        assertFalse(banner.findViewById(R.id.menu_area_image).performClick());
        ImageView image = row(shopping.newItemRecycler, 0).findViewById(R.id.shopping_new_item_card_image);
        // The first product's image loads from the stub server before the row is rebound, so there
        // is a drawable to clear.
        await(() -> image.getDrawable() != null);
        View item = rebind(shopping.newItemRecycler, 0, 1);
        assertNull(image.getDrawable());
        assertEquals(View.GONE, item.findViewById(R.id.loadingImage).getVisibility());
        assertFalse(item.findViewById(R.id.shopping_new_item_card_base).performClick());
    }

    @Test
    public void aPageReplyArrivingAfterTheTabIsLeftChangesNothing() throws Throwable {
        ShoppingFragment shopping = openShopping();
        // The server keeps the page requests unanswered and fails the others.
        server.stop();
        List<Socket> held = new CopyOnWriteArrayList<>();
        // A bare socket takes the stopped server's port 18080 and loopback address.
        ServerSocket slow = new ServerSocket(18080, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = slow.accept();
                    // Only the request line is read; requests for the page-info path are held
                    // unanswered and all others are closed at once.
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    if (request != null && request.contains(context.getString(R.string.api_get_shopping_page_info))) held.add(socket);
                    else socket.close();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        try {
            // Each resume asks for the page again, so two held sockets mean two pending loads.
            controller.pause().resume();
            await(() -> held.size() == 1);
            controller.pause().resume();
            await(() -> held.size() == 2);
            // Leaving the tab detaches the fragment before any reply arrives.
            main.bottomNavigation.setSelectedItemId(R.id.navigation_my_shop);
            await(() -> !shopping.isAdded());
            slow.close();
            // Closing the first held socket makes that pending request fail after the fragment is
            // detached. The loop idles the main looper for about 500 ms of real time so the late
            // callback runs. Nothing is asserted afterwards: the test passes if that callback
            // throws nothing.
            held.get(0).close();
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            slow.close();
            // A new stub server is started and assigned to server so the following tests find one
            // on the port again.
            server = TestServer.start();
        }
    }
}
