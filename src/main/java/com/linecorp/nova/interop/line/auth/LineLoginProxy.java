/*
 * Wraps the LINE SDK for one activity and one channel. login starts the SDK's login activity with
 * request code 10001, and the result returns through that activity's onActivityResult. The token
 * methods pass straight through to a LineApiClient built for the same channel. The refresh token
 * is read from an AccessTokenCache, which the constructor creates after starting EncryptorHolder
 * initialization.
 */
package com.linecorp.nova.interop.line.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationConfig;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.List;

public class LineLoginProxy {

  private static final int REQUEST_CODE = 10001;
  private static final String  TAG = "LineLoginProxy";
  private final Activity activity;
  private final String channelId;
  private final LineApiClient lineApiClient;
  private final AccessTokenCache tokenCache;

  private Context getContext() {
    return activity.getApplicationContext();
  }

  public LineLoginProxy(Activity activity, String channelId) {
    this.activity = activity;
    this.channelId = channelId;
    this.lineApiClient = new LineApiClientBuilder(getContext(), channelId).build();
    // Starts encryptor initialization before the token cache is constructed; this order is kept.
    EncryptorHolder.initializeOnWorkerThread(getContext());
    this.tokenCache = new AccessTokenCache(getContext(), channelId);
  }

  public void login(List<String> permissions) {
    try {
      final Intent loginIntent = LineLoginApi.getLoginIntent(
              getContext(),
              new LineAuthenticationConfig.Builder(channelId).build(),
              permissions
      );

      // Any exception from building the intent or starting the activity is only logged, so the
      // caller gets no signal of failure.
      activity.startActivityForResult(loginIntent, REQUEST_CODE);
    } catch (Exception e) {
      Log.e(TAG, "login exception: " + e.toString() );
    }
  }

  public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
    return this.lineApiClient.getCurrentAccessToken();
  }

  public LineApiResponse<LineAccessToken> refreshAccessToken() {
    return this.lineApiClient.refreshAccessToken();
  }

  public LineApiResponse<LineCredential> verifyAccessToken() {
    return this.lineApiClient.verifyToken();
  }

  public LineApiResponse<?> revokeAccessToken() {
    return this.lineApiClient.logout();
  }

  public String getRefreshToken() {
    InternalAccessToken cache = tokenCache.getAccessToken();
    // Returns null when the cache holds no token.
    return cache == null ? null : cache.getRefreshToken();
  }
}
