/*
 * Reads one news entry from JSON, using optString defaults for the texts, and builds lists of
 * entries from an array. prepareNewsList then removes repeated articles from a mixed list in
 * place.
 */
package net.velnebex.passport.android.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One article or notice of the My shop tab, as the news list and news detail replies carry it.
 * type is "1" (MUJI), "2" (shop), "3" (notice) or starts with "EVENT"; followCount is null for an
 * article that can't be followed; publishDate is yyyyMMddHHmmss; shopEventEndFlag "1" marks an
 * ended shop event.
 */
public class News {
    public String newsId;
    public String type;
    public String title;
    public String description;
    public String imageUrl;
    public String linkUrl;
    public String publishDate;
    public String shopEventEndFlag;
    public Integer followCount;
    public boolean followed;

    public News(JSONObject json) {
        newsId = json.optString("newsId");
        type = json.optString("type");
        title = json.optString("title");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        linkUrl = json.optString("linkUrl");
        publishDate = json.optString("publishDate");
        shopEventEndFlag = json.optString("shopEventEndFlag");
        // isNull is true both for a missing key and for JSON null, and both give a null
        // followCount. Example: "followCount": 3 gives 3, while "followCount": null gives null.
        followCount = json.isNull("followCount") ? null : json.optInt("followCount");
        followed = json.optBoolean("followed");
    }

    public static List<News> listOf(JSONArray array) {
        List<News> list = new ArrayList<>();
        // The null check is part of the loop condition, so a null array returns an empty list.
        for (int i = 0; array != null && i < array.length(); i++) list.add(new News(array.optJSONObject(i)));
        return list;
    }

    /**
     * Prepares a list that mixes articles, notices and events for showing: an article that comes
     * more than once (posted for several followed shops) stays only where it first appears.
     */
    public static void prepareNewsList(List<News> list) {
        Set<String> seen = new HashSet<>();
        for (Iterator<News> it = list.iterator(); it.hasNext(); ) {
            // Set.add returns false for an id already seen, and that entry is then removed through
            // the iterator. Example: ids 10, 11, 10, 12 become 10, 11, 12. The list must support
            // removal.
            if (!seen.add(it.next().newsId)) it.remove();
        }
    }
}
