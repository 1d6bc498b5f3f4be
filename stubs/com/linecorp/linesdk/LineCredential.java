// Stand-in for the LINE SDK's LineCredential (com.linecorp.linesdk), which is not served: what a LINE
// login gives the app to call LINE with.
package com.linecorp.linesdk;

public class LineCredential {

    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
