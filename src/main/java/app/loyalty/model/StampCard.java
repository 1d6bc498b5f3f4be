/*
 * Holds one stamp on a card, parsed from JSON in the constructor, and turns its image URL template
 * into a concrete URL for the device screen. getStampImageUrl fills a {size} placeholder with 375
 * or 500 depending on display density.
 */
package app.loyalty.model;

import android.content.res.Resources;

import b.y.w;

import org.json.JSONArray;
import org.json.JSONObject;

public class StampCard extends JsonEntity {

    public int mile;
    public int stampIndex;

    public String imageUrl;
    public String voiceoverImage;
    public JSONObject jsonObject;

    @Override
    public void parse(JSONObject json) {
        jsonObject = json;
        mile = getInt(json, "mile");
        getString(json, "checkin_datetime");
        stampIndex = getInt(json, "stamp_index");
        imageUrl = getString(json, "stamp_img");
        voiceoverImage = getString(json, "stamp_img_voiceover");
    }

    @Override
    public void parseArray(JSONArray jsonArray) {

    }

    public StampCard(JSONObject json) {
        this.parse(json);
    }

    /**
     * リソースの解像度に合わせて適切なSizeの画像URLを取得する
     */
    public String getStampImageUrl(Resources res) {
        // 空の場合は、そのまま空を返す
        if (imageUrl == null || imageUrl.isEmpty()) {
            w.W();
            return imageUrl;
        }
        // A density under 2 picks 375 and 2 or above picks 500; for example, at density 1.5 the
        // template img_{size}.png becomes img_375.png, and at 3.0 it becomes img_500.png.
        final int size;
        if (res.getDisplayMetrics().density < 2f) {
            size = 375;
        } else {
            size = 500;
        }
        // replace swaps every {size} occurrence; a URL without the placeholder comes back
        // unchanged.
        return imageUrl.replace("{size}", "" + size);
    }

    @Override
    public JSONObject getJson() {
        return jsonObject;
    }
}
