/*
 * Reads one card's texts with optString and its distance with optInt. A missing text is therefore
 * "", and a missing or non-numeric distance is 0.
 */
package net.velnebex.passport.android.model.myshop;

import org.json.JSONObject;

/**
 * One piece of information near a shop (an event, a place): its card and its link. distance is in
 * metres.
 */
public class NearbyInfoAll {
    public String imageUrl;
    public String subTitle;
    public String title;
    public int distance;
    public String linkUrl;

    public NearbyInfoAll(JSONObject json) {
        imageUrl = json.optString("imageUrl");
        subTitle = json.optString("subTitle");
        title = json.optString("title");
        distance = json.optInt("distance");
        linkUrl = json.optString("linkUrl");
    }
}
