/*
 * Receives the loaded stamp image, hides the transparent loading indicator, and hands a bitmap to
 * the fragment's stamp animation together with the stamp card, image view and shop. A loaded
 * bitmap is scaled to the fixed animation width with its aspect ratio kept. When loading yields
 * null, the bundled default stamp drawable is decoded and used unscaled.
 */
package app.shop.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import app.image.ImageLoader;
import app.loyalty.model.StampCard;

import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import tw.com.mujipassport.android.app.R;

/**
 * The bitmap callback for the stamp animation.
 */
public class StampBitmapCallback implements ImageLoader.ImageLoadCallback {
    public final ShopSearchFragment fragment;
    public final StampCard stampTarget;
    public final ImageView imageView;
    public final Shop shop;

    public StampBitmapCallback(ShopSearchFragment fragment, StampCard stampTarget, ImageView imageView, Shop shop) {
        this.fragment = fragment;
        this.stampTarget = stampTarget;
        this.imageView = imageView;
        this.shop = shop;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // remove loading sign
        ShopSearchFragment.setTransLoadingVisible(fragment, fragment.getView(), false);

        if (bitmap != null) {
            int width = fragment.getResources().getDimensionPixelSize(R.dimen.animation_stamp_width);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    width,
                    bitmap.getHeight() * width / bitmap.getWidth(),
                    false);
            ShopSearchFragment.showStampAnimation(fragment, stampTarget, scaledBitmap, imageView, shop);
        } else {
            ShopSearchFragment.showStampAnimation(fragment, stampTarget,
                    BitmapFactory.decodeResource(fragment.getResources(), R.drawable.chk_stamp), imageView, shop);
        }
    }
}
