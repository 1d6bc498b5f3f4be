/*
 * Receives the result of an avatar image load, showing a non-null bitmap in the given ImageView
 * and hiding the ProgressBar; a null bitmap changes neither view, so the spinner stays visible.
 */
package app.settings;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

public class AvatarImageCallback implements ImageLoader.ImageLoadCallback {

    public final ImageView imageView;
    public final ProgressBar progressBar;

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        }
    }

    public AvatarImageCallback(MyPageFragment fragment, ImageView imageView, ProgressBar progressBar) {

        this.imageView = imageView;
        this.progressBar = progressBar;
    }
}
