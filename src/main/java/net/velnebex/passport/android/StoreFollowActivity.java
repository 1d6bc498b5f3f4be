package net.velnebex.passport.android;

import android.os.Bundle;

import app.client.android.core.ContentActivity;
import app.shop.follow.ShopFollowFragment;

import b.o.a.a_2;
import b.o.a.i_2;
import b.o.a.o;

import tw.com.mujipassport.android.app.R;

public class StoreFollowActivity extends ContentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_follow);
        i_2 fragmentManager = (i_2) getSupportFragmentManager();
        o transaction = new a_2(fragmentManager);
        // ShopFollowFragment fills R.id.content. It is created without arguments, so nothing from
        // the launching intent reaches it.
        transaction.k(R.id.content, new ShopFollowFragment(), null);
        transaction.f();
    }

}
