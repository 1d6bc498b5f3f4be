/*
 * Reads one favourite event's fields with optString, so a missing key becomes "". listOf turns an
 * array into a list of events in the array's order.
 */
package net.velnebex.passport.android.model.favorite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An event the member marked as a favourite. publishDate is the event's date (yyyyMMddHHmmss).
 */
public class FavoriteEvent {
    public String id;
    public String title;
    public String imageUrl;
    public String linkUrl;
    public String publishDate;

    public FavoriteEvent(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        imageUrl = json.optString("imageUrl");
        linkUrl = json.optString("linkUrl");
        publishDate = json.optString("publishDate");
    }

    public static List<FavoriteEvent> listOf(JSONArray array) {
        List<FavoriteEvent> list = new ArrayList<>();
        // The null check is part of the loop condition, so a null array returns an empty list
        // instead of failing.
        for (int i = 0; array != null && i < array.length(); i++) list.add(new FavoriteEvent(array.optJSONObject(i)));
        return list;
    }
}
