/*
 * The start: plays the hosts' part once. Android (Robolectric) launches the manifest's application
 * and launcher activity, which loads the native core stand-in; then the game's scripts call once
 * into each area, and what comes back is printed. Run with: mvn -B -Pexample test
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import collector.CollectorServer;
import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.google.firebase.messaging.RemoteMessage;
import com.linecorp.common.android.growthy.GrowthyManager;
import com.linecorp.linesdk.auth.LoginActivity;
import com.linecorp.nova.FcmManager;
import com.linecorp.nova.FcmService;
import com.linecorp.nova.interop.line.auth.LineLoginProxy;
import com.linecorp.nova.unity.LineSDKUnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs the whole host flow as one JUnit test, so every Android call below goes to Robolectric's
 * simulated framework rather than a device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Each line starts with "example: " so the printed results can be told apart from the other
     * test output.
     */
    private static void print(String line) {
        System.out.println("example: " + line);
    }

    @Test
    public void run() throws Exception {
        // Android: the launcher activity of the manifest
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher activity. Passing that intent to
        // buildActivity gives the activity the same intent a real launch would, and setup() then
        // drives it through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<LineSDKUnityPlayerActivity> controller =
                Robolectric.buildActivity(LineSDKUnityPlayerActivity.class, launch).setup();
        LineSDKUnityPlayerActivity activity = controller.get();
        print("activity started: " + activity.getClass().getName() + " in " + app.getClass().getName());
        // Pausing and resuming runs the host activity's pause and resume callbacks once more after
        // the first start.
        controller.pause().resume();

        // Push and local notifications, with the Play Games app on the device
        PackageInfo games = new PackageInfo();
        games.packageName = "com.google.android.play.games";
        shadowOf(app.getPackageManager()).installPackage(games);
        ComponentName gamesMain = new ComponentName(games.packageName, "Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gamesMain);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gamesMain, main);
        FcmManager fcm = FcmManager.getInstance();
        fcm.initFCM("123456789012");
        print("FCM token: " + fcm.getFCMToken());

        // The notification is later looked up under id 3, which is the value passed last here.
        int alarmId = fcm.setAlarm("Energy", "Energy is full", "Come back and play", "", 1000, 3);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // fireAlarm delivers the scheduled alarm's intent at once instead of waiting for its
        // trigger time. Idling the main looper then runs the broadcast receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 200 × 25 ms, about 5 s. The receiver's local-notification path posts the
        // notification from its own thread after goAsync, so it can appear after the looper has
        // gone idle.
        for (int i = 0; i < 200 && shadowOf(nm).getNotification(3) == null; i++) Thread.sleep(25);
        Notification shown = shadowOf(nm).getNotification(3);
        print("alarm " + alarmId + " fired: " + shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText());

        // The receiver is registered before the service handles the message, so the
        // "pushNotification" broadcast has a listener when it is sent.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("FCM data message broadcast: " + intent.getAction() + " message=" + intent.getStringExtra("message"));
            }
        }, new IntentFilter("pushNotification"));
        // The service is built through Robolectric so that it has a context. onMessageReceived is
        // then called directly with a data map whose "data" entry holds the message JSON.
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("data",
                "{\"title\":\"Event\",\"message\":\"Double rewards today\",\"image\":\"\",\"timestamp\":\"2026-12-16 12:00:00\"}"), null));
        // LocalBroadcastManager hands broadcasts to its receivers from the main looper, so idling
        // it here is what makes the receiver above print.
        shadowOf(Looper.getMainLooper()).idle();

        // Sign-in, as the native core calls it
        LineLoginProxy login = new LineLoginProxy(activity, "1600000000");
        login.login(Arrays.asList("profile"));
        // The login call starts an activity for result. The test takes that request, runs
        // LoginActivity with its intent, and then feeds the screen's result code and intent back
        // to the host activity, completing the round trip.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        print("login request code " + request.requestCode + ", refresh token " + login.getRefreshToken()
                + ", current access token " + login.getCurrentAccessToken().getResponseData().getTokenString());

        // Analytics, against the collector stand-in on this machine; Play services' ad id Binder for the bind
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService(false));
        // The collector URL has to be in the "growthy.server" property before a ServerCommunicater
        // is built, because its constructor reads the property only once.
        CollectorServer collector = CollectorServer.start();
        System.setProperty("growthy.server", collector.url());
        GrowthyManager.GrowthyProperty property = new GrowthyManager.GrowthyProperty();
        property.mAppID = "example";
        property.mPhase = GrowthyManager.GrowthyPhase.SANDBOX;
        GrowthyManager growthy = new GrowthyManager(app, property);
        // Each call here posts one event on the bus. The network sends then happen on
        // ServerCommunicater's worker thread, so nothing has arrived when stop() returns.
        growthy.start();
        growthy.trackCustomEvent("tutorial_done", Collections.singletonMap("step", "3"));
        growthy.flushAllEvents();
        growthy.stop();
        // Waits up to 400 × 25 ms, about 10 s, for six requests to reach the collector. It idles
        // the main looper on each pass so that work posted there also runs.
        for (int i = 0; i < 400 && collector.received().size() < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        for (CollectorServer.Request r : collector.received()) {
            print("collector received " + r.path + " " + r.json.getJSONObject("body"));
        }
        // Stops the local collector once its received requests have been printed.
        collector.stop();
    }
}
