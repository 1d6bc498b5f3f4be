/*
 * Chains a second check-in animation after the first one ends, then clears the stamp overlay and
 * may offer to follow the checked-in shop. When the first animation ends, the follow-up animation
 * is loaded and started on the layout. Its own end handler removes the stamp image, clears the
 * layout's tint and click handling, and records the shop as the fragment's selected shop. It then
 * shows a follow dialog only when the shop is not already among the fragment's favorites and its
 * country code is "tw" in any letter case.
 */
package app.shop.map;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.fragment.shopSearch.CheckInShopFollowDialogFragment;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import tw.com.mujipassport.android.app.R;

/**
 * Check-in animation listener
 */
public class CheckInAnimationListener implements Animation.AnimationListener {
    public final ShopSearchFragment fragment;
    public final RelativeLayout layout;
    public final ImageView stampView;
    public final Shop shop;

    public CheckInAnimationListener(ShopSearchFragment fragment, RelativeLayout layout, ImageView stampView, Shop shop) {
        this.fragment = fragment;
        this.layout = layout;
        this.stampView = stampView;
        this.shop = shop;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Loads through the fragment's activity, so the fragment must still be attached when the
        // first animation ends.
        Animation afterAnimation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.checkin_action_after);
        afterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.removeView(stampView);
                // Color 0 is fully transparent, so the overlay tint goes away while the layout
                // itself stays in place.
                layout.setBackgroundColor(0);
                layout.setClickable(false);

                fragment.selectedShop = shop;

                List<FavoriteStore> followStores = fragment.favoriteStores;
                boolean isFollowingShop = false;
                // A null or empty favorites list leaves isFollowingShop false, so the dialog can
                // still appear.
                if (followStores != null && followStores.size() != 0) {
                    for (FavoriteStore favoriteStore : fragment.favoriteStores) {
                        // If the check-in shop is already favorite, then don't show follow dialog
                        if (fragment.selectedShop.shopCode.equals(favoriteStore.shopCode)) {
                            isFollowingShop = true;
                            break;
                        }
                    }
                }

                if (!isFollowingShop) {
                    // Lower-casing makes "TW", "Tw" and "tw" all match, so shops in that country
                    // get the follow offer.
                    if ("tw".equals(fragment.selectedShop.countryCode.toLowerCase())) {
                        CheckInShopFollowDialogFragment.OnClickListener listener = fragment.followDialogListener;
                        CheckInShopFollowDialogFragment dialog = new CheckInShopFollowDialogFragment();
                        Bundle args = new Bundle();
                        // The fragment's click listener is passed as a Parcelable argument under
                        // "key_dialog_click". The target fragment is set so that the dialog can
                        // refer back to this fragment.
                        args.putParcelable("key_dialog_click", listener);
                        dialog.setArguments(args);
                        dialog.setTargetFragment(fragment, 0);
                        dialog.showDialog(fragment.getFragmentManager());
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        layout.startAnimation(afterAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
