/*
 * execute builds the base params plus the type and the next page number and hands them to
 * ApiRequest's send; parse appends the returned page to result and advances pages. The pages
 * counter is the only paging state and moves only in parse, so a call that never reaches parse
 * asks for the same page next time.
 */
package app.api.news;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.ApiRequest;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.News;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The articles of the member's followed shops and MUJI's own, newest first, of one type ("1",
 * "2", "3"; null for all). Each execute() loads the page after those loaded (the same page again
 * after a failure); getResult() holds every page so far. The first page is kept on the device for
 * when the network fails.
 */
public class NewsListRequest extends ApiRequest<List<News>> {

    public final String type;
    /**
     * Taken from the reply's hasNext; false when the field is missing.
     */
    public boolean hasMore;
    /**
     * Pages loaded so far; execute asks for pages + 1, e.g. after two pages it sends page=3.
     */
    public int pages;

    public NewsListRequest(Context context, String type) {
        super(context);
        this.type = type;
    }

    @Override
    public void execute() {
        RequestParams params = ApiParamsBuilder.create(context);
        // Without a type no type field is sent at all.
        if (type != null) params.values.put("type", type);
        params.values.put("page", String.valueOf(pages + 1));
        // A throwaway HttpClient is created only to build the localized URL.
        send(new HttpClient(context).apiUrl(R.string.api_get_news_list), params);
    }

    @Override
    protected List<News> parse(JSONObject json) {
        JSONArray page = json.optJSONArray("newsList");
        // A reply without newsList counts as an empty page, yet it still advances pages.
        if (page == null) page = new JSONArray();
        // Appends to the list already held in result, so the returned list grows across calls.
        List<News> all = result == null ? new ArrayList<News>() : result;
        // Only page one is kept, under a key per type, so later pages never overwrite it and each
        // type keeps its own copy.
        if (pages == 0) PreferenceManager.getDefaultSharedPreferences(context).edit().putString(keptKey(), page.toString()).apply();
        all.addAll(News.listOf(page));
        pages++;
        hasMore = json.optBoolean("hasNext");
        return all;
    }

    public List<News> getResult() {
        return result;
    }

    /**
     * The first page of the last load, or null before one.
     */
    public List<News> getCachedNewsList() {
        try {
            String kept = PreferenceManager.getDefaultSharedPreferences(context).getString(keptKey(), null);
            return kept == null ? null : News.listOf(new JSONArray(kept));
        } catch (JSONException e) {
            return null;
        }
    }

    String keptKey() {
        // E.g. type "2" is kept under newsList2, and the list of all types under newsList.
        return "newsList" + (type == null ? "" : type);
    }
}
