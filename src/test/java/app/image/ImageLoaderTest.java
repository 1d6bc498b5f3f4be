package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void downloadsIntoTheCallbackAndServesTheSecondLoadFromTheCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Context context = ApplicationProvider.getApplicationContext();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png";

            assertEquals(4, load(context, url).getWidth());
            assertEquals(3, load(context, url).getHeight());
            assertEquals(1, requests.get());
            assertTrue(new File(FileCacheUtil.getCachedFilePath(context, url, FileCacheUtil.CacheFileType.IMAGE)).isFile());
            assertNull(load(context, url.replace("banner", "none")));
        } finally {
            server.stop(0);
        }
    }

    private static Bitmap load(Context context, String url) throws InterruptedException {
        AtomicReference<Bitmap> result = new AtomicReference<>();
        AtomicInteger calls = new AtomicInteger();
        ImageLoader.loadImage(context, url, null, new ImageView(context), null, -1, -1, bitmap -> {
            result.set(bitmap);
            calls.incrementAndGet();
        }, true);
        for (int i = 0; i < 1000 && calls.get() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, calls.get());
        return result.get();
    }
}
