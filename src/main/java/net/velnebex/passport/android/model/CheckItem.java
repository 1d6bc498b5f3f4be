/*
 * Parses one consent item from JSON and keeps the source object. It is parcelled by writing that
 * object as text and parsing it back, so a restored item equals a fresh parse of the same JSON.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.loyalty.model.JsonEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One consent item of the terms: its kind ("termsofuse", "privacypolicy") and where the terms page
 * shows it (an anchor, inside the frame frameId when there is one).
 */
public class CheckItem extends JsonEntity implements Parcelable {
    public String type;
    public String anchor;
    public String frameId;

    public JSONObject json;

    public CheckItem(JSONObject json) {
        parse(json);
    }

    @Override
    public void parse(JSONObject json) {
        // The source object is kept because getJson returns it and writeToParcel serialises it.
        // The parsed fields are never written separately.
        this.json = json;
        type = getString(json, "type");
        anchor = getString(json, "anchor");
        frameId = getString(json, "frameId");
    }

    @Override
    public void parseArray(JSONArray jsonArray) {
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
        // Only the JSON text is written, and createFromParcel rebuilds every field by parsing it
        // again. A field changed after parsing therefore comes back with its parsed value.
        parcel.writeString(json.toString());
    }

    public static final Creator<CheckItem> CREATOR = new Creator<CheckItem>() {
        @Override
        public CheckItem createFromParcel(Parcel parcel) {
            try {
                return new CheckItem(new JSONObject(parcel.readString()));
            } catch (JSONException e) {
                // The text in the parcel was written from a JSONObject, so a parse error is
                // rethrown unchecked instead of producing a null item.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public CheckItem[] newArray(int size) {
            return new CheckItem[size];
        }
    };
}
