package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.article.ArticleInfoRequest;
import app.api.news.NewsListRequest;

import f.a.a.a.c0.c0.EventLoader;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.velnebex.passport.android.model.News;

import org.json.JSONObject;
import org.junit.Test;

import shared.app.android.core.api.NewsDetailCallback;
import shared.app.android.core.api.nearby.NearbyInfoLoader;
import tw.com.mujipassport.android.app.R;

/**
 * The My shop and favourites requests against the stub API server, for a member signed in on the
 * device.
 */
public class MyShopRequestsTest extends MyShopServerTest {

    @Test
    public void followedShopsAndTheirArticlesComePageByPage() throws Exception {
        for (int i = 0; i < 25; i++) data.addNews("n" + i, "S1", "2", "Shop news " + i, String.format("202401%02d100000", i + 1));
        data.addNews("m1", "", "1", "From MUJI", "20240201100000");
        data.addNews("u1", "S2", "2", "Not followed", "20240301100000");
        FavoriteStoreRequest stores = new FavoriteStoreRequest(context);

        assertTrue(call(cb -> stores.follow("S1", cb)) instanceof JSONObject);
        assertEquals(301, call(cb -> stores.follow("S1", cb)));
        run(stores);
        assertEquals("Ginza", stores.getResult().get(0).name);
        assertEquals("S1", stores.getCachedFavoriteStores().get(0).shopCode);

        NewsListRequest shopNews = new NewsListRequest(context, "2");
        run(shopNews);
        assertEquals(20, shopNews.getResult().size());
        assertEquals("n24", shopNews.getResult().get(0).newsId);
        assertTrue(shopNews.hasMore);
        run(shopNews);
        assertEquals(25, shopNews.getResult().size());
        assertFalse(shopNews.hasMore);
        assertEquals(20, new NewsListRequest(context, "2").getCachedNewsList().size());

        NewsListRequest all = new NewsListRequest(context, null);
        run(all);
        assertEquals("m1", all.getResult().get(0).newsId);
        run(all);
        assertEquals(26, all.getResult().size());
    }

    @Test
    public void aFollowedArticleCountsAndListsAsFavourite() throws Exception {
        data.addNews("n1", "", "1", "Linen shirts", "20240101100000");
        ArticleInfoRequest articles = new ArticleInfoRequest(context);

        assertEquals(1, ((JSONObject) call(cb -> articles.follow("n1", cb))).getInt("count"));
        assertEquals(1, ((JSONObject) call(cb -> articles.requestCount("n1", cb))).getInt("count"));
        NewsListRequest news = new NewsListRequest(context, "1");
        run(news);
        News shown = news.getResult().get(0);
        assertTrue(shown.followed);
        assertEquals(Integer.valueOf(1), shown.followCount);
        run(articles);
        assertEquals("Linen shirts", articles.getArticles().get(0).title);

        call(cb -> articles.unfollow("n1", cb));
        assertEquals(0, ((JSONObject) call(cb -> articles.requestCount("n1", cb))).getInt("count"));
    }

    @Test
    public void favouriteEventsPageAndOneIsRemoved() throws Exception {
        for (int i = 0; i < 21; i++) data.addFavoriteEvent(member.barcodeNo, "e" + i, "Event " + i, "20240101100000");
        EventLoader events = new EventLoader(context);
        run(events);
        assertTrue(events.hasMore);
        run(events);
        assertEquals(21, events.getEvents().size());
        assertEquals("e20", events.getEvents().get(0).id);

        call(cb -> events.remove("e20", cb));
        EventLoader again = new EventLoader(context);
        run(again);
        assertFalse(again.hasMore);
        assertEquals("e19", again.getEvents().get(0).id);
    }

    @Test
    public void nearbyInfoNewsDetailAndViews() throws Exception {
        data.addNearbyInfo("S1", "Bakery", 1200);
        data.addNews("n1", "S1", "2", "Opening", "20240101100000");
        NearbyInfoLoader nearby = new NearbyInfoLoader(context);
        nearby.setShopIds(List.of("S1", "S2"));
        run(nearby);
        assertEquals("Ginza", nearby.getAllNearbyInfo().get(0).shopName);
        assertEquals(1200, nearby.getAllNearbyInfo().get(0).nearbyInfoList.get(0).distance);
        assertEquals("Bakery", nearby.getNearbyInfoList(List.of("S1")).get(0).nearbyInfoList.get(0).title);

        final AtomicReference<News> shown = new AtomicReference<>();
        MyShopRequest detail = new MyShopRequest(context);
        app.net.RequestParams params = app.api.params.ApiParamsBuilder.create(context);
        params.values.put("newsid", "n1");
        detail.request(detail.apiUrl(R.string.api_get_muji_news_detail), new NewsDetailCallback(detail, shown::set), params, false);
        await(() -> shown.get() != null);
        assertEquals("Opening", shown.get().title);

        new NewsClickTracker().track(shown.get(), context);
        await(() -> Integer.valueOf(1).equals(data.views.get("n1")));
    }
}
