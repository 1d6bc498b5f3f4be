/*
 * Scales a loaded coupon bitmap to the card width while keeping its aspect ratio, shows it in the
 * card's image view and then hides the loading spinner. A null bitmap changes nothing, so the
 * spinner stays visible.
 */
package app.coupon;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import b.y.w;

import app.image.ImageLoader;

import tw.com.mujipassport.android.app.R;

public class CouponImageCallback implements ImageLoader.ImageLoadCallback {

    public final CouponCardAdapter adapter;
    public final ImageView image;
    public final ProgressBar loading;

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            // 表示幅に合わせ、縦横比を保ったまま拡縮する
            int dstWidth = adapter.displayWidth - adapter.context.getResources().getDimensionPixelSize(R.dimen.padding_large) * 4;
            // Multiplying before dividing keeps integer precision. E.g. with displayWidth 1080 and
            // padding 24, the width is 1080 − 96 = 984, and a 600×300 bitmap becomes 984×492.
            int dstHeight = bitmap.getHeight() * dstWidth / bitmap.getWidth();

            w.W();

            w.W();
            bitmap.getHeight();
            bitmap.getWidth();
            bitmap.getHeight();
            bitmap.getWidth();

            w.W();
            // createScaledBitmap needs both sizes above zero, so displayWidth must exceed four
            // times padding_large. Filtering is on, which gives smoother scaling.
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            scaledBitmap.getHeight();
            scaledBitmap.getWidth();
            scaledBitmap.getHeight();
            scaledBitmap.getWidth();

            w.W();
            image.setImageBitmap(scaledBitmap);

            // The spinner is hidden only after a bitmap has been set.
            loading.setVisibility(View.GONE);
        }
    }

    public CouponImageCallback(CouponCardAdapter adapter, ImageView image, ProgressBar loading) {
        super();
        this.adapter = adapter;
        this.image = image;
        this.loading = loading;
    }
}
