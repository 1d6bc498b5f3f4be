/*
 * Handles a tap on a follow toggle. A CompoundButton flips its checked state before calling the
 * click listener, so checked here means follow and unchecked means unfollow. The listener shows
 * the modal progress, then either calls FavoriteStoreRequest.follow for the shop code or posts the
 * code as shop_list to the delete-favorite endpoint. Every callback hides the progress again.
 * Success sets RESULT_MEMBERSHIP_REFRESH on the host activity, and follow error 301 does the same.
 * Every other outcome flips the toggle back and shows the generic API failure message.
 */
package f.a.a.a.e0.checkin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.api.ApiCallback;
import app.api.FavoriteStoreRequest;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;
import app.ui.SafeClickListener;
import app.url.UrlBuilder;

import java.util.Arrays;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * This class implements a method on onClickListener that defines the follow button
 * click behaviour
 */
public class FollowToggleClickListener extends SafeClickListener {

    public final FollowShopAdapter adapter;
    public final FollowShopAdapter.FollowShopViewHolder holder;
    /**
     * This is the bind-time index, read again in each callback, so the shop looked up is whichever
     * one sits at that index when the response arrives.
     */
    public final int position;

    public FollowToggleClickListener(FollowShopAdapter adapter,
                                     FollowShopAdapter.FollowShopViewHolder holder,
                                     int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The progress is shown before either request and hidden in every callback of both paths.
        adapter.modalActivity.setProgressVisible(true);

        // register or delete the favorite store depending on the toggle state
        if (holder.followToggle.isChecked()) {
            // This uses adapter.api as it is at click time, which is the instance from the most
            // recent bind.
            adapter.api.follow(
                    adapter.shops.get(position).shopCode,
                    new ApiCallback() {
                        @Override
                        public void onError(int errorCode) {
                            b.y.w.W();
                            adapter.modalActivity.setProgressVisible(false);
                            // Error code 301 keeps the toggle checked and sets the membership
                            // refresh result, just like success. Any other code unchecks the
                            // toggle and shows the failure message.
                            if(errorCode == 301) {
                                String shopCode = adapter.shops.get(position).shopCode;
                                // followHost must be a ShopSearchFragment.FollowShopCallback.
                                // The unfollow path casts unfollowHost instead.
                                Activity activity = ((ShopSearchFragment.FollowShopCallback) adapter.followHost)
                                        .fragment.getActivity();
                                activity.setResult(MainActivity.RESULT_MEMBERSHIP_REFRESH, new Intent());
                            } else {
                                holder.followToggle.setChecked(false);
                                String shopCode = adapter.shops.get(position).shopCode;
                                ShopSearchFragment fragment =
                                        ((ShopSearchFragment.FollowShopCallback) adapter.followHost).fragment;
                                fragment.showErrorMessage(fragment.getString(R.string.api_error_message_failed));
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            b.y.w.W();
                            adapter.modalActivity.setProgressVisible(false);
                            String shopCode = adapter.shops.get(position).shopCode;
                            Activity activity = ((ShopSearchFragment.FollowShopCallback) adapter.followHost)
                                    .fragment.getActivity();
                            activity.setResult(MainActivity.RESULT_MEMBERSHIP_REFRESH, new Intent());
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            b.y.w.W();
                            adapter.modalActivity.setProgressVisible(false);
                            // A transport failure also restores the unchecked state the toggle had
                            // before the tap.
                            holder.followToggle.setChecked(false);
                            String shopCode = adapter.shops.get(position).shopCode;
                            ShopSearchFragment fragment =
                                    ((ShopSearchFragment.FollowShopCallback) adapter.followHost).fragment;
                            fragment.showErrorMessage(fragment.getString(R.string.api_error_message_failed));
                        }
                    }
            );
        } else {

            // This is a one-element list, but the loop below joins any number of codes.
            List<String> shopCodeList = Arrays.asList(adapter.shops.get(position).shopCode);
            FavoriteStoreRequest api = adapter.api;

            // unfollowHost must be a ShopSearchFragment.UnfollowShopCallback for these callbacks.
            ApiCallback deleteCallback = new ApiCallback() {
                @Override
                public void onError(int errorCode) {
                    b.y.w.W();
                    adapter.modalActivity.setProgressVisible(false);
                    // An unfollow error re-checks the toggle, mirroring the follow path's revert
                    // to unchecked.
                    holder.followToggle.setChecked(true);
                    String shopCode = adapter.shops.get(position).shopCode;
                    ShopSearchFragment fragment =
                            ((ShopSearchFragment.UnfollowShopCallback) adapter.unfollowHost).fragment;
                    fragment.showErrorMessage(fragment.getString(R.string.api_error_message_failed));
                }

                @Override
                public void onSuccess(JSONObject response) {
                    b.y.w.W();
                    adapter.modalActivity.setProgressVisible(false);
                    String shopCode = adapter.shops.get(position).shopCode;
                    Activity activity = ((ShopSearchFragment.UnfollowShopCallback) adapter.unfollowHost)
                            .fragment.getActivity();
                    // A successful unfollow also asks the caller to refresh membership, reaching
                    // the activity through unfollowHost.
                    activity.setResult(MainActivity.RESULT_MEMBERSHIP_REFRESH, new Intent());
                }

                @Override
                public void onFailure(String errorMessage) {
                    b.y.w.W();
                    adapter.modalActivity.setProgressVisible(false);
                    holder.followToggle.setChecked(true);
                    String shopCode = adapter.shops.get(position).shopCode;
                    ShopSearchFragment fragment =
                            ((ShopSearchFragment.UnfollowShopCallback) adapter.unfollowHost).fragment;
                    fragment.showErrorMessage(fragment.getString(R.string.api_error_message_failed));
                }
            };

            // Unfollow builds its request here with api's context, while follow goes through
            // FavoriteStoreRequest.follow.
            String url = UrlBuilder.buildLocalizedUrl(api.context.getString(R.string.url_corporate_domain),
                    api.context.getString(R.string.api_delete_favorite_store_list));
            RequestParams params = ApiParamsBuilder.create(api.context);
            // shop codes are sent as a comma separated list
            StringBuilder builder = new StringBuilder();
            for (String shopCode : shopCodeList) {
                builder.append(shopCode);
                builder.append(",");
            }
            // Removes the trailing comma: codes A and B build "A,B," and end as "A,B". With an
            // empty list, lastIndexOf would return -1 and deleteCharAt would throw, but here the
            // list always has exactly one code.
            builder.deleteCharAt(builder.lastIndexOf(","));
            String shopList = builder.toString();
            params.values.put("shop_list", shopList);
            // Sent with deleteCallback, and false as the last flag, the same call shape the
            // check-in request uses.
            api.request(url, deleteCallback, params, false);
        }
    }
}
