/*
 * Runs an ApiRequest by calling its execute directly; the application it holds is not passed to
 * the request.
 */
package app.util;

import app.api.ApiRequest;

import net.velnebex.passport.android.common.MujiApplication;

/**
 * Starts ApiRequests for the application.
 */
public class ApiClient {

    public final MujiApplication application;

    public ApiClient(MujiApplication application) {
        this.application = application;
    }

    public void execute(ApiRequest<?> request) {
        request.execute();
    }
}
