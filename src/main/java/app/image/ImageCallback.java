/*
 * Callback for the start-up download of the default user icon; it never touches a view and only
 * reports whether a bitmap came back.
 */
package app.image;

import android.graphics.Bitmap;

import b.y.w;

/**
 * The callback of the default user icon download at start: the icon is kept in the
 * DEFAULT_USER_ICON cache, where the screens decode it later, so only the outcome is logged.
 */
public class ImageCallback implements ImageLoader.ImageLoadCallback {

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        w.debugLog(bitmap != null ? "default user icon cached" : "default user icon not loaded");
    }
}
