/*
 * Image-load callback for one banner row: it shows a loaded bitmap in the row's ImageView and
 * hides the row's progress bar.
 */
package app.shopping.listing;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * A null bitmap changes nothing here; the loader has hidden the progress bar already.
 */
public class BannerImageCallback implements ImageLoader.ImageLoadCallback {
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public BannerImageCallback(MenuBannerAdapter adapter, ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // Only a non-null bitmap is shown, and the spinner is hidden here too when one arrives.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
