/*
 * Robolectric tests for FcmManager run against a LineSDKUnityPlayerActivity: how initFCM handles
 * sender ids and the token, the Y/N notification settings, and alarm scheduling. Alarm tests check
 * the shadow AlarmManager's scheduled alarms, the bracketed id list kept under "notiIntentList" in
 * the activity's preferences, and the notification posted when an alarm is fired. The counter
 * under "nextAlarmId" in the same preferences is set directly to test how ids wrap.
 */
package com.linecorp.nova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.linecorp.nova.unity.LineSDKUnityPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FcmManagerTest {
    private Activity activity;
    private FcmManager fcm;
    private ShadowAlarmManager alarms;
    private NotificationManager nm;

    @Before
    public void setUp() {
        // setup drives the activity through its start-up lifecycle; its preferences hold the alarm
        // list and the id counter.
        activity = Robolectric.buildActivity(LineSDKUnityPlayerActivity.class).setup().get();
        fcm = FcmManager.getInstance();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String list() {
        // Empty when never written; otherwise ids such as "[0]".
        return activity.getPreferences(0).getString("notiIntentList", "");
    }

    /** Fires the alarm and waits for the notification its receiver posts. */
    private Notification fire(ScheduledAlarm alarm, int id) throws Exception {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s, 200 × 25 ms, and returns null if no notification with that id appears.
        for (int i = 0; i < 200 && shadowOf(nm).getNotification(id) == null; i++) Thread.sleep(25);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void initFcmRegistersOnlyWithSenderAndPlayGames() throws Exception {
        fcm.setFCMToken("old");
        fcm.initFCM("1234");
        // Without the Play Games launcher activity, initFCM keeps the earlier token.
        assertEquals("old", fcm.getFCMToken());

        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName games = new ComponentName("com.google.android.play.games", "Main");
        // A launcher activity for the games package makes it look installed.
        pm.addActivityIfNotPresent(games);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(games, filter);

        // An empty sender id leaves the stored senderID at "1234".
        fcm.initFCM("");
        assertEquals("1234", fcm.senderID);
        fcm.initFCM(null);
        assertEquals("old", fcm.getFCMToken());
        fcm.initFCM("1234");
        // With Play Games present, the token now comes from FirebaseInstanceId for the sender.
        assertEquals(FirebaseInstanceId.getInstance().getToken("1234", "FCM"), fcm.getFCMToken());
    }

    @Test
    public void notiSettingsRoundTripAndReadYWhenNeverSet() {
        // Clearing mPref makes both settings read as never set, which the test expects to be "Y".
        fcm.mPref = null;
        assertEquals("Y", fcm.getNotiEnable());
        assertEquals("Y", fcm.getNightMode());
        fcm.setNotiEnable(false);
        fcm.setNightMode(false, 22, 7);
        assertEquals("N", fcm.getNotiEnable());
        assertEquals("N", fcm.getNightMode());
    }

    @Test
    public void exactAlarmShowsItsNotification() throws Exception {
        fcm.initFCM("");
        // The exact form returns request code 0 here and records it in the list.
        assertEquals(0, fcm.setAlarm(7, 60000, "T", "M", "tick", 1, 0, 1, "notify_icon_small", "notify_icon_small", Color.RED, "b=1"));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // One second of tolerance covers the time between the call and this check.
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 1000);
        assertEquals(0, shadowOf(alarm.operation).getRequestCode());
        assertEquals("[0]", list());

        Notification n = fire(alarm, 7);
        assertEquals("T", shadowOf(n).getContentTitle());
        assertEquals("M", shadowOf(n).getContentText());
        assertEquals("tick", n.tickerText.toString());
        assertEquals(Color.RED, n.color);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, n.defaults);
        assertNotEquals(0, n.icon);
        assertNotNull(n.getLargeIcon());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LineSDKUnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        // The last argument reaches the opening intent as its "bundle" extra.
        assertEquals("b=1", open.getStringExtra("bundle"));
    }

    @Test
    public void inexactAlarmShowsItsPictureAndDropsItsId() throws Exception {
        fcm.initFCM("");
        HttpServer server = FcmServiceTest.servePng();
        // The inexact form returns the request code it used, which the list must then contain.
        int id = fcm.setAlarm("T", "tick", "M", FcmServiceTest.url(server), 1000, 5);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        assertEquals(id, shadowOf(alarm.operation).getRequestCode());
        assertEquals("[" + id + "]", list());

        Notification n = fire(alarm, 5);
        server.stop(0);
        assertEquals("T", shadowOf(n).getContentTitle());
        assertEquals("M", shadowOf(n).getContentText());
        assertEquals("tick", n.tickerText.toString());
        assertEquals(24, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        // Firing the alarm removes its id from the list.
        assertEquals("[]", list());
    }

    @Test
    public void counterWrapsAndAlarmsCancelAndClear() {
        fcm.initFCM("");
        // With the counter at 9999 the next id is 9999 and the one after wraps to 0.
        activity.getPreferences(0).edit().putInt("nextAlarmId", 9999).commit();
        assertEquals(9999, fcm.setAlarm("A", "t", "m", "", 1000, 1));
        assertEquals(0, fcm.setAlarm("B", "t", "m", "", 1000, 2));

        // Cancelling 9999 leaves only alarm 0 scheduled.
        fcm.cancelAlarm(9999);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
        // Removing an id that is not listed leaves the list unchanged.
        fcm.removeAlarmId(42);
        assertEquals("[0]", list());

        // the wrapped counter meets the pending alarm 0: the new text replaces the old
        activity.getPreferences(0).edit().putInt("nextAlarmId", 10000).commit();
        // A counter of 10000 also gives 0, and alarm 0's saved intent now holds title D.
        assertEquals(0, fcm.setAlarm("D", "t", "m", "", 1000, 2));
        assertEquals("D", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("title"));
        int exact = fcm.setAlarm(7, 1000, "E", "m", "t", 0, 0, 0, "notify_icon_small", "notify_icon_small", 0, "");
        // Cancelling the exact alarm brings the count back to one.
        fcm.cancelAlarm(exact);
        assertEquals(1, alarms.getScheduledAlarms().size());
        fcm.setAlarm(7, 1000, "F", "m", "t", 0, 0, 0, "notify_icon_small", "notify_icon_small", 0, "");

        // clearAlarm removes every scheduled alarm, including the exact F alarm, empties the list,
        // and ids start again at 0.
        fcm.clearAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("[]", list());
        assertEquals(0, fcm.setAlarm("C", "t", "m", "", 1000, 3));
    }
}
