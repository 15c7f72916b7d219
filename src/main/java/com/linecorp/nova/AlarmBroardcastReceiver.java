package com.linecorp.nova;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * Shows the notification of an alarm that FcmManager.setAlarm scheduled. Tapping it opens the
 * app's launch activity.
 */
public class AlarmBroardcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // Only the 6-argument setAlarm sets "localnotification".
        if ("true".equals(intent.getStringExtra("localnotification")))
            showLocalNotification(context, intent, launchIntent);
        else
            showAlarmNotification(context, intent, launchIntent);
    }

    /**
     * The 12-argument setAlarm: icons are drawable names, and "bundle" is handed on to the
     * launch intent.
     */
    private void showAlarmNotification(Context context, Intent intent, Intent launchIntent) {
        int id = intent.getIntExtra("id", 0);
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        launchIntent.putExtra("bundle", intent.getStringExtra("bundle"));
        // The request code keeps one PendingIntent, and so one bundle, per notification id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int defaults = 0;
        if (intent.getBooleanExtra("sound", false))
            defaults |= Notification.DEFAULT_SOUND;
        if (intent.getBooleanExtra("vibrate", false))
            defaults |= Notification.DEFAULT_VIBRATE;
        if (intent.getBooleanExtra("lights", false))
            defaults |= Notification.DEFAULT_LIGHTS;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(res.getIdentifier(intent.getStringExtra("s_icon"), "drawable", packageName))
                .setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(intent.getStringExtra("l_icon"), "drawable", packageName)))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setColor(intent.getIntExtra("color", 0))
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(id, builder.build());
    }

    /**
     * The 6-argument setAlarm: a non-empty imageURL is shown as a big picture. The picture loads
     * on a worker thread, since a receiver runs on the main thread.
     */
    private void showLocalNotification(final Context context, Intent intent, Intent launchIntent) {
        final int notifyId = intent.getIntExtra("notifyId", 0);
        final String imageURL = intent.getStringExtra("imageURL");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getResources().getIdentifier("notify_icon_small", "drawable", context.getPackageName()))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("msg"))
                .setTicker(intent.getStringExtra("ticker"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notifyId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The alarm has fired, so its id leaves the bookkeeping.
        FcmManager.getInstance().removeAlarmId(intent.getIntExtra("alarmId", 0));

        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(imageURL))
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(NotificationUtils.getBitmapFromURL(imageURL)));
                NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.notify(notifyId, builder.build());
                result.finish();
            }
        }).start();
    }
}
