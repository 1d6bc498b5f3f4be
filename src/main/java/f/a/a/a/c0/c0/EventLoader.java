/*
 * A paged request built on the ApiRequest base. execute sends the next page number; parse appends
 * that page to the result held from earlier pages and advances the counter, so pages and hasMore
 * describe only what has arrived. remove uses the same HttpClient but leaves the loaded list
 * untouched.
 */
package f.a.a.a.c0.c0;

import android.content.Context;

import app.api.ApiRequest;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.favorite.FavoriteEvent;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The member's favourite events, newest favourite first, one page per execute() (the same page
 * again after a failure); getEvents() holds every page so far. remove(...) takes an event off the
 * favourites.
 */
public class EventLoader extends ApiRequest<List<FavoriteEvent>> {

    public final HttpClient http;
    public boolean hasMore;
    /**
     * The number of pages parsed so far; execute asks for pages + 1, so 0 requests page 1.
     */
    public int pages;

    public EventLoader(Context context) {
        super(context);
        http = new HttpClient(context);
    }

    @Override
    public void execute() {
        RequestParams params = ApiParamsBuilder.create(context);
        params.values.put("page", String.valueOf(pages + 1));
        send(http.apiUrl(R.string.api_get_favorite_event_list), params);
    }

    @Override
    protected List<FavoriteEvent> parse(JSONObject json) {
        // Reuses the earlier result so that pages accumulate; the first page starts a new list.
        List<FavoriteEvent> all = result == null ? new ArrayList<FavoriteEvent>() : result;
        all.addAll(FavoriteEvent.listOf(json.optJSONArray("favoriteEventList")));
        pages++;
        // optBoolean gives false when "hasNext" is missing, which ends paging.
        hasMore = json.optBoolean("hasNext");
        return all;
    }

    public List<FavoriteEvent> getEvents() {
        return result;
    }

    public void remove(String eventId, app.api.ApiCallback callback) {
        RequestParams params = ApiParamsBuilder.create(context);
        params.values.put("eventId", eventId);
        http.request(http.apiUrl(R.string.api_delete_favorite_event), callback, params, false);
    }
}
