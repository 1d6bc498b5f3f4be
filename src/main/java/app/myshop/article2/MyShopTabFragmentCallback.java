package app.myshop.article2;

import android.text.TextUtils;

import app.api.MyShopRequest;

import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.myshop.MyShopTabFragment;

/**
 * Holds the tab fragment for use as a MyShopRequest listener: the news of a push target opens in
 * the web view.
 */
public class MyShopTabFragmentCallback implements MyShopRequest.Listener {

    public final MyShopTabFragment fragment;

    public MyShopTabFragmentCallback(MyShopTabFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNewsLoaded(News news) {
        if (fragment.isAdded() && !TextUtils.isEmpty(news.linkUrl)) {
            fragment.startActivity(WebViewActivity.createWebViewIntent(fragment.getContext(), news.linkUrl, news.title, news.linkUrl));
        }
    }
}
