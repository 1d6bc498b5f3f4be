/*
 * Parses one general-list entry into text fields plus a list of CheckItem objects, and keeps the
 * source JSON. Which fields carry data depends on the entry's kind. Like CheckItem, it is
 * parcelled as its JSON text and rebuilt by parsing, so its consent items come back with it.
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
 * One entry of the general list. key tells its kind: "agreement" (terms version, apply date and
 * consent items), "maintenance" (message, link title and URL), or a plain value such as
 * "userdefaulticonurl" or "minversion".
 */
public class GeneralItem extends JsonEntity implements Parcelable {
    public String key;
    public String value;
    public String version;
    public String applyDate;
    public String description;
    public String message;
    public String linkTitle;
    public String url;
    public List<CheckItem> checkItems;

    public JSONObject json;

    public GeneralItem(JSONObject json) {
        parse(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        key = getString(json, "key");
        value = getString(json, "value");
        version = getString(json, "version");
        applyDate = getString(json, "applyDate");
        description = getString(json, "description");
        message = getString(json, "message");
        linkTitle = getString(json, "linkTitle");
        url = getString(json, "url");
        // The list must exist before parseArray adds to it. Each parse starts a new list, so items
        // from an earlier parse are not kept.
        checkItems = new ArrayList<>();
        parseArray(getJsonArray(json, "checkItems"));
    }

    @Override
    public void parseArray(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            // Array elements that are not JSON objects are skipped, so checkItems can be shorter
            // than the array. Example: an array holding an object, the number 5 and another object
            // gives two items.
            if (item != null) checkItems.add(new CheckItem(item));
        }
    }

    public List<CheckItem> getCheckItems() {
        // Returns the live list, not a copy, so a caller that changes it changes this item.
        return checkItems;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the source JSON is written, so the consent items travel inside it and are parsed
        // again in createFromParcel.
        parcel.writeString(json.toString());
    }

    public static final Creator<GeneralItem> CREATOR = new Creator<GeneralItem>() {
        @Override
        public GeneralItem createFromParcel(Parcel parcel) {
            try {
                return new GeneralItem(new JSONObject(parcel.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public GeneralItem[] newArray(int size) {
            return new GeneralItem[size];
        }
    };
}
