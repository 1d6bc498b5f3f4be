/*
 * Wraps the generalList array: each object element becomes a GeneralItem, and the array itself is
 * kept for getJson and parcelling. The list can be built from the bare array, or through parse
 * from an object holding the array under generalList; both paths end in parseArray. Lookups scan
 * the items by key.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.loyalty.model.JsonEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The general list the backend serves at start: the terms (agreement) item with its consent items,
 * maintenance items and plain settings. It travels to AgreementActivity in an intent.
 */
public class GeneralList extends JsonEntity implements Parcelable {
    public List<GeneralItem> items;

    public JSONArray jsonArray;

    public GeneralList(JSONArray jsonArray) {
        parseArray(jsonArray);
    }

    @Override
    public void parse(JSONObject json) {
        parseArray(getJsonArray(json, "generalList"));
    }

    @Override
    public void parseArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        // The kept array and the items are replaced together, so after any parse both describe the
        // same data.
        items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item != null) items.add(new GeneralItem(item));
        }
    }

    /**
     * The terms item, or null when the list has none.
     */
    public GeneralItem getGeneralItem() {
        return findItem("agreement");
    }

    /**
     * The last item with this key, or null.
     */
    public GeneralItem findItem(String key) {
        GeneralItem found = null;
        // The scan runs to the end and keeps overwriting, so when keys repeat the later entry
        // wins. Example: with keys agreement, maintenance and agreement, the third item is
        // returned.
        for (GeneralItem item : items) {
            if (item.key.equals(key)) found = item;
        }
        return found;
    }

    @Override
    public JSONObject getJson() {
        try {
            // Puts the array back under generalList, the shape parse reads, so parsing this result
            // rebuilds the same items.
            return new JSONObject().put("generalList", jsonArray);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The bare array is written, which matches the array constructor that createFromParcel
        // calls.
        parcel.writeString(jsonArray.toString());
    }

    public static final Creator<GeneralList> CREATOR = new Creator<GeneralList>() {
        @Override
        public GeneralList createFromParcel(Parcel parcel) {
            try {
                return new GeneralList(new JSONArray(parcel.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public GeneralList[] newArray(int size) {
            return new GeneralList[size];
        }
    };
}
