package com.linecorp.nova.interop.line.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the key that the token cache encrypts with. The key is made once and kept in the app's
 * prefs; reading it waits until the worker thread has it ready.
 */
public class EncryptorHolder {

  private static final String PREFS_NAME = "com.linecorp.nova.interop.line.auth.encryptor";
  private static final String KEY_KEY = "key";
  private static final int KEY_SIZE = 32;
  private static final CountDownLatch ready = new CountDownLatch(1);
  private static boolean started = false;
  private static byte[] key;

  public static synchronized void initializeOnWorkerThread(final Context context) {
    if (started) {
      return;
    }
    started = true;
    new Thread(new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_KEY, null);
        if (stored == null) {
          byte[] bytes = new byte[KEY_SIZE];
          new SecureRandom().nextBytes(bytes);
          stored = Base64.encodeToString(bytes, Base64.NO_WRAP);
          prefs.edit().putString(KEY_KEY, stored).commit();
        }
        key = Base64.decode(stored, Base64.NO_WRAP);
        ready.countDown();
      }
    }).start();
  }

  /** The key, once initializeOnWorkerThread has prepared it. */
  static byte[] getKey() {
    try {
      ready.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return key;
  }
}
