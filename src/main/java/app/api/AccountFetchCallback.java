/*
 * Turns each OK account reply into an Account for an AccountApi.AccountCallback.
 */
package app.api;

import app.loyalty.model.Account;

import org.json.JSONObject;

/**
 * Hands a fetched account to the screen that shows it. On an error the screen keeps what it shows.
 */
public class AccountFetchCallback implements ApiCallback {

    public final AccountApi accountApi;
    public final AccountApi.AccountCallback accountCallback;

    public AccountFetchCallback(AccountApi accountApi, AccountApi.AccountCallback accountCallback) {
        this.accountApi = accountApi;
        this.accountCallback = accountCallback;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // Every OK reply becomes a new Account, a kept reply handed on by AccountApi.load
        // included, so bindUserInfo may run more than once for one load.
        accountCallback.bindUserInfo(new Account(json));
    }

    @Override
    public void onError(int code) {
    }

    @Override
    public void onFailure(String message) {
    }
}
