/*
 * Receives an image loader's result for the profile icon. A non-null bitmap is shown in the image
 * view and the progress bar is hidden. A null bitmap changes nothing, so the bar stays visible.
 */
package app.base;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

public class IconLoadListener implements ImageLoader.ImageLoadCallback {
    public final ImageView imageView;
    public final ProgressBar progressBar;

    public IconLoadListener(SideMenuFragment sideMenuFragment, ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }
}
