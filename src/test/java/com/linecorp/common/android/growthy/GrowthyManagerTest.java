/*
 * Robolectric tests that drive GrowthyManager against a local CollectorServer and check the paths,
 * order and JSON bodies of the requests it receives. setUp starts a fresh collector, points the
 * manager at it through the "growthy.server" system property, resets the advertising id helper's
 * static state by reflection and registers a shadow advertising id service so binds succeed. Each
 * test acts on a manager and then polls collector.received() through waitFor, which also runs
 * queued main-looper work. Private fields such as mContext and UUIDManager.mUUID are read or reset
 * through the reflective field helper.
 */
package com.linecorp.common.android.growthy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import collector.CollectorServer;
import collector.CollectorServer.Request;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.linecorp.common.android.growthy.GrowthyManager.GrowthyPhase;
import com.linecorp.common.android.growthy.GrowthyManager.GrowthyProperty;
import com.linecorp.common.android.growthy.util.GLog;
import com.linecorp.nova.android.NovaAdvertisingIdHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GrowthyManagerTest {
    private CollectorServer collector;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new collector per test means received() holds only this test's requests.
        collector = CollectorServer.start();
        System.setProperty("growthy.server", collector.url());
        app = RuntimeEnvironment.getApplication();
        // a fresh advertising id service bind for each test
        field(NovaAdvertisingIdHelper.class, "binder").set(null, null);
        ((Semaphore) field(Class.forName(NovaAdvertisingIdHelper.class.getName() + "$AdvertisingConnection"),
                "semaphore").get(null)).drainPermits();
        // Binding with the Play services advertising id start intent now connects to an
        // AdvertisingIdService built with true; the start test expects advertisingIdEnabled to be
        // true.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService(true));
    }

    @After
    public void tearDown() {
        collector.stop();
        System.clearProperty("growthy.server");
    }

    @Test
    public void initialiseDefaultsMarketCodeFlagsFirstRunOnceAndPhasePicksCollector() throws Exception {
        // The empty market code is expected to come out as "gp" in the request's clientInfo.
        GrowthyProperty property = property("", false);
        GrowthyManager first = new GrowthyManager(app, property);
        assertTrue(first.isFirstExecuted());
        // A second manager on the same app reports no first run, so the flag survives across
        // instances.
        assertFalse(new GrowthyManager(app, property).isFirstExecuted());

        first.sendProfile(new JSONObject(), false);
        JSONObject request = awaitRequests(1).get(0).json;
        assertEquals("gp", request.getJSONObject("clientInfo").getString("marketCode"));
        assertEquals("app-1", request.getString("appId"));

        // Cleared before the ALPHA manager is built, so the expected staging URL is the one the
        // manager chooses for that phase.
        System.clearProperty("growthy.server");
        property.mPhase = GrowthyPhase.ALPHA;
        // mContext is private, so the server URL is read through reflection.
        GrowthyContext context = (GrowthyContext) field(GrowthyManager.class, "mContext").get(new GrowthyManager(app, property));
        assertEquals("https://collector-staging.example", context.getServerCommunicater().mServerURL);
    }

    @Test
    public void startSendsHeartbeatReturnTimeReferrersAdIdAndQueuedEvents() throws Exception {
        // Launch URI and install referrer are seeded before the manager exists so that start finds
        // them.
        SharedPreferences refs = app.getSharedPreferences("SCC_PrefName", 0);
        refs.edit().putString("LaunchURI", "game://open?trtype=push&trid=42")
                .putString("InstallReferrer", "utm_source=store").commit();
        long now = System.currentTimeMillis();
        // Local time in seconds minus 600; with now = 1,000,000,000 ms and a zero offset this is
        // 1,000,000 − 600 = 999,400, and the expected returnTime of 10 is that gap in minutes.
        int tenMinutesAgo = (int) ((now + TimeZone.getDefault().getOffset(now)) / 1000) - 600;
        SharedPreferences play = app.getSharedPreferences("SCC_Play", 0);
        play.edit().putString("SCC_FinishTime", String.valueOf(tenMinutesAgo)).commit();
        GrowthyManager m = new GrowthyManager(app, property("jp", false));
        m.trackCustomEvent("tutorial", Map.of("step", "1"));

        collector.failNext(3); // heartbeat, return time and launch referrer fail
        m.start();
        // Six requests are expected, but only the first four are checked for order.
        List<Request> r = awaitRequests(6);
        assertEquals(List.of("/heartbeat", "/returnTime", "/launchReferrer", "/installReferrer"), paths(r).subList(0, 4));
        assertEquals(10, body(r, "/returnTime").getLong("returnTime"));
        // The stored finish time is removed after use even though the returnTime send failed.
        assertNull(play.getString("SCC_FinishTime", null));
        JSONObject launch = body(r, "/launchReferrer");
        // trtype and trid come from the launch URI's query, "push" and "42".
        assertEquals("push/42", launch.getString("trtype") + "/" + launch.getString("trid"));
        assertEquals("utm_source=store", body(r, "/installReferrer").getString("referrer"));
        JSONObject ad = body(r, "/advertisingId");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), ad.getString("advertisingId"));
        assertTrue(ad.getBoolean("advertisingIdEnabled"));
        assertEquals("tutorial", body(r, "/events").getJSONArray("events").getJSONObject(0).getString("eventName"));
        // Sorting makes the check independent of arrival order: the six requests use sequence
        // indexes 0 to 5 once each.
        assertEquals(List.of(0L, 1L, 2L, 3L, 4L, 5L), r.stream().map(q -> q.json.optLong("sequenceIndex"))
                .sorted().collect(Collectors.toList()));
        // Instance id, session id and terminal id joined per request give one distinct string, so
        // every request shares all three.
        assertEquals(1, r.stream().map(q -> q.json.optString("instanceId") + q.json.optString("sessionId")
                + q.json.optJSONObject("clientInfo").optString("terminalIdentifier")).distinct().count());

        // The install referrer, sent successfully, is removed; the launch URI stays until the
        // second start sends it.
        waitFor(() -> refs.getString("InstallReferrer", null) == null);
        assertNotNull(refs.getString("LaunchURI", null)); // kept after the failed send
        m.start();
        waitFor(() -> refs.getString("LaunchURI", null) == null);
    }

    @Test
    public void stopSendsPlayTimeOnlyAfterStartAndCachesFinishTime() throws Exception {
        GrowthyManager m = new GrowthyManager(app, property("gp", false));
        m.stop(); // never started: nothing to send
        m.start();
        // The first request after start is the heartbeat, so the earlier stop sent nothing.
        assertEquals("/heartbeat", awaitRequests(3).get(0).path);

        // Just over a second, so the reported playTime is at least 1.
        Thread.sleep(1100);
        m.stop();
        assertTrue(body(awaitRequests(4), "/playTime").getLong("playTime") >= 1);
        // stop stores a finish time that the next start turns into a returnTime.
        assertNotNull(app.getSharedPreferences("SCC_Play", 0).getString("SCC_FinishTime", null));
    }

    @Test
    public void customEventsKeepTheNewest1000AndGoInOneBatchOnFlush() throws Exception {
        GrowthyManager m = new GrowthyManager(app, property("gp", false));
        m.flushAllEvents(); // empty: nothing sent
        // Tracks 1001 events, e0 to e1000; the batch keeps the newest 1000, from e1 to e1000, so
        // e0 is dropped.
        for (int i = 0; i <= 1000; i++) {
            m.trackCustomEvent("e" + i, null);
        }
        m.flushAllEvents();
        m.flushAllEvents(); // emptied by the first flush
        // The profile is a marker: because the paths must equal exactly these two, an extra
        // /events arriving before it fails the test.
        m.sendProfile(new JSONObject(), false);

        List<Request> r = awaitRequests(2);
        assertEquals(List.of("/events", "/profile"), paths(r));
        JSONArray events = body(r, "/events").getJSONArray("events");
        assertEquals(1000, events.length());
        assertEquals("e1", events.getJSONObject(0).getString("eventName"));
        assertEquals("e1000", events.getJSONObject(999).getString("eventName"));
    }

    @Test
    public void sequentialEventsGoInOneBatchAfterCustomEvents() throws Exception {
        GrowthyManager m = new GrowthyManager(app, property("gp", false));
        m.trackSequentialEvent("stage-1", 1, Map.of("k", "v"));
        m.trackSequentialEvent("stage-2", 2, null);
        m.trackCustomEvent("c", null);
        m.flushAllEvents();

        List<Request> r = awaitRequests(2);
        // The custom event goes out in its own batch before the sequential batch, though it was
        // tracked after both sequential events.
        assertEquals(List.of("/events", "/sequentialEvents"), paths(r));
        JSONArray events = body(r, "/sequentialEvents").getJSONArray("events");
        assertEquals(2, events.length());
        // Each sequential event is sent with seqName INFLOW_SEQUENTIAL, its name as seqValue, its
        // extra map and its number as userState.
        assertEquals("INFLOW_SEQUENTIAL", events.getJSONObject(0).getString("seqName"));
        assertEquals("stage-1", events.getJSONObject(0).getString("seqValue"));
        assertEquals("v", events.getJSONObject(0).getJSONObject("extra").getString("k"));
        assertEquals(2, events.getJSONObject(1).getInt("userState"));
    }

    @Test
    public void failedSendsAreRetriedOnTheirTimersAndANewProfileCancelsTheOldRetry() throws Exception {
        // Purchase tracking is on here, and the three failures hit the profile, the purchase and
        // the events.
        GrowthyManager m = new GrowthyManager(app, property("gp", true));
        collector.failNext(3);
        m.sendProfile(new JSONObject().put("lv", 1), false);
        m.trackPurchase(new JSONObject().put("item", "gem"));
        m.trackCustomEvent("c", null);
        m.flushAllEvents();
        awaitRequests(3); // one worker: the profile's failure was handled before the events
        m.sendProfile(new JSONObject().put("lv", 2), true);

        // Two of each means the failed purchase and events have both been retried.
        waitFor(() -> count("/events") == 2 && count("/purchase") == 2);
        List<Request> r = collector.received();
        assertEquals(List.of("/profile", "/purchase", "/events", "/profile"), paths(r).subList(0, 4));
        assertEquals(2, count("/profile")); // the first profile's retry was due before the events' retry
        // Position 3 holds lv 2, so the second profile replaced the retry of the first.
        assertEquals(2, r.get(3).json.getJSONObject("body").getJSONObject("profile").getInt("lv"));
        // Retries resend the same body as the failed request.
        assertEquals(body(r, "/purchase").toString(), r.get(4).json.getJSONObject("body").toString());
        assertEquals(body(r, "/events").toString(), r.get(5).json.getJSONObject("body").toString());
    }

    @Test
    public void profileIsSentWithItsUpdateFlagAndPurchaseOnlyWhenTracked() throws Exception {
        // Purchase tracking is off, so trackPurchase sends nothing and the profile is the only
        // request.
        GrowthyManager m = new GrowthyManager(app, property("gp", false));
        m.trackPurchase(new JSONObject().put("item", "gem"));
        m.sendProfile(new JSONObject().put("lv", 3), true);

        List<Request> r = awaitRequests(1);
        assertEquals("/profile", r.get(0).path);
        assertTrue(body(r, "/profile").getBoolean("isUpdate"));
        assertEquals(3, body(r, "/profile").getJSONObject("profile").getInt("lv"));
    }

    @Test
    public void userChangeSendsOldUsersPlayTimeAndEventsThenNewUsersReturnTime() throws Exception {
        GrowthyManager m = new GrowthyManager(app, property("gp", false));
        m.start();
        awaitRequests(3);
        m.trackCustomEvent("before", null);
        m.changeUserId("u2");

        List<Request> r = awaitRequests(8).subList(3, 8);
        // The advertising id request is left out of the ordered check; only its userId is checked
        // below.
        List<Request> ordered = r.stream().filter(q -> !q.path.equals("/advertisingId")).collect(Collectors.toList());
        assertEquals(List.of("/playTime", "/events", "/returnTime", "/heartbeat"), paths(ordered));
        // Play time and events belong to the old user, who had no id; the return time and
        // heartbeat after the change carry u2.
        assertTrue(ordered.get(0).json.isNull("userId") && ordered.get(1).json.isNull("userId"));
        assertEquals("u2", ordered.get(2).json.getString("userId"));
        assertEquals("u2", ordered.get(3).json.getString("userId"));
        assertEquals("u2", r.stream().filter(q -> q.path.equals("/advertisingId")).findFirst().get().json.getString("userId"));
    }

    @Test
    public void terminalIdIsKeptEncryptedInTheKeychainFileOrInPrefsWhenItCannotBeOpened() throws Exception {
        GrowthyManager m = new GrowthyManager(app, property("gp", false));
        // The keychain path is used as written.
        File keychain = new File(Environment.getExternalStorageDirectory(),
                "ZW4U99SQQ3.com.linecorp.trident.shared/com.linecorp.trident.keychain");
        String id = restartAndReadTerminalId(m, 1);
        assertTrue(keychain.isFile());
        // The id is not found as plain text in the file, so it is stored encrypted.
        assertFalse(new String(Files.readAllBytes(keychain.toPath())).contains(id));
        assertEquals(id, restartAndReadTerminalId(m, 2));

        // A directory at the file's path means the file cannot be opened, so the id falls back to
        // one beginning with G_ that must persist between restarts.
        assertTrue(keychain.delete() && keychain.mkdir());
        String fallback = restartAndReadTerminalId(m, 3);
        assertTrue(fallback.startsWith("G_"));
        assertEquals(fallback, restartAndReadTerminalId(m, 4));

        // external storage that can't be written: no keychain file at all
        File dir = keychain.getParentFile();
        // A plain file replaces the parent directory, so the keychain file cannot be created; the
        // fallback id is still returned.
        assertTrue(keychain.delete() && dir.delete() && dir.createNewFile());
        assertEquals(fallback, restartAndReadTerminalId(m, 5));
    }

    @Test
    public void gLogLogsAtAndAboveItsLevelOnly() {
        // At INFO, d is dropped while i and e are logged under the tag prefixed with "Growthy/";
        // NONE drops even e.
        GLog.setLoggingLevel(GLog.INFO);
        GLog.d("T", "d");
        GLog.i("T", "i");
        GLog.e("T", "e");
        GLog.setLoggingLevel(GLog.NONE);
        GLog.e("T", "none");
        assertEquals(List.of("i", "e"), ShadowLog.getLogsForTag("Growthy/T").stream().map(l -> l.msg)
                .collect(Collectors.toList()));
    }

    /** Forgets the id held in memory, as a new process would, and reads it from a request. */
    private String restartAndReadTerminalId(GrowthyManager m, int n) throws Exception {
        // n is the running request count, so request n − 1 in the list is this call's profile.
        field(UUIDManager.class, "mUUID").set(null, null);
        m.sendProfile(new JSONObject(), false);
        return awaitRequests(n).get(n - 1).json.getJSONObject("clientInfo").getString("terminalIdentifier");
    }

    private static GrowthyProperty property(String marketCode, boolean trackPurchase) {
        // Every test uses app-1 and SANDBOX; only market code and purchase tracking vary.
        GrowthyProperty p = new GrowthyProperty();
        p.mAppID = "app-1";
        p.mPhase = GrowthyPhase.SANDBOX;
        p.mMarketCode = marketCode;
        p.mTrackPurchase = trackPurchase;
        return p;
    }

    private List<Request> awaitRequests(int n) throws Exception {
        // The full list is returned and may hold more than n requests.
        waitFor(() -> collector.received().size() >= n);
        return collector.received();
    }

    private long count(String path) {
        return collector.received().stream().filter(q -> q.path.equals(path)).count();
    }

    private static JSONObject body(List<Request> r, String path) throws Exception {
        // Only the first request with the path is used; if none exists get throws and the test
        // fails.
        return r.stream().filter(q -> q.path.equals(path)).findFirst().get().json.getJSONObject("body");
    }

    private static List<String> paths(List<Request> r) {
        return r.stream().map(q -> q.path).collect(Collectors.toList());
    }

    /** Idles the main looper (the advertising id bind answers there) until done, 8 s at most. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        // The condition is checked before any idling, so one already met returns at once; the 20
        // ms sleep gives background sends time between polls.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // Needed because the fields read this way are private.
        f.setAccessible(true);
        return f;
    }
}
