/*
 * Reads a favourite article's id, title, image, link and date with optString, so a missing key
 * gives "". listOf builds a list in the array's order.
 */
package net.velnebex.passport.android.model.favorite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An article the member marked as a favourite.
 */
public class FavoriteArticle {
    public String id;
    public String title;
    public String imageUrl;
    public String linkUrl;
    public String publishDate;

    public FavoriteArticle(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        imageUrl = json.optString("imageUrl");
        linkUrl = json.optString("linkUrl");
        publishDate = json.optString("publishDate");
    }

    public static List<FavoriteArticle> listOf(JSONArray array) {
        List<FavoriteArticle> list = new ArrayList<>();
        // A null array gives an empty list; otherwise the list holds one article per element.
        for (int i = 0; array != null && i < array.length(); i++) list.add(new FavoriteArticle(array.optJSONObject(i)));
        return list;
    }
}
