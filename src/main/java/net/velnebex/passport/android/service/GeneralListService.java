/*
 * Handles each received intent on the IntentService worker thread by creating a GeneralListLoader
 * with the application context and a null second argument, then executing it.
 */
package net.velnebex.passport.android.service;

import android.app.IntentService;
import android.content.Intent;

import app.api.GeneralListLoader;

public class GeneralListService extends IntentService {

    public GeneralListService() {

        super("GeneralListService");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        GeneralListLoader loader = new GeneralListLoader(getApplicationContext(), null);
        loader.execute();
    }
}
