/*
 * Drives the favourites screen inside the main screen, which the MainTabTest base opens against a
 * stub server whose data and member these tests fill in. page() waits for the favourites fragment,
 * switches its view pager without animation and returns the child page once it is resumed. rows()
 * reads the adapter count, and tracked() checks the last analytics record. The tests follow and
 * unfollow cards, load a second page and refresh the list. They also make requests fail by
 * removing the member from the server, and hold requests open on a socket that never answers.
 */
package app.favorite.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.client.android.core.ui.card.holder.ArticleCardHolder;

import com.adobe.marketing.mobile.MobileCore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.MainTabTest;
import net.velnebex.passport.android.view.fragment.myshop.MyShopTabFragment;

import org.junit.Test;

import server.TestServer;

import tw.com.mujipassport.android.app.R;

/**
 * The favourites screen of the main screen: its events and articles pages, reached from the
 * footer tab and from my page, with favourites the member has on the stub server.
 */
public class FavoriteListsTest extends MainTabTest {

    /**
     * Page 0 is the events page and page 1 is the articles page, as the casts in the tests show.
     */
    Fragment page(int page) throws InterruptedException {
        await(() -> shown() instanceof net.velnebex.passport.android.view.fragment.favorite.FavoriteFragment);
        net.velnebex.passport.android.view.fragment.favorite.FavoriteFragment favorites =
                (net.velnebex.passport.android.view.fragment.favorite.FavoriteFragment) shown();
        favorites.viewPager.setCurrentItem(page, false);
        // The view pager adds its pages under tags of the form "android:switcher:<pager
        // id>:<position>", so the child page can be found directly by position.
        Fragment shown = favorites.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.favorite_viewpager + ":" + page);
        await(() -> shown.isResumed());
        return shown;
    }

    static int rows(RecyclerView list) {
        // Returns -1 while no adapter is set, so a wait for 0 rows can only end once the list has
        // been filled and then emptied.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static boolean tracked(String actionValue) {
        List<String> records = MobileCore.getRecords();
        // Only the newest record is checked, so this must be called right after the action that
        // should be tracked, before anything else logs.
        return records.get(records.size() - 1).contains(actionValue);
    }

    @Test
    public void articlesFollowedInMyShopPageRemoveAndRefresh() throws Exception {
        // These 20 favourites fill the first page exactly; m1 is added as a news item only, so
        // that it can be followed from the my-shop page.
        for (int i = 0; i < 20; i++) {
            data.addNews("n" + i, "", "1", "Article " + i, "20240101100000", "");
            data.favoriteArticles(member.barcodeNo).add("n" + i);
        }
        data.addNews("m1", "", "1", "Linen", "20240201100000", "");
        open(new Intent().putExtra("target", "5"));
        await(() -> shown() instanceof MyShopTabFragment);
        RecyclerView news = ((MyShopTabFragment) shown()).getChildFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.my_shop_tab_article_recycler);
        // Position 1 on the my-shop article list is the card for m1; following it must reach the
        // stub server before the favourites tab is opened.
        await(() -> news.findViewHolderForAdapterPosition(1) != null);
        ((ArticleCardHolder) news.findViewHolderForAdapterPosition(1)).followToggle.performClick();
        await(() -> data.favoriteArticles(member.barcodeNo).contains("m1"));

        main.bottomNavigation.setSelectedItemId(R.id.navigation_favorite);
        FavoriteFragment page = (FavoriteFragment) page(1);
        assertTrue(tracked("fmenu:fav_articles"));
        RecyclerView list = page.recyclerView;
        // With 21 favourites the first page still shows 20 rows, and m1 comes first.
        await(() -> rows(list) == 20 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Linen", ((ArticleCardHolder) list.findViewHolderForAdapterPosition(0)).title.getText().toString());
        // The stored favourite list begins with m1 and then n19, the same order as the rows shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("favoriteArticleList", "").startsWith("[\"m1\",\"n19\""));

        list.scrollToPosition(19);
        // Scrolling to the last row loads the next page, which holds the one remaining favourite
        // and makes 21 rows.
        await(() -> rows(list) == 21);
        // Another scroll event after the last page must not load anything more or add a second
        // item decoration, so the count stays at 21 and there is one decoration.
        page.scrollListener.onScrolled(list, 0, 1);
        Thread.sleep(300);
        await(() -> rows(list) == 21);
        assertEquals(1, list.getItemDecorationCount());

        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        ((ArticleCardHolder) list.findViewHolderForAdapterPosition(0)).followToggle.performClick();
        // Unfollowing a card on the favourites page takes its row out of the list at once and
        // removes it on the server.
        await(() -> rows(list) == 20);
        assertFalse(data.favoriteArticles(member.barcodeNo).contains("m1"));

        data.favoriteArticles(member.barcodeNo).add("m1");
        page.refreshListener.onRefresh();
        // After m1 is followed again on the server only, a pull to refresh rebuilds the list from
        // the first page, so it has 20 rows with m1 on top.
        await(() -> rows(list) == 20 && "m1".equals(page.articles.get(0).id));
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void eventsFromMyPageAreEmptyOnceTheLastIsRemoved() throws Exception {
        data.addFavoriteEvent(member.barcodeNo, "e1", "Linen fair", "20240301100000", "");
        open(new Intent().putExtra("target", "5"));
        await(() -> shown() instanceof MyShopTabFragment);
        // The CLICK result delivered to the main screen opens the favourites on its events page,
        // tracked as hmenu:my_event.
        main.onActivityResult(0, MainActivity.ClickResult.CLICK.getResult(), null);
        FavoriteEventFragment page = (FavoriteEventFragment) page(0);
        assertTrue(tracked("hmenu:my_event"));
        RecyclerView list = page.recyclerView;
        await(() -> rows(list) == 1 && list.findViewHolderForAdapterPosition(0) != null);

        ((ArticleCardHolder) list.findViewHolderForAdapterPosition(0)).followToggle.performClick();
        await(() -> rows(list) == 0);
        // When the only event is removed, the list reaches 0 rows and the empty text is shown.
        assertEquals(View.VISIBLE, page.emptyText.getVisibility());
        assertTrue(data.favoriteEvents.get(member.barcodeNo).isEmpty());
    }

    @Test
    public void aFailedNextPageLeavesTheReturnToReloadBothLists() throws Exception {
        // With 21 of each, both lists have a second page to request.
        for (int i = 0; i < 21; i++) {
            data.addNews("n" + i, "", "1", "Article " + i, "20240101100000", "");
            data.favoriteArticles(member.barcodeNo).add("n" + i);
            data.addFavoriteEvent(member.barcodeNo, "e" + i, "Fair " + i, "20240301100000", "");
        }
        open(new Intent().putExtra("target", "5"));
        // the main screen's start ends by keeping the push flags; the member is taken away below
        await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getString("campaignPush", "").isEmpty());
        main.bottomNavigation.setSelectedItemId(R.id.navigation_favorite);
        RecyclerView[] lists = new RecyclerView[2];
        for (int p = 0; p < 2; p++) {
            Fragment shown = page(p);
            RecyclerView list = lists[p] = p == 0 ? ((FavoriteEventFragment) shown).recyclerView : ((FavoriteFragment) shown).recyclerView;
            await(() -> rows(list) == 20);
            // While the member is missing from the server, the next-page request fails and the
            // list is hidden; the member is put back before the next page is tried.
            server.members.remove(member.barcodeNo);
            list.scrollToPosition(19);
            await(() -> list.getVisibility() == View.GONE);
            server.members.put(member.barcodeNo, member);
        }
        // Pausing and resuming the main screen must reload both failed lists; they are checked in
        // reverse order so that the earlier page is not the one left open.
        controller.pause().resume();
        for (int p = 1; p >= 0; p--) {
            RecyclerView list = lists[p];
            page(p);
            // rebuilt from the first page; the kept bottom position may load the next page after it
            await(() -> list.getVisibility() == View.VISIBLE && rows(list) >= 20);
        }
    }

    @Test
    public void listsThatArriveAfterTheScreenWasLeftAreDropped() throws Exception {
        open(new Intent().putExtra("target", "5"));
        // The stub server is stopped and its port is taken by a socket that accepts connections
        // but never answers, so both list requests hang.
        server.stop();
        List<Socket> held = new CopyOnWriteArrayList<>();
        try (ServerSocket answerless = new ServerSocket(18080, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) held.add(answerless.accept());
                } catch (IOException e) {
                    // closed
                }
            }).start();
            main.bottomNavigation.setSelectedItemId(R.id.navigation_favorite);
            page(1);
            main.bottomNavigation.setSelectedItemId(R.id.navigation_my_shop);
            // Once both requests are held, the screen has already moved to my shop; closing the
            // sockets then ends those calls after the lists' page was left.
            await(() -> shown() instanceof MyShopTabFragment && held.size() >= 2);
            for (Socket call : held) call.close();
            Thread.sleep(500);
            // No assertion follows; the test relies on the late results being handled during this
            // idle without throwing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            // The try-with-resources socket is closed before this finally block runs, so the port
            // is free again for the restarted stub server used by later tests.
            server = TestServer.start();
        }
    }
}
