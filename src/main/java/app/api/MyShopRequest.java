/*
 * An HttpClient bound to a context, plus the Listener type through which a loaded News is handed
 * on.
 */
package app.api;

import android.content.Context;

import app.api.http.HttpClient;

import net.velnebex.passport.android.model.News;

/**
 * The news detail call of the My shop tab (a push's news target): its reply's "news" goes to a
 * Listener through NewsDetailCallback.
 */
public class MyShopRequest extends HttpClient {

    public interface Listener {
        void onNewsLoaded(News news);
    }

    public MyShopRequest(Context context) {
        super(context);
    }
}
