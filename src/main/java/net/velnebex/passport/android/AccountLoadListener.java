/*
 * All three callback paths end in update: a success parses a fresh Account, while an error or
 * failure falls back to the member cached in appInfoStore. update stores the account, resets the
 * session and refreshes the action bar before deciding whether to show the balloon.
 */
package net.velnebex.passport.android;

import android.view.View;

import app.api.ApiCallback;
import app.loyalty.model.Account;
import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;

/**
 * The account fetched on each resume: kept as lastInfo, the menu icon and the drawer header redrawn, and the
 * important-news balloon shown while there is unread important news and the user has not closed it.
 */
public class AccountLoadListener implements ApiCallback {
    public final MainActivity activity;

    public AccountLoadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject json) {
        update(new Account(json));
    }

    @Override
    public void onError(int code) {
        update(activity.appInfoStore.getCachedMember());
    }

    @Override
    public void onFailure(String message) {
        update(activity.appInfoStore.getCachedMember());
    }

    public void update(Account account) {
        activity.lastInfo = account;
        MujiApplication.resetSession();
        MainActivity.refreshActionBar(activity);
        // A null account hides the balloon, and a closed balloon stays hidden whatever the unread
        // count.
        boolean show = account != null && account.unreadImportantNews > 0 && !activity.balloonClosed;
        activity.importantNewsBalloon.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
