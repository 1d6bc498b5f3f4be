/*
 * Shows a loaded bitmap in the card's image view and hides its progress bar once the image loader
 * hands the bitmap back.
 */
package app.myshop.article;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

public class CardImageCallback implements ImageLoader.ImageLoadCallback {
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public CardImageCallback(NearbyInfoAdapter adapter, ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap leaves the view untouched, so the progress bar stays visible.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
