/*
 * Shows ShopFollowFragment in the content container of activity_store_follow.
 */
package net.velnebex.passport.android;

import android.os.Bundle;

import app.client.android.core.ContentActivity;
import app.shop.follow.ShopFollowFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.mujipassport.android.app.R;

public class StoreFollowActivity extends ContentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_follow);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace runs on every creation, so after recreation a new ShopFollowFragment takes the
        // restored one's place.
        transaction.replace(R.id.content, new ShopFollowFragment(), null);
        transaction.commit();
    }

}
