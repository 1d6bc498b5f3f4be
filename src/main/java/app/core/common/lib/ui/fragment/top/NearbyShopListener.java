/*
 * Sends every outcome of the nearby-shop request to TopFragment.openDefaultTab, so the top screen
 * opens a tab even when the request fails or returns an error code. The choice of tab is left to
 * openDefaultTab.
 */
package app.core.common.lib.ui.fragment.top;

import app.api.ApiRequest;

import net.velnebex.passport.android.view.fragment.top.TopFragment;

import org.json.JSONObject;

/**
 * Result of the tab router's nearby-shop search: whatever the outcome the default tab opens, the
 * membership card when the request holds shops, else my shop.
 */
public class NearbyShopListener implements ApiRequest.ApiCallback {
    public final TopFragment fragment;

    public NearbyShopListener(TopFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject json) {
        TopFragment.openDefaultTab(fragment);
    }

    @Override
    public void onError(int code) {
        TopFragment.openDefaultTab(fragment);
    }

    @Override
    public void onFailure(ApiRequest<?> request) {
        TopFragment.openDefaultTab(fragment);
    }
}
