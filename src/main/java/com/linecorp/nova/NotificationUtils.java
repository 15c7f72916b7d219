package com.linecorp.nova;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Shows FcmService's data messages as system notifications and tells whether the app runs in the
 * background.
 */
public class NotificationUtils {

    private static final String TAG = "NotificationUtils";

    // Each new message replaces the one shown before.
    private static final int NOTIFICATION_ID = 100;

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Text only. Tapping the notification starts intent.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        show(builder(title, message, timeStamp, intent));
    }

    /**
     * The picture loaded from imageUrl is shown as a big picture. Loading blocks, so this must not
     * run on the main thread.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .setBigContentTitle(title)
                .setSummaryText(message)
                .bigPicture(getBitmapFromURL(imageUrl));
        show(builder(title, message, timeStamp, intent).setStyle(bigPictureStyle));
    }

    /**
     * The small icon is the drawable notify_icon_small, looked up by name as
     * FcmService.sendNotification does.
     */
    private NotificationCompat.Builder builder(String title, String message, String timeStamp, Intent intent) {
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationCompat.Builder(mContext)
                .setSmallIcon(mContext.getResources().getIdentifier("notify_icon_small", "drawable", mContext.getPackageName()))
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(getTimeMilliSec(timeStamp))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent);
    }

    private void show(NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Gives null when the picture can't be loaded.
     */
    static Bitmap getBitmapFromURL(String strURL) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(strURL).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromURL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Plays the default notification sound. RingtoneManager gives null when it has none.
     */
    public void playNotificationSound() {
        Ringtone r = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (r != null)
            r.play();
    }

    /**
     * True unless this app's process runs with foreground importance.
     */
    public static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null)
            return isInBackground;

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(processInfo.processName)) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }

    /**
     * The message's timestamp as "yyyy-MM-dd HH:mm:ss"; the current time when it reads otherwise.
     */
    private static long getTimeMilliSec(String timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return format.parse(timeStamp).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "timestamp: " + e.getMessage());
        }
        return System.currentTimeMillis();
    }
}
