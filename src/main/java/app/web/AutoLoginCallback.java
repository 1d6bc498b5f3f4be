/*
 * Takes the result of the auto-login started in ProductDetailFragment and loads a page into the
 * owner's WebView. On success it loads the redirect URL that LoginApi parses from the response,
 * then stores the given date under last_date_auto_login. Error and failure both load the plain
 * product URL and store nothing, so the next view that day tries auto-login again.
 */
package app.web;

import app.api.ApiCallback;
import app.api.login.LoginApi;
import app.data.AppDataCleaner;

import b.y.w;

import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;

/**
 * 自動ログイン結果の通知コールバック
 */
public class AutoLoginCallback implements ApiCallback {
    public final ProductDetailFragment owner;
    public final LoginApi loginHelper;
    public final AppDataCleaner prefs;
    /**
     * Date string in yyyy/MM/dd form; it is stored only on success.
     */
    public final String currentDate;

    public AutoLoginCallback(ProductDetailFragment owner, LoginApi loginHelper, AppDataCleaner prefs, String currentDate) {
        this.owner = owner;
        this.loginHelper = loginHelper;
        this.prefs = prefs;
        this.currentDate = currentDate;
    }

    @Override
    public void onError(int errorCode) {
        w.W();

        owner.webView.loadUrl(owner.getProductUrl());
    }

    /**
     * ログイン成功のリスナー
     */
    @Override
    public void onSuccess(JSONObject loginInfo) {
        w.W();

        owner.webView.loadUrl(loginHelper.parseRedirectUrl(loginInfo));
        // Written after the load is requested. This stored date is what makes onViewCreated skip
        // auto-login for the rest of the day.
        prefs.putString(MujiApplication.appContext, "last_date_auto_login", currentDate);
    }

    /**
     * ログイン失敗リスナー
     */
    @Override
    public void onFailure(String errorMessage) {
        w.W();

        owner.webView.loadUrl(owner.getProductUrl());
    }
}
