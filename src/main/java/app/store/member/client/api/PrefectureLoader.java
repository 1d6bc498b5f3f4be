/*
 * Fetches the member's check-in regions from the server and turns the reply into ShopCheckin
 * objects. execute posts only the base parameters to the prefecture-list URL, and parse turns the
 * reply into one ShopCheckin per array element. getItems is meant to be read after a reply has
 * come back, and it never returns null.
 */
package app.store.member.client.api;

import android.content.Context;

import app.api.ApiRequest;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.loyalty.model.ShopCheckin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Loads the member's stamps by region: one entry per country (3-letter country_pref_cd) or
 * prefecture (2-letter code) where the member has checked in.
 */
public class PrefectureLoader extends ApiRequest<List<ShopCheckin>> {

    public PrefectureLoader(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        send(new HttpClient(context).apiUrl(R.string.api_get_check_in_prefecture_list), new ApiParamsBuilder(context).build());
    }

    @Override
    protected List<ShopCheckin> parse(JSONObject json) {
        List<ShopCheckin> items = new ArrayList<>();
        // A reply without prefectureList, or with it not an array, gives an empty list rather than
        // an error.
        JSONArray list = json.optJSONArray("prefectureList");
        for (int i = 0; list != null && i < list.length(); i++) {
            ShopCheckin checkin = new ShopCheckin();
            checkin.parse(list.optJSONObject(i));
            items.add(checkin);
        }
        return items;
    }

    /**
     * The entries of the last reply, or an empty list before one.
     */
    public List<ShopCheckin> getItems() {
        return result == null ? new ArrayList<ShopCheckin>() : result;
    }
}
