/*
 * Handles a tap on one shop's check-in button. It first logs an analytics page view, then sends a
 * check-in request for the shop code, with stamp id "1", through the adapter's shared
 * CheckInLoader. On success it records the check-in on the loader and switches the row to the
 * checked-in state with bindCheckedIn. It then stores the shop name under lastCheckInStoreName in
 * the default preferences and shows the stamp animation, either after loading a remote stamp image
 * or at once with the bundled chk_stamp drawable. onFailure and onError both show the generic API
 * failure message on the host ShopSearchFragment.
 */
package f.a.a.a.e0.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiCallback;
import app.api.CheckInCallback;
import app.api.CheckInLoader;
import app.api.params.ApiParamsBuilder;
import app.loyalty.model.StampCard;
import app.loyalty.model.tracking.TrackingEvent;
import app.image.ImageLoader;
import app.net.RequestParams;
import app.shop.map.StampBitmapCallback;
import app.util.AnalyticsTracker;
import app.url.UrlBuilder;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * This class implements a method on onClickListener that defines the check in button
 * click behaviour
 */
public class CheckInClickListener implements View.OnClickListener {

    /**
     * Click handler for one shop's check-in button. holder is that row's view holder, which is
     * switched to the disabled state after a successful check-in.
     */
    public final Shop shop;
    /**
     * The adapter supplies the loader, both host references and bindCheckedIn.
     */
    public final CheckInShopAdapter adapter;
    public final CheckInShopAdapter.CheckInViewHolder holder;

    public CheckInClickListener(CheckInShopAdapter adapter, Shop shop, CheckInShopAdapter.CheckInViewHolder holder) {
        this.adapter = adapter;
        this.shop = shop;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {

        // adapter.eventHost must be a CheckInEventCallback and adapter.resultHost must be a
        // CheckInResultCallback. The casts here and in the callbacks throw otherwise.
        final String shopName = shop.shopName;
        ShopSearchFragment.CheckInEventCallback eventCallback =
                (ShopSearchFragment.CheckInEventCallback) adapter.eventHost;
        // The context, the activity and the fragment all come from one host fragment. If that
        // fragment is detached, getContext and getActivity return null.
        Context context = eventCallback.fragment.getContext();
        AnalyticsTracker tracker = new AnalyticsTracker(context);
        FragmentActivity activity = eventCallback.fragment.getActivity();
        Fragment fragment = eventCallback.fragment;
        // The page name is the check-in page string, formatted with the country code, with the
        // shop name appended. The event carries the shop name and the check-in event name.
        tracker.trackPage(activity,
                fragment.getString(R.string.page_name_shop_search_check_in,
                        fragment.getString(R.string.adobe_country_code)) + shopName,
                new TrackingEvent(null, shopName, null, null, null,
                        eventCallback.fragment.getString(R.string.events_shop_search_check_in)));

        CheckInLoader loader = adapter.checkInLoader;

        final String shopCode = shop.shopCode;
        ApiCallback callback = new ApiCallback() {

            @Override
            public void onFailure(String message) {
                b.y.w.W();
                ShopSearchFragment searchFragment =
                        ((ShopSearchFragment.CheckInResultCallback) adapter.resultHost).fragment;
                searchFragment.showErrorMessage(searchFragment.getString(R.string.api_error_message_failed));
            }

            @Override
            public void onSuccess(JSONObject response) {
                adapter.checkInLoader.recordCheckIn(shop.shopCode);
                // StampCard is built from the response JSON. It provides the stamp image URL and
                // the data that the animation receives.
                StampCard stampCard = new StampCard(response);
                adapter.bindCheckedIn(holder);
                ShopSearchFragment.CheckInResultCallback resultCallback =
                        (ShopSearchFragment.CheckInResultCallback) adapter.resultHost;
                b.y.w.W();
                Context fragmentContext = resultCallback.fragment.getContext();
                String checkedInShopName = shop.shopName;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(fragmentContext).edit();
                editor.putString("lastCheckInStoreName", checkedInShopName);
                // commit writes synchronously and completes before the stamp display starts.
                editor.commit();
                // This ImageView is created in code and never added to a layout here. It is the
                // load target for the stamp bitmap and is passed on to the animation.
                ImageView stampView = new ImageView(resultCallback.fragment.getActivity());
                // A null or empty stamp URL from the fragment's resources selects the
                // bundled-image branch.
                if (stampCard.getStampImageUrl(resultCallback.fragment.getResources()) != null
                        && !stampCard.getStampImageUrl(resultCallback.fragment.getResources()).isEmpty()) {
                    ShopSearchFragment searchFragment = resultCallback.fragment;
                    String stampImageUrl = stampCard.getStampImageUrl(searchFragment.getResources());
                    // The image is loaded with the application context, null placeholders and -1
                    // sizes. StampBitmapCallback gets the same fragment, stamp card, view and shop
                    // that the bundled branch passes to showStampAnimation.
                    ImageLoader.loadImage(MujiApplication.appContext, stampImageUrl, null, stampView, null, -1, -1,
                            new StampBitmapCallback(searchFragment, stampCard, stampView, shop), false);
                } else {
                    // no stamp image url, so the bundled stamp image is shown
                    ShopSearchFragment searchFragment = resultCallback.fragment;
                    // In the bundled branch, the trans loading overlay is turned off here before
                    // the animation starts.
                    ShopSearchFragment.setTransLoadingVisible(searchFragment, searchFragment.getView(), false);
                    ShopSearchFragment.showStampAnimation(searchFragment, stampCard,
                            BitmapFactory.decodeResource(searchFragment.getResources(), R.drawable.chk_stamp),
                            stampView, shop);
                }
            }

            @Override
            public void onError(int statusCode) {
                b.y.w.W();
                ShopSearchFragment searchFragment =
                        ((ShopSearchFragment.CheckInResultCallback) adapter.resultHost).fragment;
                searchFragment.showErrorMessage(searchFragment.getString(R.string.api_error_message_failed));
            }
        };

        // The params start from the builder's common values for the loader's context, and shop_cd
        // and stamp_id are added on top.
        RequestParams params = ApiParamsBuilder.create(loader.context);
        params.values.put("shop_cd", shopCode);
        params.values.put("stamp_id", "1");

        // buildLocalizedUrl joins the corporate domain and the check-in path. CheckInCallback
        // wraps the callback together with the loader and the shop code.
        loader.request(
                UrlBuilder.buildLocalizedUrl(loader.context.getString(R.string.url_corporate_domain),
                        loader.context.getString(R.string.api_check_in)),
                new CheckInCallback(loader, callback, shopCode),
                params,
                false);
    }
}
