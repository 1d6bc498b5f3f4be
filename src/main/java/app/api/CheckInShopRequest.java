package app.api;

import android.content.Context;

import app.api.params.ApiParamsBuilder;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.Shop;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Loads the shops where the member has checked in, the latest first.
 */
public class CheckInShopRequest extends ApiRequest<List<Shop>> {

    public CheckInShopRequest(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        send(client.apiUrl(R.string.api_get_checkin_shop_list), new ApiParamsBuilder(context).build());
    }

    @Override
    protected List<Shop> parse(JSONObject json) {
        return NearbyShopRequest.parseShops(json);
    }

    /**
     * The shops of the last reply, or an empty list before one; never null.
     */
    public List<Shop> getShops() {
        if (result == null) result = new ArrayList<>();
        return result;
    }
}
