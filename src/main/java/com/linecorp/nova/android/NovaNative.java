/*
 * Keeps the current Activity in static state and bridges its lifecycle to native callbacks. The
 * hosting activity calls setActivity and then loadNativeModules. The lifecycle forwarders reach
 * native code only after setStarted(true). runAction posts a Runnable to the activity's UI thread,
 * or queues it in m_lostActions under m_mainActivityMutex while no activity is set. onResume
 * drains that queue before notifying native code.
 */
package com.linecorp.nova.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NovaNative {
  public static Activity activity()         { return m_activity; }
  public static void setActivity(Activity activity) { m_activity = activity; }


  public static Context getApplicationContext()
  {
      // Returns null while no activity is set; otherwise returns the activity's application
      // context.
      return m_activity == null ? null : m_activity.getApplicationContext();
  }
  static void nativeInitialized(boolean success, String error_message)
  {

  }

  /**
   * Loads the library at most once per process, using the name from the activity's meta-data key
   * or else the default, also when the activity has no meta-data. Returns false while no activity
   * is set.
   */
  public static boolean loadNativeModules() throws Exception {
    if (m_loaded)
      return true;

    if (m_activity == null)
      return false;

    // Reads the meta-data of this activity's manifest entry. If the component is not found, the
    // PackageManager exception propagates to the caller.
    ActivityInfo ai = m_activity.getPackageManager().getActivityInfo(m_activity.getComponentName(), PackageManager.GET_META_DATA);
    String nova_lib = NOVA_LIB_DEFAULT;
    if (ai.metaData != null && ai.metaData.containsKey(NOVA_LIB_KEY))
      nova_lib = ai.metaData.getString(NOVA_LIB_KEY);

    // If loading throws, m_loaded stays false, so a later call tries again.
    System.loadLibrary(nova_lib);
    m_loaded = true;
    return m_loaded;
  }

    static boolean started()
    {
        return m_started;
    }

    static void setStarted(boolean started)
    {
        m_started = started;
    }


  // called from onTrimMemory()
  public static void onTrimMemory(int level) {
    // Treats TRIM_MEMORY_UI_HIDDEN and every higher level as entering the background.
    if (started() && level >= Application.TRIM_MEMORY_UI_HIDDEN)
      nativeOnActivityEnterBackground();
  }

  // called from each activity's onPause()
  public static void onPause() {
    if (started())
      nativeOnActivityPaused();
  }

  // called from each activity's onResume()
  public static void onResume() {
    if (started())
    {
      // Execute any pending runnable objects.
      java.util.ArrayList<Runnable> lostActions;
      // Copies and clears the queue under the mutex, so the actions run outside the lock. An
      // action queued at the same moment is either in the copy or left for the next resume; it is
      // never run twice.
      synchronized(m_mainActivityMutex)
      {
        lostActions = new ArrayList<Runnable>(getLostActions());
        clearLostActions();
      }
      
      Iterator<Runnable> itr = lostActions.iterator();
      while(itr.hasNext()) {
        // onResume runs on the UI thread, so each action runs immediately and in queue order,
        // before nativeOnActivityResume.
        m_activity.runOnUiThread(itr.next());
      }

      nativeOnActivityResume();
    } 
  }

  // called from each activity's onActivityResult()
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (started())
      nativeOnActivityResult(requestCode, resultCode, data);
  }

  public static void startIntent(final Intent intent, final int requestCode) {
    // Needs an activity to be set. The result returns through onActivityResult with the same
    // requestCode.
    m_activity.startActivityForResult(intent, requestCode);
  }

  public static void startIntentOnUiThread(final Intent intent, final int requestCode) {
    m_activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        m_activity.startActivityForResult(intent, requestCode);
      }
    });
  }

  /**
   * Passes the id through unchanged. started() is checked when the action runs, so an action that
   * runs before start is dropped.
   */
  private static void runOnUiThread(final long id) {
    runAction(new Runnable() {
        @Override public void run() {
            if (started())
                nativeOnAndroidUiThread(id);
        }
    });
  }

  private static boolean m_started = false;
  private static Activity m_activity = null;

  private static ClassLoader classLoader() { return m_activity.getClassLoader(); }
  private static Resources getResources() { return m_activity.getResources(); }
  private static AssetManager getAssets() { return m_activity.getAssets(); }


  // Queues the action until an activity is set; returns whether it ran on the UI thread right away.
  private static boolean runAction(Runnable runnable)
  {
    if (m_activity == null)
    {
      synchronized(m_mainActivityMutex)
      {
        getLostActions().add(runnable);
      }
    }
    else m_activity.runOnUiThread(runnable);

    // Reads m_activity again, so the result reflects that later read.
    return (m_activity != null);
  }

  /**
    * Guards the list of actions queued while no activity is available.
    */
  public static Object m_mainActivityMutex = new Object();
  
  /**
   * Changed only while holding m_mainActivityMutex, by runAction and onResume.
   */
  private static ArrayList<Runnable> m_lostActions = new ArrayList<Runnable> ();
  private static ArrayList<Runnable> getLostActions()
  {
      return m_lostActions;
  }
  
  private static void clearLostActions()
  {
      m_lostActions.clear();
  }
  
  /**
   * The activity's manifest meta-data key that names the library; NOVA_LIB_DEFAULT applies when
   * the key is absent.
   */
  private static final String NOVA_LIB_KEY = "android.app.nova_lib";
  private static final String NOVA_LIB_DEFAULT = "nova_core_cpp";

  private static boolean m_loaded = false;

  private static final String TAG = "NovaNative";

  private static native void nativeOnActivityEnterBackground();
  private static native void nativeOnActivityPaused();
  private static native void nativeOnActivityResume();
  private static native void nativeOnActivityResult(int requestCode, int resultCode, Intent data);
  private static native void nativeOnAndroidUiThread(long uiThreadEventPtr);

    private static String getWifiMacAddress()
    {
        try{
            String interfaceName = "wlan0";
            // Matches only the interface named wlan0, ignoring case. Returns "" if there is no
            // such interface, it has no hardware address, or anything throws.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                
                StringBuilder buf = new StringBuilder();
                // Writes each byte as two upper-case hex digits and a colon, with negative bytes
                // shown unsigned. For example, bytes 0x0A and 0xFF give "0A:FF:", and removing the
                // trailing colon leaves "0A:FF".
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                Log.d(TAG, "mac: " + buf.toString());
                return buf.toString(); }
        } catch (Exception ex) { } // for now eat exceptions
        return "";
    }
}
