/*
 * Persists one channel's access token in that channel's own private preferences file, encrypting
 * each of its four fields separately with the AES256 helper and storing the result as unwrapped
 * Base64. save writes all four fields, getAccessToken decrypts them back and builds a token only
 * when all four are present, and clear empties the file. encrypt and decrypt take the key from
 * EncryptorHolder.getKey, which waits until initializeOnWorkerThread has produced it, so that
 * initialization must have been started before any of these calls or they block.
 */
package com.linecorp.nova.interop.line.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.linecorp.common.android.growthy.util.AES256;

import java.nio.charset.StandardCharsets;

/**
 * The access token of one channel, kept in prefs with each value encrypted under
 * EncryptorHolder's key.
 */
public class AccessTokenCache {

  /**
   * The channel id is appended to this prefix, so with channel "123" the file is this prefix
   * followed by "123", and clear only affects that one channel.
   */
  static final String PREFS_NAME_PREFIX = "com.linecorp.nova.interop.line.auth.token.";
  private static final String KEY_ACCESS_TOKEN = "accessToken";
  private static final String KEY_EXPIRES_IN = "expiresIn";
  private static final String KEY_ISSUED_CLIENT_TIME = "issuedClientTime";
  static final String KEY_REFRESH_TOKEN = "refreshToken";
  private final SharedPreferences prefs;

  public AccessTokenCache(Context context, String channelId) {
    this.prefs = context.getSharedPreferences(PREFS_NAME_PREFIX + channelId, Context.MODE_PRIVATE);
  }

  /** The cached token, or null when nothing is stored or a value can't be decrypted. */
  public InternalAccessToken getAccessToken() {
    // decrypt returns null for a missing key, for text that is not Base64 and when the AES256
    // helper returns null, so any of these four can be null.
    String accessToken = decrypt(prefs.getString(KEY_ACCESS_TOKEN, null));
    String expiresIn = decrypt(prefs.getString(KEY_EXPIRES_IN, null));
    String issuedClientTime = decrypt(prefs.getString(KEY_ISSUED_CLIENT_TIME, null));
    String refreshToken = decrypt(prefs.getString(KEY_REFRESH_TOKEN, null));
    // A partial or unreadable entry is reported the same as an empty cache.
    if (accessToken == null || expiresIn == null || issuedClientTime == null || refreshToken == null) {
      return null;
    }
    // Decrypted text that is not a decimal number throws NumberFormatException here, and nothing
    // in this method catches it.
    return new InternalAccessToken(accessToken, Long.parseLong(expiresIn),
            Long.parseLong(issuedClientTime), refreshToken);
  }

  public void save(InternalAccessToken token) {
    // The four puts share one editor, so they are written together; apply writes to disk in the
    // background.
    prefs.edit()
            .putString(KEY_ACCESS_TOKEN, encrypt(token.getAccessToken()))
            .putString(KEY_EXPIRES_IN, encrypt(String.valueOf(token.getExpiresInMillis())))
            .putString(KEY_ISSUED_CLIENT_TIME, encrypt(String.valueOf(token.getIssuedClientTimeMillis())))
            .putString(KEY_REFRESH_TOKEN, encrypt(token.getRefreshToken()))
            .apply();
  }

  public void clear() {
    prefs.edit().clear().apply();
  }

  private static String encrypt(String value) {
    byte[] encrypted = AES256.getInstance().encrypt(EncryptorHolder.getKey(),
            value.getBytes(StandardCharsets.UTF_8));
    // NO_WRAP keeps the stored text on one line and matches the flag decrypt decodes with.
    return Base64.encodeToString(encrypted, Base64.NO_WRAP);
  }

  private static String decrypt(String value) {
    if (value == null) {
      return null;
    }
    try {
      byte[] decrypted = AES256.getInstance().decrypt(EncryptorHolder.getKey(),
              Base64.decode(value, Base64.NO_WRAP));
      return decrypted == null ? null : new String(decrypted, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      // Not Base64: the value was not written by this cache.
      return null;
    }
  }
}
