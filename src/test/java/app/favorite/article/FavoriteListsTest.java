package app.favorite.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.api.MyShopServerTest;
import app.client.android.core.ui.card.holder.ArticleCardHolder;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The favourite articles and events pages, loaded from the stub server for the signed-in member.
 */
public class FavoriteListsTest extends MyShopServerTest {

    RecyclerView show(Fragment page) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return (RecyclerView) page.getView().findViewById(page instanceof FavoriteFragment
                ? tw.com.mujipassport.android.app.R.id.favorite_article_card_recycler_view
                : tw.com.mujipassport.android.app.R.id.favorite_event_card_recycler_view);
    }

    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void favouriteArticlesPageOnceRemoveAndReloadOnPull() throws Exception {
        for (int i = 0; i < 21; i++) {
            data.addNews("n" + i, "", "1", "Article " + i, "20240101100000");
            data.favoriteArticles(member.barcodeNo).add("n" + i);
        }
        FavoriteFragment page = new FavoriteFragment();
        RecyclerView list = show(page);
        await(() -> rows(list) == 20);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("favoriteArticleList", "").startsWith("[\"n20\",\"n19\""));

        list.scrollToPosition(19);
        await(() -> !list.canScrollVertically(1));
        page.scrollListener.onScrolled(list, 0, 1);
        page.scrollListener.onScrolled(list, 0, 1);
        await(() -> rows(list) == 21);
        Thread.sleep(300);
        await(() -> rows(list) == 21);
        assertEquals(1, list.getItemDecorationCount());

        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        ((ArticleCardHolder) list.findViewHolderForAdapterPosition(0)).followToggle.performClick();
        await(() -> rows(list) == 20);
        assertFalse(data.favoriteArticles(member.barcodeNo).contains("n20"));

        data.favoriteArticles(member.barcodeNo).add("n20");
        page.refreshListener.onRefresh();
        await(() -> page.articleLoader.getArticles() != null && "n20".equals(page.articles.get(0).id));
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void favouriteEventsEmptyAfterTheLastIsRemoved() throws Exception {
        data.addFavoriteEvent(member.barcodeNo, "e1", "Linen fair", "20240301100000");
        FavoriteEventFragment page = new FavoriteEventFragment();
        RecyclerView list = show(page);
        await(() -> rows(list) == 1 && list.findViewHolderForAdapterPosition(0) != null);

        ((ArticleCardHolder) list.findViewHolderForAdapterPosition(0)).followToggle.performClick();
        await(() -> rows(list) == 0);
        assertEquals(View.VISIBLE, page.emptyText.getVisibility());
        assertTrue(data.favoriteEvents.get(member.barcodeNo).isEmpty());
    }
}
