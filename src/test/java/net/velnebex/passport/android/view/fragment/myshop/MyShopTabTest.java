/*
 * Opens the main screen on the My shop tab through MainTabTest and checks the tab's four ViewPager
 * pages: their article cards, following, paging, offline fallbacks and the nearby information
 * list. openTab starts the main screen with a push target and keeps the tab in a field that page
 * and the tests share. page switches the pager and waits until a given list position has a holder.
 * The data, server, member, controller and main fields come from MainTabTest, along with the
 * helpers open, await, shown, started and withServerGone. Each test builds its news, follows and
 * nearby data before opening the tab.
 */
package net.velnebex.passport.android.view.fragment.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.client.android.core.ui.card.holder.ArticleCardHolder;
import app.myshop.article.NearbyInfoAdapter;
import app.myshop.article.ShopNearbyAdapter;

import com.adobe.marketing.mobile.MobileCore;

import net.velnebex.passport.android.MainTabTest;
import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.mujipassport.android.app.R;

/**
 * The My shop tab from the main screen: its four pages, article cards, follows, the nearby
 * information and a push's news.
 */
public class MyShopTabTest extends MainTabTest {
    MyShopTabFragment tab;

    /**
     * Sets the tab field as a side effect; page and the tests read that field, so openTab must run
     * first.
     */
    MyShopTabFragment openTab(String target) throws InterruptedException {
        open(new Intent().putExtra("target", target));
        await(() -> shown() instanceof MyShopTabFragment);
        return tab = (MyShopTabFragment) shown();
    }

    /** Shows the page and waits for its list to show the card (or row) at position. */
    RecyclerView page(int page, int position) throws InterruptedException {
        tab.viewPager.setCurrentItem(page, false);
        // The pager tags each page "android:switcher:<pager id>:<position>", which is how the
        // page's fragment is found.
        Fragment shown = tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.my_shop_viewpager + ":" + page);
        await(() -> shown.getView() != null);
        RecyclerView list = shown.getView().findViewById(R.id.my_shop_tab_article_recycler);
        // Callers mostly ask for position 1, the first article card. Position 0 holds another row,
        // such as the no-followed-shop message.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list;
    }

    /**
     * Casts without a check, so use it only on positions known to hold article cards.
     */
    static ArticleCardHolder card(RecyclerView list, int position) {
        return (ArticleCardHolder) list.findViewHolderForAdapterPosition(position);
    }

    static String title(RecyclerView list, int position) {
        return card(list, position).title.getText().toString();
    }

    @Test
    public void theFourPagesPageAndTheTabIsKept() throws Exception {
        // The data is 21 news items of type "1" with rising timestamps, two shop news items of
        // type "2", and one "EVENT". Another member's follow gives m20 a count of 1.
        for (int i = 0; i < 21; i++) data.addNews("m" + i, "", "1", "Linen " + i, String.format("202401%02d100000", i + 1), "");
        data.addNews("s1", "S1", "2", "Ginza opens", "20240201100000", "");
        data.addNews("u1", "S2", "2", "Umeda opens", "20240202100000", "");
        data.addNews("e1", "S1", "EVENT", "Ginza fair", "20240301100000", "");
        data.favoriteArticles("someone").add("m20");
        openTab("5");

        RecyclerView all = page(0, 1);
        // The first load fills 21 rows. Scrolling to row 20 loads the next page, and the wait ends
        // when the adapter holds 24.
        assertEquals(21, all.getAdapter().getItemCount());
        // Rows run newest first: the event, the Ginza shop news, then Linen 20. Linen 20's count
        // of 1 comes from the other member's follow, and its date is its timestamp as
        // year/month/day.
        assertEquals("Ginza fair", title(all, 1));
        assertEquals("Ginza opens", title(all, 2));
        assertEquals("1", card(all, 3).followCount.getText().toString());
        assertEquals("2024/01/21", card(all, 3).date.getText().toString());
        // Event cards hide the follow toggle.
        assertEquals(View.GONE, card(all, 1).followToggle.getVisibility());
        all.scrollToPosition(20);
        await(() -> all.getAdapter().getItemCount() == 24);

        // Pages 1 to 3 filter the same data: news of type "1", shop news, and events. The shop
        // page holds 2 rows, whose card is Ginza opens, not Umeda opens.
        assertEquals("Linen 20", title(page(1, 1), 1));
        RecyclerView shop = page(2, 1);
        assertEquals(2, shop.getAdapter().getItemCount());
        assertEquals("Ginza opens", title(shop, 1));
        assertEquals("Ginza fair", title(page(3, 1), 1));
        // Showing the events page records a MobileCore tracking entry containing
        // "frommuji:events".
        assertTrue(MobileCore.getRecords().stream().anyMatch(tracked -> tracked.contains("frommuji:events")));

        // Back, then destroy, ends the screen. The tab has saved its pager position as "3" in
        // preferences, and a new openTab starts on that page.
        main.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(context).getString("currentMyShopTab", ""));
        assertEquals(3, openTab("5").viewPager.getCurrentItem());
    }

    @Test
    public void aTappedArticleIsCountedOpenedAndItsFavouriteReReadOnReturn() throws Exception {
        // The thumbnail URL points at the stub server, so the card's image loads as a bitmap.
        data.addNews("m1", "", "1", "Linen", "20240101100000", server.address() + "/images/m1.png");
        openTab("5");
        RecyclerView list = page(0, 1);
        await(() -> card(list, 1).thumbnail.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        card(list, 1).clickArea.performClick();
        // A tap counts one view on the server. The wait is on that count, and then the started
        // page URL is checked.
        await(() -> Integer.valueOf(1).equals(data.views.get("m1")));
        assertTrue(started().getStringExtra("web_view_url").startsWith("http://127.0.0.1:18080/news/m1"));

        data.favoriteArticles(member.barcodeNo).add("m1");
        // Pause and resume re-read the favourites, so the follow made on the server shows as a
        // checked toggle.
        controller.pause().resume();
        await(() -> card(list, 1) != null && card(list, 1).followToggle.isChecked());
    }

    @Test
    public void backFromTheBackgroundWithTheServerGoneTheKeptArticlesShow() throws Throwable {
        data.addNews("m1", "", "1", "Linen", "20240101100000", "");
        openTab("5");
        View shownBefore = page(0, 1);
        // withServerGone runs the block with the server down. After the restart, the list is a new
        // view that still shows the article kept from the first load.
        withServerGone(() -> {
            controller.pause().stop();
            controller.restart().resume();
            RecyclerView all = page(0, 1);
            assertTrue(all != shownBefore);
            assertEquals("Linen", title(all, 1));
        });
    }

    @Test
    public void followUnfollowAndOfflineUndo() throws Exception {
        data.addNews("m1", "", "1", "Linen", "20240101100000", "");
        data.addNews("s1", "S1", "2", "Ginza opens", "20240201100000", "");
        openTab("5");
        RecyclerView muji = page(1, 1);
        // The follow reaches the server, and then the card's count updates to 1.
        card(muji, 1).followToggle.performClick();
        await(() -> data.favoriteArticles(member.barcodeNo).contains("m1"));
        await(() -> "1".equals(card(muji, 1).followCount.getText().toString()));
        // Following marks the tab flag of the article page's class.
        assertTrue(tab.isTabFlagEnabled(app.myshop.article2.MyShopTabArticleFragment.class.getName()));

        RecyclerView shop = page(2, 1);
        card(shop, 1).followToggle.performClick();
        await(() -> data.favoriteArticles(member.barcodeNo).contains("s1"));
        card(shop, 1).followToggle.performClick();
        await(() -> !data.favoriteArticles(member.barcodeNo).contains("s1"));

        // With no active network, the tap shows an alert, the toggle returns to unchecked, and the
        // server keeps no follow.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        card(shop, 1).followToggle.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        await(() -> !card(shop, 1).followToggle.isChecked());
        assertFalse(data.favoriteArticles(member.barcodeNo).contains("s1"));
    }

    @Test
    public void theNearbyCardListsTheInformationNearFollowedShops() throws Exception {
        data.addNews("s1", "S1", "2", "Ginza opens", "20240201100000", "");
        data.addNearbyInfo("S1", "Bakery", 1200, "");
        openTab("5");
        // The events page has no events here, so its empty text shows; that text sits in the
        // list's parent, beside the list.
        TextView noEvents = ((View) page(3, 0).getParent()).findViewById(R.id.my_shop_no_item_text_view);
        await(() -> noEvents.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.my_shop_tab_no_shop_event), noEvents.getText().toString());
        // Position 2 of the shop page holds the nearby information card, after the row at 0 and
        // the Ginza opens card at 1.
        page(2, 2).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.nearby_info_card).performClick();
        await(() -> shown() instanceof MyShopNearbyInfoListFragment && shown().getView() != null);
        RecyclerView shops = shown().getView().findViewById(R.id.myshop_nearby_info_recycler);
        await(() -> shops.findViewHolderForAdapterPosition(0) != null);
        View row = shops.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ginza", ((TextView) row.findViewById(R.id.shop_name_label)).getText().toString());
        RecyclerView infos = row.findViewById(R.id.nearby_info_list_recycler);
        await(() -> infos.findViewHolderForAdapterPosition(0) != null);
        NearbyInfoAdapter.NearbyInfoViewHolder info = (NearbyInfoAdapter.NearbyInfoViewHolder) infos.findViewHolderForAdapterPosition(0);
        // A distance of 1200 shows with a thousands separator and a metre unit.
        assertEquals("1,200 m", info.distanceText.getText().toString());
        info.cardLayout.performClick();
        assertTrue(started().getStringExtra("web_view_url").startsWith("http://127.0.0.1:18080/nearby/Bakery"));
    }

    @Test
    public void aPushOpensItsNewsAndWithoutAFollowedShopTheRowLeadsToShopSearch() throws Exception {
        // With no followed shops, the first row of the all page becomes the no-followed-shop
        // message.
        data.follows(member.barcodeNo).clear();
        data.addNews("m1", "", "1", "Linen", "20240101100000", "");
        // A target carrying an article ID opens that article's page at once, before any list is
        // checked.
        openTab("5-1-m1");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(started().getStringExtra("web_view_url").startsWith("http://127.0.0.1:18080/news/m1"));

        View row = page(0, 0).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.no_follow_shop_message_text).getVisibility());
        row.findViewById(R.id.no_follow_shop_message_text).performClick();
        Intent search = started();
        assertEquals(ModalActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(ShopSearchFragment.class, search.getSerializableExtra("fragmentClass"));
    }

    @Test
    public void aCardShowsItsOwnCountAndNoEarlierCardsPicture() throws Exception {
        data.addNews("s0", "S1", "2", "Ginza opens", "20240201100000", server.address() + "/images/s0.png");
        for (int i = 1; i < 10; i++) data.addNews("s" + i, "S1", "2", "Ginza " + i, "2024010" + i + "100000", "");
        // 12000 follows by other members give s0 a count shown as 1.2 plus the unit string.
        for (int i = 0; i < 12000; i++) data.favoriteArticles("m" + i).add("s0");
        openTab("5");
        for (int p : new int[] {0, 2}) {
            RecyclerView list = page(p, 1);
            assertEquals("1.2" + context.getString(R.string.my_shop_tab_favorite_unit), card(list, 1).followCount.getText().toString());
            await(() -> card(list, 1).thumbnail.getDrawable() != null);
            // After scrolling far down, every card except position 1 must have no thumbnail, so a
            // recycled holder carries no earlier picture.
            list.scrollBy(0, 10000);
            await(() -> list.findViewHolderForAdapterPosition(10) != null);
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof ArticleCardHolder && holder.getAdapterPosition() != 1) assertNull(((ArticleCardHolder) holder).thumbnail.getDrawable());
            }
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void aFailedNextPageLeavesTheReloadToRebuildEachPage() throws Exception {
        for (int i = 0; i < 21; i++) {
            String day = String.format("202401%02d100000", i + 1);
            data.addNews("m" + i, "", "1", "Linen " + i, day, "");
            data.addNews("s" + i, "S1", "2", "Ginza " + i, day, "");
            data.addNews("e" + i, "S1", "EVENT", "Fair " + i, day, "");
        }
        openTab("5");
        RecyclerView[] lists = new RecyclerView[4];
        for (int p = 0; p < 4; p++) {
            RecyclerView list = lists[p] = page(p, 1);
            RecyclerView.Adapter<?> before = list.getAdapter();
            // Removing the member makes the next-page request fail. The test waits until the page
            // swaps in a new adapter, then puts the member back before the next page.
            server.members.remove(member.barcodeNo);
            list.scrollToPosition(before.getItemCount() - 1);
            await(() -> list.getAdapter() != before);
            server.members.put(member.barcodeNo, member);
        }
        data.addNews("m-new", "", "1", "New linen", "20250101100000", "");
        data.addNews("s-new", "S1", "2", "New in Ginza", "20250102100000", "");
        data.addNews("e-new", "S1", "EVENT", "New fair", "20250103100000", "");
        // After new items are added, resume reloads. Each page is shown again from the last to the
        // first, and its first card must become the newest item of its kind.
        controller.pause().resume();
        String[] first = {"New fair", "New linen", "New in Ginza", "New fair"};
        for (int p = 3; p >= 0; p--) {
            RecyclerView list = lists[p];
            String title = first[p];
            tab.viewPager.setCurrentItem(p, false);
            await(() -> {
                // Scrolling to the top each round brings position 1 back into view while the
                // rebuilt list fills.
                list.scrollToPosition(0);
                return card(list, 1) != null && title.equals(title(list, 1));
            });
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void nearbyRowsAndCardsWithoutALinkOpenNothing() throws Exception {
        data.addNews("s1", "S1", "2", "Ginza opens", "20240201100000", "");
        for (int i = 0; i < 8; i++) {
            // Eight followed shops, the last one without a URL, each with five nearby items; N7's
            // fifth item also loses its linkUrl.
            data.addShop("N" + i, "Shop " + i, i < 7 ? "http://127.0.0.1:18080/shop/N" + i : "");
            data.follows(member.barcodeNo).add("N" + i);
            for (int j = 0; j < 5; j++) data.addNearbyInfo("N" + i, "Info" + i + j, 100, "");
        }
        data.nearby.get("N7").get(4).put("linkUrl", "");
        openTab("5");
        page(2, 2).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.nearby_info_card).performClick();
        await(() -> shown() instanceof MyShopNearbyInfoListFragment && shown().getView() != null);
        RecyclerView shops = shown().getView().findViewById(R.id.myshop_nearby_info_recycler);
        await(() -> shops.findViewHolderForAdapterPosition(0) != null);
        shops.scrollBy(0, 10000);
        await(() -> shops.findViewHolderForAdapterPosition(7) != null);
        // Row 7 is the shop without a URL, and its item 4 is the one without a link. Neither tap
        // may start an activity.
        ShopNearbyAdapter.ShopNearbyViewHolder row = (ShopNearbyAdapter.ShopNearbyViewHolder) shops.findViewHolderForAdapterPosition(7);
        row.nearbyRecycler.scrollBy(10000, 0);
        await(() -> row.nearbyRecycler.findViewHolderForAdapterPosition(4) != null);
        row.urlButton.performClick();
        ((NearbyInfoAdapter.NearbyInfoViewHolder) row.nearbyRecycler.findViewHolderForAdapterPosition(4)).cardLayout.performClick();
        // started() is null here, meaning neither tap started an activity.
        assertNull(started());
        controller.pause().stop().destroy();
    }
}
