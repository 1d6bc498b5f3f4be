/*
 * Completes a NearbyShopRequest for the nearby shops. Every outcome finishes the task and hides
 * the loading view. On success task.getShops() is saved in fragment.nearShops and shown, while
 * error and failure pass null to showNearShops. The constructor's task is the request whose
 * results are read.
 */
package app.shop.map;

import app.api.ApiRequest;
import app.api.NearbyShopRequest;

import b.y.w;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import org.json.JSONObject;

/**
 * Hands the loaded shops, or null when the request fails, to the fragment.
 */
public class NearShopsCallback implements ApiRequest.ApiCallback {
    public final ShopSearchFragment fragment;
    public final NearbyShopRequest task;

    public NearShopsCallback(ShopSearchFragment fragment, NearbyShopRequest task) {
        this.fragment = fragment;
        this.task = task;
    }

    /**
     * Unlike CheckInShopsCallback, no error message is shown here; the fragment only gets null.
     */
    @Override
    public void onError(int what) {
        w.W();
        // Finishing first means the task is closed on every path before the fragment is touched.
        task.finish();
        fragment.setLoadingVisible(false);
        fragment.showNearShops(null);
    }

    @Override
    public void onSuccess(JSONObject response) {
        w.W();
        task.finish();
        fragment.setLoadingVisible(false);
        // The loaded shops are stored in nearShops before showNearShops renders them.
        fragment.nearShops = task.getShops();
        fragment.showNearShops(fragment.nearShops);
    }

    @Override
    public void onFailure(ApiRequest<?> task) {
        w.W();
        // this.task refers to the field, because the parameter shadows it.
        this.task.finish();
        fragment.setLoadingVisible(false);
        // fragment.nearShops is not changed here, so it still holds the last successful result
        // while the view shows nothing.
        fragment.showNearShops(null);
    }
}
