/*
 * Part of the stand-in for the sign-in SDK (it needs its servers and app): the client of one
 * channel, answering from the token that the login screen put into the app's AccessTokenCache.
 */
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.auth.LoginActivity;
import com.linecorp.nova.interop.line.auth.AccessTokenCache;
import com.linecorp.nova.interop.line.auth.InternalAccessToken;

public class LineApiClient {
    private static final String NOT_LOGGED_IN = "no access token cached";
    private final AccessTokenCache cache;

    LineApiClient(Context context, String channelId) {
        this.cache = new AccessTokenCache(context, channelId);
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        InternalAccessToken token = cache.getAccessToken();
        if (token == null) {
            return LineApiResponse.createAsError(NOT_LOGGED_IN);
        }
        return LineApiResponse.createAsSuccess(toLineAccessToken(token));
    }

    /** Issues a new access token for the cached refresh token. */
    public LineApiResponse<LineAccessToken> refreshAccessToken() {
        InternalAccessToken token = cache.getAccessToken();
        if (token == null) {
            return LineApiResponse.createAsError(NOT_LOGGED_IN);
        }
        InternalAccessToken refreshed = new InternalAccessToken(LoginActivity.newToken(),
                LoginActivity.EXPIRES_IN_MILLIS, System.currentTimeMillis(), token.getRefreshToken());
        cache.save(refreshed);
        return LineApiResponse.createAsSuccess(toLineAccessToken(refreshed));
    }

    public LineApiResponse<LineCredential> verifyToken() {
        InternalAccessToken token = cache.getAccessToken();
        if (token == null) {
            return LineApiResponse.createAsError(NOT_LOGGED_IN);
        }
        return LineApiResponse.createAsSuccess(new LineCredential(toLineAccessToken(token)));
    }

    public LineApiResponse<?> logout() {
        if (cache.getAccessToken() == null) {
            return LineApiResponse.createAsError(NOT_LOGGED_IN);
        }
        cache.clear();
        return LineApiResponse.createAsSuccess(null);
    }

    private static LineAccessToken toLineAccessToken(InternalAccessToken token) {
        return new LineAccessToken(token.getAccessToken());
    }
}
