/*
 * Runs when the favorite-store request for the recommend section ends. On success it sets
 * favoriteFlag to "1" on each shop in fragment.recommendShops whose shopCode appears in
 * request.getResult(), and trims that list to five. It then configures recommendRecycler and gives
 * it a FollowShopAdapter over the same list. Error and failure hide the recycler and show
 * recommendNoShopView instead. The list is changed in place, so the fragment and the adapter share
 * one list.
 */
package app.shop.map;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.api.ApiRequest;
import app.api.FavoriteStoreRequest;
import app.coupon.decoration.CouponItemDecoration;
import f.a.a.a.e0.checkin.FollowShopAdapter;

import b.y.w;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.model.FavoriteStore;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

/**
 * Marks the followed shops, keeps at most five of them and shows them in the list.
 */
public class RecommendShopsCallback implements ApiRequest.ApiCallback {
    public final ShopSearchFragment fragment;
    public final FavoriteStoreRequest request;

    public RecommendShopsCallback(ShopSearchFragment fragment, FavoriteStoreRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void onError(int what) {
        // Error and failure are handled the same way: the list is hidden and the no-shop view is
        // shown.
        w.W();
        // Error leaves recommendShops untouched, so no favoriteFlag is set and the list is not
        // trimmed.
        fragment.recommendRecycler.setVisibility(View.GONE);
        fragment.recommendNoShopView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        // i follows the for-each position so the matching element can be updated in place.
        int i=0;
        // Every recommended shop is compared with every favorite; with 10 shops and 4 favorites,
        // up to 40 comparisons run. A match only ever sets the flag to "1" and never clears a flag
        // already set.
        for (Shop recShop : fragment.recommendShops) {
            // Each favorite's shopCode must be non-null, or the equals call below throws
            // NullPointerException.
            for (FavoriteStore favShop : request.getResult()) {
                // The inner loop breaks on the first shop-code match, so each shop is marked at
                // most once.
                if (favShop.shopCode.equals(recShop.shopCode)) {
                    // get(i) is the same object as recShop, since i counts the for-each steps.
                    fragment.recommendShops.get(i).favoriteFlag ="1";
                    break;
                }
            }
            i++;
        }
        // Trimming from the end keeps the first five shops in their original order. For example,
        // with 8 shops, indices 7, 6 and 5 are removed and indices 0 to 4 remain.
        final int SHOP_LIST_MAX = 5;
        // lastIndex is read once and decremented with each removal, so it always points at the
        // current last element. With five or fewer shops the loop never runs.
        int lastIndex = fragment.recommendShops.size() - 1;
        while (fragment.recommendShops.size() > SHOP_LIST_MAX) {
            String shopCode = fragment.recommendShops.get(lastIndex).shopCode;
            w.W();
            fragment.recommendShops.remove(lastIndex--);
        }

        // On success the no-shop view is always hidden, even when the list is empty.
        fragment.recommendNoShopView.setVisibility(View.GONE);

        // The recycler is made visible before its layout manager and adapter are set; all of this
        // happens on the main callback path, before the first layout pass uses them.
        fragment.recommendRecycler.setVisibility(View.VISIBLE);
        fragment.recommendRecycler.setHasFixedSize(true);
        fragment.recommendRecycler.setNestedScrollingEnabled(false);
        fragment.recommendRecycler.addItemDecoration(new CouponItemDecoration(fragment.getResources()));
        fragment.recommendRecycler.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
        fragment.recommendShops.size();
        w.W();

        // The adapter gets the trimmed list, and the hosting activity must be a ModalActivity or
        // the cast throws ClassCastException.
        FollowShopAdapter adapter = new FollowShopAdapter(fragment.getContext(),
                (ModalActivity) fragment.getActivity(), fragment.recommendShops, fragment.followHost,
                fragment.unfollowHost,
                false,fragment.followLinkHost);
        // setAdapter replaces any adapter from an earlier success with one over the current list.
        fragment.recommendRecycler.setAdapter(adapter);
        // Notifying after setAdapter makes the list show the favoriteFlag changes made above.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(ApiRequest<?> task) {
        w.W();
        fragment.recommendRecycler.setVisibility(View.GONE);
        fragment.recommendNoShopView.setVisibility(View.VISIBLE);
    }
}
