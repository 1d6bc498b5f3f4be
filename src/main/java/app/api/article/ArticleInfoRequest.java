/*
 * Two clients are in play: page loads use the base send(), so their replies go through parse and
 * callback, while follow, unfollow and requestCount use the extra http client and reply straight
 * to the caller's app.api.ApiCallback. parse appends each page to the list in result and counts
 * pages, so the next execute() asks for the page after the last one loaded.
 */
package app.api.article;

import android.content.Context;

import app.api.ApiRequest;
import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.favorite.FavoriteArticle;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * The member's favourite articles: follow/unfollow one, requestCount (reply "count": 1 when the
 * member has it as a favourite, else 0), and the list, newest favourite first, one page per
 * execute() (the same page again after a failure); getArticles() holds every page so far.
 */
public class ArticleInfoRequest extends ApiRequest<List<FavoriteArticle>> {

    public final HttpClient http;
    public boolean hasMore;
    public int pages;

    public ArticleInfoRequest(Context context) {
        super(context);
        http = new HttpClient(context);
    }

    @Override
    public void execute() {
        RequestParams params = ApiParamsBuilder.create(context);
        // Example: after two loaded pages, pages is 2 and page "3" is asked for; a failed load
        // leaves pages alone, so the same page is asked for again.
        params.values.put("page", String.valueOf(pages + 1));
        send(http.apiUrl(R.string.api_get_favorite_article_list), params);
    }

    @Override
    protected List<FavoriteArticle> parse(JSONObject json) {
        // The first page creates the list and later pages add to it; result is then set to that
        // same list again.
        List<FavoriteArticle> all = result == null ? new ArrayList<FavoriteArticle>() : result;
        all.addAll(FavoriteArticle.listOf(json.optJSONArray("favoriteArticleList")));
        pages++;
        // A missing hasNext reads as false.
        hasMore = json.optBoolean("hasNext");
        return all;
    }

    public List<FavoriteArticle> getArticles() {
        return result;
    }

    public void follow(String newsId, app.api.ApiCallback callback) {
        send(R.string.api_regist_favorite_article, newsId, callback);
    }

    public void unfollow(String newsId, app.api.ApiCallback callback) {
        send(R.string.api_delete_favorite_article, newsId, callback);
    }

    public void requestCount(String newsId, app.api.ApiCallback callback) {
        send(R.string.api_get_favorite_article_count, newsId, callback);
    }

    /**
     * This overload takes a path resource id and is separate from the base send(String,
     * RequestParams); these calls neither set result nor call callback.
     */
    void send(int path, String newsId, app.api.ApiCallback callback) {
        RequestParams params = ApiParamsBuilder.create(context);
        params.values.put("newsid", newsId);
        http.request(http.apiUrl(path), callback, params, false);
    }
}
