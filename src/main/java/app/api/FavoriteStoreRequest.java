/*
 * Each OK load writes the reply's list as JSON text under the preference key KEPT, and
 * getCachedFavoriteStores and saveFavoriteStore read that text back through kept(). follow and
 * request go through the same client but touch neither KEPT nor result.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.FavoriteStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The shops the member follows: execute() loads the list (kept on the device for when the network
 * fails), follow(...) follows a shop (result 301: already followed), request(...) sends another
 * call of the shop-follow API.
 */
public class FavoriteStoreRequest extends ApiRequest<List<FavoriteStore>> {

    static final String KEPT = "favoriteStoreList";

    public FavoriteStoreRequest(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        send(client.apiUrl(R.string.api_get_favorite_store_list), ApiParamsBuilder.create(context));
    }

    @Override
    protected List<FavoriteStore> parse(JSONObject json) {
        JSONArray stores = json.optJSONArray("favoriteStoreList");
        // A reply without the list is kept as an empty array, so after any OK load the cached list
        // is empty, not null.
        if (stores == null) stores = new JSONArray();
        // apply() writes to disk in the background, but the in-memory preferences hold the new
        // text at once, so a read through kept() right after sees it.
        prefs().edit().putString(KEPT, stores.toString()).apply();
        return listOf(stores);
    }

    public List<FavoriteStore> getResult() {
        return result;
    }

    /**
     * The list of the last load, or null before one.
     */
    public List<FavoriteStore> getCachedFavoriteStores() {
        JSONArray kept = kept();
        return kept == null ? null : listOf(kept);
    }

    /**
     * Adds a shop just followed to the kept list.
     */
    public void saveFavoriteStore(FavoriteStore store) {
        JSONArray kept = kept();
        // An absent or unreadable kept list starts a new array; nothing checks whether the store
        // is already there, so each call appends.
        prefs().edit().putString(KEPT, (kept == null ? new JSONArray() : kept).put(store.toJson()).toString()).apply();
    }

    public void follow(String shopCode, app.api.ApiCallback callback) {
        RequestParams params = ApiParamsBuilder.create(context);
        params.values.put("shopCode", shopCode);
        request(client.apiUrl(R.string.api_regist_favorite_store), callback, params, false);
    }

    public JSONObject request(String url, app.api.ApiCallback callback, RequestParams params, boolean useCache) {
        return client.request(url, callback, params, useCache);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    JSONArray kept() {
        try {
            // null covers both no kept list and text that isn't a JSON array.
            String kept = prefs().getString(KEPT, null);
            return kept == null ? null : new JSONArray(kept);
        } catch (JSONException e) {
            return null;
        }
    }

    static List<FavoriteStore> listOf(JSONArray stores) {
        List<FavoriteStore> list = new ArrayList<>();
        for (int i = 0; i < stores.length(); i++) list.add(new FavoriteStore(stores.optJSONObject(i)));
        return list;
    }
}
