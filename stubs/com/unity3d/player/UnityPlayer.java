/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): it only records the
 * activity it runs in, and prints what the game's scripts would receive from UnitySendMessage.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every UnitySendMessage call, as "object.method(argument)", for a run to read back. */
    public static final List<String> sentMessages = new ArrayList<String>();

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        System.out.println("UnityPlayer: started in " + activity.getClass().getName());
    }

    public void quit() {
        System.out.println("UnityPlayer: quit");
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String line = gameObject + "." + method + "(" + argument + ")";
        sentMessages.add(line);
        System.out.println("UnitySendMessage: " + line);
    }
}
