/*
 * execute sends the shop ids as one comma-joined parameter. parse turns the reply's
 * nearbyInfoAllList into NearByInfoAllList objects, merges each raw entry, keyed by its shopId,
 * into a JSON object, and saves that object in the default SharedPreferences. getNearbyInfoList
 * reads the saved object back for a list of ids. getAllNearbyInfo returns the result held by the
 * base request. The saved object only grows: entries of shops missing from a later reply remain.
 */
package shared.app.android.core.api.nearby;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.api.ApiRequest;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.myshop.NearByInfoAllList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The information near the given shops. Each shop's entry of an OK reply is kept on the device, so
 * that getNearbyInfoList can show the kept entries of these shops when the network fails.
 */
public class NearbyInfoLoader extends ApiRequest<List<NearByInfoAllList>> {

    /**
     * Preference key of the saved JSON object, which maps each shopId to the last entry received
     * for it.
     */
    static final String KEPT = "nearbyInfoList";

    public List<String> shopIds = new ArrayList<>();

    public NearbyInfoLoader(Context context) {
        super(context);
    }

    public void setShopIds(List<String> shopIds) {
        this.shopIds = shopIds;
    }

    @Override
    public void execute() {
        RequestParams params = ApiParamsBuilder.create(context);
        // Example: ids ["12","34"] are sent as shopIds=12,34.
        params.values.put("shopIds", TextUtils.join(",", shopIds));
        send(new HttpClient(context).apiUrl(R.string.api_get_nearby_info), params);
    }

    @Override
    protected List<NearByInfoAllList> parse(JSONObject json) {
        JSONArray shops = json.optJSONArray("nearbyInfoAllList");
        // A missing array counts as empty, so the saved object is written back unchanged and an
        // empty list is returned.
        if (shops == null) shops = new JSONArray();
        JSONObject kept = kept();
        List<NearByInfoAllList> list = new ArrayList<>();
        try {
            for (int i = 0; i < shops.length(); i++) {
                // put replaces any earlier entry with the same shopId, so the newest reply wins.
                kept.put(shops.getJSONObject(i).optString("shopId"), shops.getJSONObject(i));
                list.add(new NearByInfoAllList(shops.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A non-object element stops the whole parse before the apply below, so nothing from
            // this reply is saved.
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEPT, kept.toString()).apply();
        return list;
    }

    public List<NearByInfoAllList> getAllNearbyInfo() {
        return result;
    }

    /**
     * The kept entries of these shops, in their order; empty when none is kept.
     */
    public List<NearByInfoAllList> getNearbyInfoList(List<String> shopIds) {
        JSONObject kept = kept();
        List<NearByInfoAllList> list = new ArrayList<>();
        for (String id : shopIds) {
            // Ids with no saved entry are skipped rather than added as empty items, so the result
            // can be shorter than shopIds.
            if (kept.optJSONObject(id) != null) list.add(new NearByInfoAllList(kept.optJSONObject(id)));
        }
        return list;
    }

    JSONObject kept() {
        try {
            // Saved text that does not parse falls back to an empty object instead of failing the
            // caller.
            return new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString(KEPT, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
