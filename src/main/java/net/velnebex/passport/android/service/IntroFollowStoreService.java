/*
 * Follows every store code passed in the "store_codes" string-list extra by sending one
 * FavoriteStoreRequest per code. Each callback's three outcomes lead only to a w.W() call, so
 * success, failure and error are treated alike.
 */
package net.velnebex.passport.android.service;

import android.app.IntentService;
import android.content.Intent;

import b.y.w;

import app.api.ApiCallback;
import app.api.FavoriteStoreRequest;

import java.util.List;

import org.json.JSONObject;

public class IntroFollowStoreService extends IntentService {

    public IntroFollowStoreService() {

        super("IntroFollowStoreService");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        List<String> followedStoreCodeList = intent.getStringArrayListExtra("store_codes");
        // A missing extra or an empty list stops the service without sending any request.
        if (followedStoreCodeList != null && followedStoreCodeList.size() != 0){
            for (String storeCode : followedStoreCodeList){
                w.W();

                // A new request and a new callback are built for every code, so each follow call
                // stands on its own.
                FavoriteStoreRequest storeRequest = new FavoriteStoreRequest(getApplicationContext());
                storeRequest.follow(storeCode, new ApiCallback() {

                    @Override
                    public void onSuccess(JSONObject data) { w.W(); }

                    @Override
                    public void onFailure(String message) {

                        w.W();
                    }

                    @Override
                    public void onError(int statusCode) {

                        w.W();
                    }
                });
            }
        } else {
            stopSelf();
        }
    }
}
