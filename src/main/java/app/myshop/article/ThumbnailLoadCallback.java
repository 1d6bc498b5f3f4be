/*
 * Finishes a thumbnail load started in MyShopArticleAdapter. A non-null bitmap is set on the
 * card's image view and the progress bar is hidden. A null bitmap leaves both as they were, so the
 * progress bar stays visible.
 */
package app.myshop.article;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * 画像取得完了時のコールバック.
 * 取得が完了した時に、プログレスインジケータを非表示にする
 */
public class ThumbnailLoadCallback implements ImageLoader.ImageLoadCallback {

    public final ImageView imageView;

    public final ProgressBar progressBar;

    /**
     * The adapter argument is not stored.
     */
    public ThumbnailLoadCallback(ArticleListAdapter adapter, ImageView imageView, ProgressBar progressBar) {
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
