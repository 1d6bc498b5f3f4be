/*
 * isSuccess also accepts 40001, so a maintenance reply goes through parse like an OK one. parse
 * stores the generalList array under the preference "generalList", and the query methods read
 * through getGeneralList, which prefers the parsed result and falls back to that stored text.
 * isUpdateRequired compares version parts the caller has already split.
 */
package app.api;

import android.content.Context;
import android.preference.PreferenceManager;

import app.net.RequestParams;
import app.api.params.ApiParamsBuilder;

import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Loads the general list (terms version and consent items, maintenance items, minimum app version,
 * default icon URL) and keeps the last one in the preferences. Result 40001 (maintenance) is a
 * valid reply too: it carries the maintenance item.
 */
public class GeneralListLoader extends ApiRequest<GeneralList> {

    public GeneralListLoader(Context context) {
        super(context);
    }

    /**
     * ApiCallback here is the nested ApiRequest.ApiCallback, whose onFailure receives this loader.
     */
    public GeneralListLoader(Context context, ApiCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public void execute() {
        RequestParams params = new ApiParamsBuilder(context).build();
        send(client.apiUrl(R.string.api_get_general_list), params);
    }

    @Override
    protected boolean isSuccess(int resultCode) {
        return resultCode == 0 || resultCode == 40001;
    }

    @Override
    protected GeneralList parse(JSONObject json) {
        JSONArray items = json.optJSONArray("generalList");
        if (items == null) items = new JSONArray();
        // commit() writes before parse returns; a reply without generalList stores an empty array,
        // replacing any earlier list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("generalList", items.toString()).commit();
        return new GeneralList(items);
    }

    /**
     * The list of the last reply, else the one kept from an earlier run, else null.
     */
    public GeneralList getGeneralList() {
        // result is set only by an OK or 40001 reply to this instance; a new loader reads the
        // stored text.
        if (result != null) return result;
        String kept = PreferenceManager.getDefaultSharedPreferences(context).getString("generalList", null);
        try {
            return kept == null ? null : new GeneralList(new JSONArray(kept));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * True when the list's terms version differs from the one the member last agreed to.
     */
    public boolean needsForcedAgreement() {
        GeneralList list = getGeneralList();
        GeneralItem terms = list == null ? null : list.getGeneralItem();
        // No list, no terms item or an empty version never forces agreement.
        if (terms == null || terms.version.isEmpty()) return false;
        // With nothing agreed yet the default "" differs from any non-empty version, so a first
        // run against version "3" returns true.
        String agreed = PreferenceManager.getDefaultSharedPreferences(context).getString("mujiPassportTermOfUseVersion", "");
        return !terms.version.equals(agreed);
    }

    /**
     * The lowest app version still served, e.g. "2.10.0", or "" when the list sets none.
     */
    public String getMinVersion() {
        GeneralList list = getGeneralList();
        GeneralItem item = list == null ? null : list.findItem("minversion");
        return item == null ? "" : item.value;
    }

    /**
     * Compares dotted versions part by part as numbers: ["2","9"] is below ["2","10"]. A missing or
     * non-numeric part counts as 0.
     */
    public boolean isUpdateRequired(String[] appVersion, String[] minVersion) {
        // Example: app ["3","0"] against min ["2","10","1"]: part 0 gives 3 > 2, so false at once.
        // Equal versions, "2.1" and "2.1.0" included, run out the loop and give false.
        for (int i = 0; i < Math.max(appVersion.length, minVersion.length); i++) {
            int app = i < appVersion.length ? number(appVersion[i]) : 0;
            int min = i < minVersion.length ? number(minVersion[i]) : 0;
            if (app != min) return app < min;
        }
        return false;
    }

    static int number(String part) {
        try {
            // trim() allows spaces around a part; "1b" or an empty part fails to parse and counts
            // as 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
