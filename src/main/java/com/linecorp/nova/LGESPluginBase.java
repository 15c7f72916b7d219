/*
 * Base class for Unity plugins. The constructor finds UnityPlayer.currentActivity by reflection,
 * and getActivity reads it on each call. sendMessage forwards method calls to the Unity GameObject
 * named through setListenerObjct.
 */
package com.linecorp.nova;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class LGESPluginBase {
    //interface(Unity callback)
    protected String mListenerObject;

    /**
     * Static, so every instance shares the lookup, and each constructor call repeats it.
     */
    private static Field _unityPlayerActivityField;
    private static Class<?> _unityPlayerClass;
    protected String TAG = "PluginBase";
    private boolean isDebug = true;

    public LGESPluginBase() {
        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
        } catch (ClassNotFoundException ex) {
            Log(TAG, "could not find UnityPlayer class: " + ex.getMessage());
        } catch (NoSuchFieldException ex) {
            Log(TAG, "could not find currentActivity field: " + ex.getMessage());
        }
    }

    //interface(Unity Callback)에서 사용
    public void setListenerObjct(String o) {
        mListenerObject = o;
    }

    /**
     * m is the method name and p its string argument. Nothing is sent while no listener name is
     * set.
     */
    public void sendMessage(String m, String p){
        if(mListenerObject != null && !mListenerObject.isEmpty()){
            UnityPlayer.UnitySendMessage(mListenerObject, m, p);
        }
        else{
            Log.e(TAG, "mListenerObject is NULL");
        }
    }

    public Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                // The field is static, so the argument passed to get is ignored. Returns null when
                // the lookup failed or the read throws.
                return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
            } catch (Exception ex) {

                Log(TAG, "error getting currentActivity: " + ex.getMessage());
            }
        }
        return null;
    }

    public void Log(String tag, String msg){
        // Writes to the info log only while isDebug is true.
        if(isDebug) Log.i(tag,msg);
    }
}
