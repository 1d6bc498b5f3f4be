package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import app.api.article.ArticleInfoRequest;
import app.api.news.NewsListRequest;

import f.a.a.a.c0.c0.EventLoader;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.velnebex.passport.android.model.News;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import server.Member;
import server.MyShopEndpoints;
import shared.app.android.core.api.NewsDetailCallback;
import shared.app.android.core.api.nearby.NearbyInfoLoader;
import tw.com.mujipassport.android.app.R;

/**
 * The My shop and favourites requests against the stub API server, for a member signed in on the
 * device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyShopRequestsTest {

    static ApiStubServer server;
    Context context;
    MyShopEndpoints data;
    Member member;

    @BeforeClass
    public static void startServer() throws Exception {
        // Another build on this machine may hold the port for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = new ApiStubServer().start(18080);
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        member = new Member("2000000000001", "salt-1", "1234");
        server.members.put(member.barcodeNo, member);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barcodeNo", member.barcodeNo)
                .putString("app_auth_key", member.salt).commit();
        server.myShop.shops.clear();
        server.myShop.news.clear();
        server.myShop.follows.clear();
        server.myShop.favoriteArticles.clear();
        server.myShop.favoriteEvents.clear();
        data = server.myShop;
        data.addShop("S1", "Ginza", "http://127.0.0.1:18080/shop/S1");
        data.addShop("S2", "Umeda", "http://127.0.0.1:18080/shop/S2");
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Object call(java.util.function.Consumer<ApiCallback> request) throws InterruptedException {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        request.accept(new ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(String message) { outcome.set(message); }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    static void run(ApiRequest<?> request) throws InterruptedException {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        request.callback = new ApiRequest.ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(ApiRequest<?> failed) { outcome.set(failed); }
        };
        request.execute();
        await(() -> outcome.get() != null);
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof JSONObject);
    }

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
