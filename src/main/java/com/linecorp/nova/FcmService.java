package com.linecorp.nova;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes FCM messages either to the running app or to a system notification. Every path uses this
 * service as its context, so a push is handled whether or not the Unity activity is alive.
 */
public class FcmService extends FirebaseMessagingService {

    private static final String TAG = "FcmService";


    private NotificationUtils notificationUtils;

    private static final String PUSH_NOTIFICATION	= "pushNotification";

    public FcmService(){

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "onMessageReceived: ");

        if (remoteMessage == null)
            return;


            // Turns the screen on dim for up to 3000 ms. The timeout releases the lock without an
            // explicit release call.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wakeLock.acquire(3*1000L);

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A message can carry both a notification and a data payload, and then both branches
            // run.
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            handleNotification(remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                // The JSON is built from the data map. Any parse or handling failure is logged, and
                // the data payload is dropped.
                JSONObject json = new JSONObject(remoteMessage.getData());
                handleDataMessage(json);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

    }

    /**
     * In the foreground this only sends a broadcast with no extras and plays a sound. The body is
     * logged but not forwarded.
     */
    private void handleNotification(String message) {

        if (!NotificationUtils.isAppIsInBackground(this)) {

            // app is in foreground, broadcast the push message
            Intent pushNotification = new Intent(PUSH_NOTIFICATION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            // play notification sound
            NotificationUtils notificationUtils = new NotificationUtils(this);
            notificationUtils.playNotificationSound();
        }else{
            // If the app is in background, firebase itself handles the notification
            Log.e(TAG, "If the app is in background, firebase itself handles the notification: ");
        }
    }

    private void handleDataMessage(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());

        try {
            // Expects "data" to hold a JSON object with all four keys. getString throws on any
            // missing key, so nothing is broadcast or shown.
            JSONObject data = new JSONObject(json.getString("data"));

            String title = data.getString("title");
            String message = data.getString("message");
            String imageUrl = data.getString("image");
            String timestamp = data.getString("timestamp");

            if (!NotificationUtils.isAppIsInBackground(this)) {
                Log.e(TAG, "isAppIsInBackground no ");
                // app is in foreground, broadcast the push message
                Intent pushNotification = new Intent(PUSH_NOTIFICATION);
                pushNotification.putExtra("message", message);
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

                // play notification sound
                NotificationUtils notificationUtils = new NotificationUtils(this);
                notificationUtils.playNotificationSound();
            } else {
                Log.e(TAG, "isAppIsInBackground yes ");

                // getLaunchIntentForPackage can return null. The resulting exception falls into
                // the generic catch below.
                Intent resultIntent = getPackageManager()
                        .getLaunchIntentForPackage(getPackageName())
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // These flags do not survive: the show methods call setFlags, which replaces them.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                resultIntent.putExtra("message", message);

                // An empty image value selects the text-only notification.
                if (TextUtils.isEmpty(imageUrl)) {
                    showNotificationMessage(this, title, message, timestamp, resultIntent);
                } else {

                    showNotificationMessageWithBigImage(this, title, message, timestamp, resultIntent, imageUrl);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }


    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        // setFlags replaces all earlier flags, so the tapped notification starts the app in a
        // fresh task.
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        // Same flag replacement as in the text-only path.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     */
    private void sendNotification(RemoteMessage.Notification message) {

        PowerManager pm = (PowerManager) FcmManager.getInstance().getActivity().getSystemService(Context.POWER_SERVICE);
        WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire(3*1000L);


        Intent intent = new Intent(FcmManager.getInstance().getActivity(), UnityPlayerActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Resources res = FcmManager.getInstance().getActivity().getResources();

        PendingIntent contentIntent = PendingIntent.getActivity(FcmManager.getInstance().getActivity(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(FcmManager.getInstance().getActivity())
                .setSmallIcon(res.getIdentifier("notify_icon_small", "drawable", FcmManager.getInstance().getActivity().getPackageName()))
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 1000, 1000 })
                .setLights(Color.WHITE, 1500, 1500)
                .setContentIntent(contentIntent);

        NotificationManager nManager = (NotificationManager) FcmManager.getInstance().getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(0, nBuilder.build());
    }

}
