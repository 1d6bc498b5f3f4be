/*
 * Sends a view record with a new HttpClient per call and a null callback, so the outcome is never
 * reported to anyone.
 */
package app.api;

import android.content.Context;

import app.api.http.HttpClient;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;

import net.velnebex.passport.android.model.News;

import tw.com.mujipassport.android.app.R;

/**
 * Records that the member opened an article (the view count of the article on the server).
 */
public class NewsClickTracker {

    public void track(News news, Context context) {
        HttpClient http = new HttpClient(context);
        RequestParams params = ApiParamsBuilder.create(context);
        // The article's newsId goes out as newsid.
        params.values.put("newsid", news.newsId);
        http.request(http.apiUrl(R.string.api_regist_news_view), null, params, false);
    }
}
