/*
 * History pages are asked for by nextPage, and parse appends each page's rows to the single items
 * list, which result also points to; nextPage and hasNextPage move only on an OK reply. request()
 * and recordCheckIn stand apart from paging: the first sends a call through the same client, the
 * second rewrites the preference.
 */
package app.api;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.params.ApiParamsBuilder;
import app.loyalty.model.ShopCheckin;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The member's check-ins: execute() loads the history one page after another into getItems(),
 * request(...) sends the check-in itself, and recordCheckIn keeps the time of the latest check-in
 * per shop in the preference "checkinShops" (JSON shop code to epoch ms), which tells the shop
 * lists whether a shop was already checked in today.
 */
public class CheckInLoader extends ApiRequest<List<ShopCheckin>> {

    public boolean hasNextPage;
    public int nextPage = 1;
    final List<ShopCheckin> items = new ArrayList<>();

    public CheckInLoader(Context context) {
        super(context);
    }

    /**
     * Loads the next page; its rows are appended to getItems().
     */
    @Override
    public void execute() {
        RequestParams params = new ApiParamsBuilder(context).build();
        // nextPage starts at 1 and is raised only in parse, so after a failed page the next
        // execute() asks for the same page again.
        params.values.put("page", String.valueOf(nextPage));
        send(client.apiUrl(R.string.api_get_check_in_history), params);
    }

    @Override
    protected List<ShopCheckin> parse(JSONObject json) {
        JSONArray list = json.optJSONArray("checkinList");
        // A reply without checkinList adds no rows but still counts as a loaded page.
        for (int i = 0; list != null && i < list.length(); i++) {
            ShopCheckin checkin = new ShopCheckin();
            checkin.parse(list.optJSONObject(i));
            items.add(checkin);
        }
        // A missing hasNext reads as false, which ends paging.
        hasNextPage = json.optBoolean("hasNext");
        nextPage++;
        // The same list instance is returned each time. Example: two pages of 20 rows leave 40
        // items and nextPage at 3.
        return items;
    }

    /**
     * Every row loaded so far, in one list that grows with each page.
     */
    public List<ShopCheckin> getItems() {
        return items;
    }

    public JSONObject request(String url, app.api.ApiCallback callback, RequestParams params, boolean useCache) {
        return client.request(url, callback, params, useCache);
    }

    public void recordCheckIn(String shopCode) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("checkinShops", "");
        JSONObject times;
        try {
            // An empty or unset preference starts a new object; there is one entry per shop code,
            // so a second check-in at a shop overwrites its time.
            times = new JSONObject(saved == null || saved.isEmpty() ? "{}" : saved);
            times.put(shopCode, System.currentTimeMillis());
        } catch (JSONException e) {
            // If the saved text can't be parsed or the put fails, an empty object replaces what
            // was kept.
            times = new JSONObject();
        }
        // commit() writes synchronously, so the time is saved before CheckInCallback passes the
        // outcome on.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("checkinShops", times.toString()).commit();
    }
}
