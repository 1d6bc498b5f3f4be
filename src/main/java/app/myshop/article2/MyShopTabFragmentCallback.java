package app.myshop.article2;

import app.api.MyShopRequest;

import net.velnebex.passport.android.view.fragment.myshop.MyShopTabFragment;

/**
 * Holds the tab fragment for use as a MyShopRequest listener.
 */
public class MyShopTabFragmentCallback implements MyShopRequest.Listener {

    public final MyShopTabFragment fragment;

    public MyShopTabFragmentCallback(MyShopTabFragment fragment) {
        this.fragment = fragment;
    }

}
