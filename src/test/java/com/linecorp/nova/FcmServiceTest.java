/*
 * Robolectric tests of FcmService.onMessageReceived. While the app is in the foreground each
 * message is rebroadcast locally with the action "pushNotification"; once the process's importance
 * is set to cached, a data message with all its keys becomes a system notification instead. setUp
 * collects the local broadcasts in pushed, and servePng with url serves a small PNG over HTTP,
 * which FcmManagerTest also uses.
 */
package com.linecorp.nova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.linecorp.nova.unity.LineSDKUnityPlayerActivity;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    private Activity activity;
    private FcmService service;
    private NotificationManager nm;
    private final List<Intent> pushed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LineSDKUnityPlayerActivity.class).setup().get();
        // The service is created directly and its callback is called by each test.
        service = Robolectric.buildService(FcmService.class).create().get();
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Local broadcasts are delivered on the main looper, so tests idle it before reading
        // pushed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { pushed.add(i); }
        }, new IntentFilter("pushNotification"));
    }

    /** Serves a PNG at /p.png on this machine. */
    static HttpServer servePng() throws Exception {
        // The app's own small icon, whose width of 24 px the picture tests check.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notify_icon_small.png"));
        // Port 0 takes a free port; url reads the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 200 and the whole file.
        server.createContext("/p.png", ex -> { ex.sendResponseHeaders(200, png.length); ex.getResponseBody().write(png); ex.close(); });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
    }

    /** A null value leaves its key out. */
    private RemoteMessage data(String image, String timestamp) throws Exception {
        JSONObject data = new JSONObject().put("title", "T").put("message", "hello").put("image", image).put("timestamp", timestamp);
        // The JSON text is sent as the single "data" entry, with no notification part.
        return new RemoteMessage(Collections.singletonMap("data", data.toString()), null);
    }

    private void background() {
        RunningAppProcessInfo p = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
        // Cached importance makes the process look as if it runs in the background.
        p.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    @Test
    public void foregroundMessagesAreBroadcastLocally() throws Exception {
        service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("T", "body")));
        service.onMessageReceived(data("", "1"));
        Map<String, String> withSpaces = new HashMap<>(data("", "1").getData());
        withSpaces.put("category", "daily news");
        service.onMessageReceived(new RemoteMessage(withSpaces, null));
        shadowOf(Looper.getMainLooper()).idle();
        // All three are broadcast: the notification-only message, the data message, and the one
        // with a space in its category.
        assertEquals(3, pushed.size());
        // A notification-only message has no "message" extra.
        assertNull(pushed.get(0).getStringExtra("message"));
        assertEquals("hello", pushed.get(1).getStringExtra("message"));
    }

    @Test
    public void backgroundDataMessageNeedsAllKeysAndOpensTheApp() throws Exception {
        background();
        // With no timestamp the message shows nothing.
        service.onMessageReceived(data("", null));
        assertEquals(0, shadowOf(nm).size());
        service.onMessageReceived(data("", "1"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("T", shadowOf(n).getContentTitle());
        assertEquals("hello", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LineSDKUnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("hello", open.getStringExtra("message"));
        // Shown as a notification, the message is not broadcast.
        assertTrue(pushed.isEmpty());
    }

    @Test
    public void backgroundDataMessageIsShownWithoutTheUnityActivity() throws Exception {
        // A null current activity must still yield a notification.
        UnityPlayer.currentActivity = null;
        background();
        service.onMessageReceived(data("", "1"));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void backgroundDataMessageWithImageShowsBigPicture() throws Exception {
        background();
        HttpServer server = servePng();
        service.onMessageReceived(data(url(server), "1"));
        // The server is stopped before the check, so the picture must already be fetched when
        // onMessageReceived returns.
        server.stop(0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(24, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    }
}
