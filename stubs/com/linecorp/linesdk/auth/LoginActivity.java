/*
 * Part of the stand-in for the sign-in SDK (it needs its servers and app): the login screen. It
 * issues a new access and refresh token pair for the channel into the app's AccessTokenCache and
 * returns RESULT_OK with the access token and the granted permissions.
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.linecorp.nova.interop.line.auth.AccessTokenCache;
import com.linecorp.nova.interop.line.auth.InternalAccessToken;

import java.security.SecureRandom;

public class LoginActivity extends Activity {
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    /** Lifetime of an issued access token: 30 days. */
    public static final long EXPIRES_IN_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final SecureRandom random = new SecureRandom();

    /** A new random token, as the sign-in server would issue. */
    public static String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        InternalAccessToken token = new InternalAccessToken(newToken(), EXPIRES_IN_MILLIS,
                System.currentTimeMillis(), newToken());
        new AccessTokenCache(getApplicationContext(), request.getStringExtra(EXTRA_CHANNEL_ID)).save(token);

        Intent result = new Intent();
        result.putExtra(EXTRA_ACCESS_TOKEN, token.getAccessToken());
        result.putStringArrayListExtra(EXTRA_PERMISSIONS, request.getStringArrayListExtra(EXTRA_PERMISSIONS));
        setResult(RESULT_OK, result);
        finish();
    }
}
