/*
 * Completes a NearbyShopRequest for the checked-in shops. Each callback finishes the task and
 * hides the loading view. It then either stores the task's shops in fragment.checkInShops and
 * shows them, or shows the data-loading error and passes null to showCheckInShops. The task given
 * to the constructor is the one whose results are read.
 */
package app.shop.map;

import app.api.ApiRequest;
import app.api.NearbyShopRequest;

import b.y.w;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Hands the loaded shops to the fragment, or shows an error message and null when the request fails.
 */
public class CheckInShopsCallback implements ApiRequest.ApiCallback {
    public final ShopSearchFragment fragment;
    public final NearbyShopRequest task;

    public CheckInShopsCallback(ShopSearchFragment fragment, NearbyShopRequest task) {
        this.fragment = fragment;
        this.task = task;
    }

    /**
     * Every path finishes the task and hides the loading view first. Error and failure then show a
     * message and pass null so the list shows its empty state.
     */
    @Override
    public void onError(int what) {
        w.W();
        // finish runs before any UI update on each path, so the task is already closed even if a
        // later fragment call throws.
        task.finish();
        fragment.setLoadingVisible(false);
        // Only the success path in this callback replaces checkInShops. Error and failure leave
        // its previous value in place and only change what is displayed.
        fragment.showErrorMessage(fragment.getString(R.string.api_error_message_failed_get_data));
        fragment.showCheckInShops(null);
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        task.finish();
        fragment.setLoadingVisible(false);
        // The shops are stored on the fragment before they are displayed.
        fragment.checkInShops = task.getShops();
        fragment.showCheckInShops(fragment.checkInShops);
    }

    @Override
    public void onFailure(ApiRequest<?> task) {
        w.W();
        // this.task is needed because the parameter named task shadows the field.
        this.task.finish();
        fragment.setLoadingVisible(false);
        fragment.showErrorMessage(fragment.getString(R.string.api_error_message_failed_get_data));
        fragment.showCheckInShops(null);
    }
}
