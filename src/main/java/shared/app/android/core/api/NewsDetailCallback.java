/*
 * An API callback that turns the "news" object of a successful reply into a News and passes it to
 * listener.onNewsLoaded. Errors and failures are dropped without notice.
 */
package shared.app.android.core.api;

import app.api.ApiCallback;
import app.api.MyShopRequest;

import net.velnebex.passport.android.model.News;

import org.json.JSONObject;

/**
 * Hands the news of a news detail reply to the listener; an error or failure shows nothing.
 */
public class NewsDetailCallback implements ApiCallback {

    public final MyShopRequest request;
    public final MyShopRequest.Listener listener;

    public NewsDetailCallback(MyShopRequest request, MyShopRequest.Listener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // optJSONObject gives null when "news" is missing or is not an object, and then the
        // listener is never called.
        JSONObject news = json.optJSONObject("news");
        if (news != null) listener.onNewsLoaded(new News(news));
    }

    @Override
    public void onError(int code) {
    }

    @Override
    public void onFailure(String message) {
    }
}
