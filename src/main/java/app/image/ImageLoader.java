/*
 * Loads images on a shared pool of three threads with one shared OkHttp client. loadImage and load
 * queue work on the pool, which reads the cache through decodeBitmap, falls back to download,
 * scales the result and posts it to the main thread through a Handler. download is the only path
 * that writes to FileCacheUtil, and it writes only bytes that decode to a bitmap. Views are
 * touched only on the main thread.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import b.y.w;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads images over HTTP into views and into the file cache (FileCacheUtil), and decodes
 * cached images. Downloads run on a background thread; results arrive on the main thread.
 */
public class ImageLoader {

    /** Receives the loaded image, or null when it could not be loaded. */
    public interface ImageLoadCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * One client serves all downloads, so its connections and threads are shared.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * At most three images load at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /** loadImage for an image that is always set (not a user icon). */
    public static void loadImage(Context context, String url, Drawable placeholder, ImageView target,
                                 ProgressBar progress, int width, int height, ImageLoadCallback callback,
                                 boolean useCache) {
        // iconImageSet is passed as true, so this overload returns early only for an empty URL.
        loadImage(context, url, placeholder, target, progress, width, height, callback, useCache, true);
    }

    /**
     * Shows the placeholder in target, then loads url (from the IMAGE cache when useCache and it is
     * there, else over HTTP, keeping a copy in the cache when useCache) and hides progress. The
     * image goes to callback, or into target when there is no callback. width and height scale it
     * when both are positive (-1: as loaded). Without iconImageSet (the user has no own icon) the
     * placeholder stays and nothing is loaded.
     */
    public static void loadImage(Context context, final String url, Drawable placeholder, final ImageView target,
                                 final ProgressBar progress, final int width, final int height,
                                 final ImageLoadCallback callback, final boolean useCache, boolean iconImageSet) {
        if (placeholder != null && target != null) {
            // The placeholder is set before the checks, so the view shows it at once, even when
            // nothing is loaded, instead of an earlier image of a reused view.
            target.setImageDrawable(placeholder);
        }
        if (!iconImageSet || TextUtils.isEmpty(url)) {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
            return;
        }
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // The application context is kept instead of the caller's, so the background task holds no
        // reference to an activity.
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // -1 leaves the cached image at its stored size, because scaling happens once,
                // below, for both sources.
                Bitmap cached = useCache ? decodeBitmap(appContext, url, -1, FileCacheUtil.CacheFileType.IMAGE) : null;
                // The URL is downloaded only on a cache miss; with useCache false the type is
                // null, so download writes nothing.
                final Bitmap bitmap = scale(cached != null ? cached
                        : download(appContext, url, useCache ? FileCacheUtil.CacheFileType.IMAGE : null), width, height);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                        // The callback takes precedence over target: when there is a callback, the
                        // view is left to the caller, even when bitmap is null.
                        if (callback != null) {
                            callback.onBitmapLoaded(bitmap);
                        } else if (bitmap != null && target != null) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads url into the folder of type (replacing an older copy) and hands the image to
     * callback on the main thread.
     */
    public void load(Context context, final String url, final ImageLoadCallback callback, final int width,
                     final int height, final FileCacheUtil.CacheFileType type) {
        // Unlike loadImage, this never reads the cache first and always downloads.
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = scale(download(appContext, url, type), width, height);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // callback is called without a null check, so it must not be null.
                        callback.onBitmapLoaded(bitmap);
                    }
                });
            }
        });
    }

    /**
     * The cached image of url in the folder of type, size x size when size is positive, or null
     * when it is not cached.
     */
    public static Bitmap decodeBitmap(Context context, String url, int size, FileCacheUtil.CacheFileType type) {
        String path = FileCacheUtil.getCachedFilePath(context, url, type);
        // A missing file gives null without an attempt to decode; decodeFile itself also returns
        // null for data it can't decode.
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        // A size of 64 gives a 64 x 64 image, while -1 or 0 returns the image as decoded.
        return scale(bitmap, size, size);
    }

    /** The image at url, written to the folder of cacheType unless it is null; null on failure. */
    private static Bitmap download(Context context, String url, FileCacheUtil.CacheFileType cacheType) {
        // try-with-resources closes the response on every path, including the early return.
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                w.debugLog("image not loaded (" + response.code() + "): " + url);
                return null;
            }
            byte[] data = body.bytes();
            // decodeByteArray returns null for bytes that are not an image, and in that case
            // nothing is cached.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && cacheType != null) {
                FileCacheUtil.write(context, url, data, cacheType);
            }
            return bitmap;
        } catch (IOException | IllegalArgumentException e) {
            w.debugLog("image not loaded: " + url + " " + e.getMessage());
            return null;
        }
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        // Both sides must be positive; width 100 with height -1 returns the bitmap unchanged.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The aspect ratio is not kept: a 200 x 100 image scaled to 50 x 50 is squeezed. The true
        // argument turns on filtering for a smoother result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
