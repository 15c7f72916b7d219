/*
 * Robolectric tests that launch LineSDKUnityPlayerActivity before each test and check NovaNative's
 * behaviour mostly through the strings recorded in NativeCalls.lines, plus Unity messages, started
 * activities and services. The static mark, taken after each launch, makes nativeLines() return
 * only what a test itself caused, and some tests move it again before the step they check.
 * callPrivate reaches NovaNative's private static methods by reflection. The tests cover lifecycle
 * gating on the started flag, queued UI-thread actions, intent forwarding, FCM token hand-off, the
 * plugin base and the advertising-id and MAC address helpers.
 */
package com.linecorp.nova.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.google.firebase.messaging.MessageForwardingService;
import com.linecorp.nova.FcmManager;
import com.linecorp.nova.LGESPluginBase;
import com.linecorp.nova.unity.LineSDKUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import nativecore.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NovaNativeTest {
    private ActivityController<LineSDKUnityPlayerActivity> controller;
    private LineSDKUnityPlayerActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(LineSDKUnityPlayerActivity.class).setup();
        activity = controller.get();
        // Taken after setup, so the lines recorded during launch are left out of nativeLines();
        // the launch test instead searches the whole list.
        mark = NativeCalls.lines.size();
    }

    private static int mark;

    private static java.util.List<String> nativeLines() {
        // A view from mark to the list's end at the moment of the call, so each assertion calls
        // this afresh after the calls it checks.
        return NativeCalls.lines.subList(mark, NativeCalls.lines.size());
    }

    private static Object callPrivate(String name, Class<?> type, Object arg) throws Exception {
        // A null type picks the method with no parameters and invokes it with no argument, as for
        // getWifiMacAddress; otherwise the single argument is passed.
        Method m = type == null ? NovaNative.class.getDeclaredMethod(name) : NovaNative.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return type == null ? m.invoke(null) : m.invoke(null, arg);
    }

    @Test
    public void launchLoadsTheNativeCoreAndStartsThePlayer() {
        assertTrue(NativeCalls.lines.contains("started"));
        assertTrue(NovaNative.started());
        assertSame(activity, NovaNative.activity());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void nativeCoreLoadsByDefaultNameForAnActivityWithoutMetaData() throws Exception {
        // Resets NovaNative's private static m_loaded flag by reflection before loading again for
        // a plain Activity.
        Field loaded = NovaNative.class.getDeclaredField("m_loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        NovaNative.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(NovaNative.loadNativeModules());
    }

    @Test
    public void lifecycleReachesNativeCodeOnlyOnceStarted() {
        Application app = activity.getApplication();
        final List<Integer> trims = new ArrayList<>();
        // Records the trim levels the application sees, to show they still arrive while the native
        // side records nothing.
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override public void onTrimMemory(int level) { trims.add(level); }
            @Override public void onConfigurationChanged(Configuration c) { }
            @Override public void onLowMemory() { }
        });
        // While not started, a pause, a resume and a trim add no native lines, yet the app
        // callback still gets TRIM_MEMORY_COMPLETE.
        NovaNative.setStarted(false);
        controller.pause().resume();
        app.onTrimMemory(Application.TRIM_MEMORY_COMPLETE);
        assertTrue(nativeLines().isEmpty());
        assertEquals(Arrays.asList(Application.TRIM_MEMORY_COMPLETE), trims);

        // Once started, pause and resume give one line each, the two trims together give only one
        // nativeOnActivityEnterBackground line, and the result for request 10001 arrives with -1
        // (RESULT_OK) and the result intent in its URI form.
        NovaNative.setStarted(true);
        controller.pause().resume();
        app.onTrimMemory(Application.TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(Application.TRIM_MEMORY_UI_HIDDEN);
        Intent login = new Intent("login");
        NovaNative.startIntent(login, 10001);
        shadowOf(activity).receiveResult(login, -1, new Intent("result"));
        assertEquals(Arrays.asList("nativeOnActivityPaused()", "nativeOnActivityResume()",
                "nativeOnActivityEnterBackground()",
                "nativeOnActivityResult(10001, -1, #Intent;action=result;end)"), nativeLines());
    }

    @Test
    public void uiThreadActionsQueueWithoutActivityAndRunFirstOnResume() throws Exception {
        // The pause's own line is excluded by re-taking mark after it; with no activity,
        // runOnUiThread(42) records nothing yet.
        controller.pause();
        NovaNative.setActivity(null);
        mark = NativeCalls.lines.size();
        callPrivate("runOnUiThread", long.class, 42L);
        assertTrue(nativeLines().isEmpty());

        // On resume the queued action runs before the resume callback is recorded.
        NovaNative.setActivity(activity);
        controller.resume();
        assertEquals(Arrays.asList("nativeOnAndroidUiThread(42)", "nativeOnActivityResume()"), nativeLines());

        // With an activity present, the action is recorded at once as the third line, without
        // waiting for another resume.
        callPrivate("runOnUiThread", long.class, 7L);
        assertEquals("nativeOnAndroidUiThread(7)", nativeLines().get(2));
    }

    @Test
    public void startIntentsStartActivitiesForResult() {
        NovaNative.startIntent(new Intent("a"), 1);
        NovaNative.startIntentOnUiThread(new Intent("b"), 2);
        // Idling the main looper lets the posted start run; the intent given to
        // startIntentOnUiThread is then taken out first, each with its own request code.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult second = shadow.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
        assertEquals("a", first.intent.getAction());
        assertEquals(1, first.requestCode);
        assertEquals("b", second.intent.getAction());
        assertEquals(2, second.requestCode);
    }

    @Test
    public void newIntentIsForwardedAsReceive() {
        // A new intent is passed on as a started MessageForwardingService with the RECEIVE action,
        // keeping its extras and data.
        Intent push = new Intent().putExtra("message", "hi").setData(Uri.parse("game://open"));
        controller.newIntent(push);
        Intent forwarded = shadowOf(activity).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("hi", forwarded.getStringExtra("message"));
        assertEquals(Uri.parse("game://open"), forwarded.getData());
    }

    @Test
    public void getTokenReturnsAtOnceAndHandsTheTokenToFcmManager() {
        // GetToken returns the empty token at once, and FcmManager only holds a non-empty token
        // after the main looper has been idled.
        FcmManager.getInstance().setFCMToken("");
        assertEquals("", activity.GetToken());
        assertEquals("", FcmManager.getInstance().getFCMToken());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FcmManager.getInstance().getFCMToken().isEmpty());
    }

    @Test
    public void pluginBaseSendsToUnityOnlyWithAListener() {
        LGESPluginBase plugin = new LGESPluginBase();
        assertSame(activity, plugin.getActivity());
        UnityPlayer.sentMessages.clear();
        // Without a listener object nothing reaches Unity; once set, a message is recorded as
        // object.method(argument).
        plugin.sendMessage("OnToken", "x");
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        plugin.setListenerObjct("FcmListener");
        plugin.sendMessage("OnToken", "x");
        assertEquals(Arrays.asList("FcmListener.OnToken(x)"), UnityPlayer.sentMessages);
    }

    @Test
    public void advertisingIdComesFromTheDeviceClientAndTheBoundService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        String deviceId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertEquals(deviceId, FcmManager.getInstance().getAdvertisingId());

        // Before any binding is registered the helper gives an empty id and false.
        assertEquals("", NovaAdvertisingIdHelper.getASIdentifier(app));
        assertFalse(NovaAdvertisingIdHelper.getASIdentifierEnabled(app));

        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService(true));
        // The read runs on another thread while this loop keeps idling the main looper, so work
        // the read waits on that is posted to the main looper can run; the result joins id and
        // enabled flag with "|".
        FutureTask<String> read = new FutureTask<String>(new Callable<String>() {
            @Override public String call() {
                return NovaAdvertisingIdHelper.getASIdentifier(app) + "|" + NovaAdvertisingIdHelper.getASIdentifierEnabled(app);
            }
        });
        new Thread(read).start();
        while (!read.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(deviceId + "|true", read.get());
    }

    @Test
    public void wifiMacAddressIsEmptyWithoutWlan0() throws Exception {
        String mac = (String) callPrivate("getWifiMacAddress", null, null);
        // With no wlan0 interface the address is empty; otherwise it is empty or six upper-case
        // hex pairs separated by colons.
        if (NetworkInterface.getByName("wlan0") == null) {
            assertEquals("", mac);
        } else {
            assertTrue(mac.isEmpty() || mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        }
    }
}
