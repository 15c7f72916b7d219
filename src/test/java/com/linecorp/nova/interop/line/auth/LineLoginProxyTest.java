/*
 * Robolectric tests of LineLoginProxy against a launched LineSDKUnityPlayerActivity. The login
 * helper drives the proxy's login intent through LoginActivity and hands the screen's result back
 * to the activity. The tests then check that a refresh token is cached and the result reaches
 * native code, that token calls answer until a revoke, and that stored values are not kept as
 * plain text. Each test uses its own channel id, so their prefs files, named
 * AccessTokenCache.PREFS_NAME_PREFIX plus the channel, stay apart.
 */
package com.linecorp.nova.interop.line.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.auth.LoginActivity;
import com.linecorp.nova.unity.LineSDKUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import nativecore.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class LineLoginProxyTest {

  /**
   * A field initializer, so JUnit's new instance per test gives each test a freshly launched
   * activity.
   */
  private final Activity activity = Robolectric.buildActivity(LineSDKUnityPlayerActivity.class).setup().get();

  /** Logs in through the proxy and runs the login screen started from its intent. */
  private LoginActivity login(LineLoginProxy proxy) {
    // The proxy must start the login screen with request code 10001 and the requested permissions;
    // the screen finishes during setup, and its result code and intent are delivered back to the
    // activity.
    proxy.login(Arrays.asList("profile", "openid"));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(10001, started.requestCode);
    assertEquals(Arrays.asList("profile", "openid"),
            started.intent.getStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS));
    LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
    assertTrue(screen.isFinishing());
    shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(),
            shadowOf(screen).getResultIntent());
    return screen;
  }

  @Test
  public void loginCachesNewRefreshTokenAndHandsResultToNativeCode() {
    LineLoginProxy proxy = new LineLoginProxy(activity, "channel-login");
    assertNull(proxy.getRefreshToken());
    assertFalse(proxy.getCurrentAccessToken().isSuccess());

    LoginActivity screen = login(proxy);

    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    String refreshToken = proxy.getRefreshToken();
    assertNotNull(refreshToken);
    String accessToken = proxy.getCurrentAccessToken().getResponseData().getTokenString();
    assertNotEquals(refreshToken, accessToken);
    // The last native line must carry request code 10001, result -1 and the new access token.
    String last = NativeCalls.lines.get(NativeCalls.lines.size() - 1);
    assertTrue(last, last.startsWith("nativeOnActivityResult(10001, -1, ") && last.contains(accessToken));
  }

  @Test
  public void tokenCallsAnswerFromCacheUntilRevoked() {
    LineLoginProxy proxy = new LineLoginProxy(activity, "channel-calls");
    login(proxy);
    String refreshToken = proxy.getRefreshToken();
    LineAccessToken current = proxy.getCurrentAccessToken().getResponseData();

    // Refreshing gives a new access token that the current-token call then returns, while the
    // refresh token stays the same.
    LineAccessToken refreshed = proxy.refreshAccessToken().getResponseData();
    assertNotEquals(current.getTokenString(), refreshed.getTokenString());
    assertEquals(refreshed.getTokenString(), proxy.getCurrentAccessToken().getResponseData().getTokenString());
    assertEquals(refreshToken, proxy.getRefreshToken());
    assertEquals(refreshed.getTokenString(),
            proxy.verifyAccessToken().getResponseData().getAccessToken().getTokenString());

    // After a revoke every call fails, including a second revoke, and no refresh token is left.
    assertTrue(proxy.revokeAccessToken().isSuccess());
    assertNull(proxy.getRefreshToken());
    assertFalse(proxy.getCurrentAccessToken().isSuccess());
    assertFalse(proxy.refreshAccessToken().isSuccess());
    assertFalse(proxy.verifyAccessToken().isSuccess());
    assertFalse(proxy.revokeAccessToken().isSuccess());
  }

  @Test
  public void storedValuesAreEncryptedAndUndecryptableOneReadsAsNothingCached() {
    LineLoginProxy proxy = new LineLoginProxy(activity, "channel-tampered");
    login(proxy);
    String refreshToken = proxy.getRefreshToken();
    // The prefs dump must not contain the refresh token as plain text.
    SharedPreferences prefs = activity.getSharedPreferences(
            AccessTokenCache.PREFS_NAME_PREFIX + "channel-tampered", Context.MODE_PRIVATE);
    assertFalse(prefs.getAll().toString().contains(refreshToken));

    // Overwriting the stored refresh token with a value that can't be decrypted makes both reads
    // behave as if nothing were cached.
    prefs.edit().putString(AccessTokenCache.KEY_REFRESH_TOKEN, "garbage").commit();
    assertNull(proxy.getRefreshToken());
    assertFalse(proxy.getCurrentAccessToken().isSuccess());
  }
}
