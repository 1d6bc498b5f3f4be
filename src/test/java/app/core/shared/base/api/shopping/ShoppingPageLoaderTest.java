package app.core.shared.base.api.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.api.ApiCallback;
import app.api.params.ApiParamsBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.velnebex.passport.android.model.shopping.ShoppingPageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiStubServer;
import server.TestServer;
import server.ShoppingEndpoints;
import tw.com.mujipassport.android.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShoppingPageLoaderTest {

    /** Requests the page as ShoppingFragment does and waits for what reaches the callback. */
    static Object load(ShoppingPageLoader loader, AtomicReference<Object> cached) throws InterruptedException {
        final AtomicReference<Object> outcome = new AtomicReference<>();
        cached.set(loader.request(loader.apiUrl(R.string.api_get_shopping_page_info), new ApiCallback() {
            public void onSuccess(JSONObject json) { outcome.set(json); }
            public void onError(int code) { outcome.set(code); }
            public void onFailure(String message) { outcome.set("failure"); }
        }, new ApiParamsBuilder(loader.context).build(), true));
        for (int i = 0; i < 1000 && outcome.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get();
    }

    @Test
    public void servesTheStubPageThenTheKeptCopyWhenTheServerIsDown() throws Exception {
        ApiStubServer server = null;
        server = TestServer.start();
        server.shopping.addMessage("Shop closed on 1 May", "");
        server.shopping.menuBanners.add(ShoppingEndpoints.banner("Bags", "http://127.0.0.1:18080/bags.png", "http://127.0.0.1:18080/bags"));
        server.shopping.categories.put("Kitchen", List.of(ShoppingEndpoints.banner("Pot", "", "http://127.0.0.1:18080/pot"),
                ShoppingEndpoints.banner("Cup", "", "")));
        ShoppingPageLoader loader = new ShoppingPageLoader(ApplicationProvider.getApplicationContext());
        AtomicReference<Object> cached = new AtomicReference<>();
        ShoppingPageInfo page;
        try {
            page = new ShoppingPageInfo((JSONObject) load(loader, cached));
            assertNull(cached.get());
        } finally {
            server.stop();
        }
        assertEquals("Shop closed on 1 May", page.maintenanceList.get(0).message);
        assertEquals("http://127.0.0.1:18080/bags", page.menuBannerList.get(0).linkUrl);
        assertEquals(2, page.categoryItems.get(0).articleList.size());
        assertEquals(0, page.specialArticleList.size());

        // The port stays held, so no other build's stub server answers in place of the stopped one.
        final ServerSocket stopped = new ServerSocket(18080, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) stopped.accept().close();
            } catch (IOException e) {
                // closed
            }
        }).start();
        try {
            assertEquals("failure", load(loader, cached));
        } finally {
            stopped.close();
        }
        assertEquals("Bags", new ShoppingPageInfo((JSONObject) cached.get()).menuBannerList.get(0).title);
        assertEquals("Kitchen", loader.cachedPageInfo().categoryItems.get(0).name);
        loader.getCacheFile(loader.cacheKey).delete();
        assertNull(loader.cachedPageInfo());
    }
}
