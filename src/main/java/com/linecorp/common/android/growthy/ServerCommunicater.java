/*
 * Each typed send method wraps its values in a body map, and send() adds the shared context's ids
 * and sequence index around that body. One daemon worker thread then POSTs the request to the
 * collector URL followed by "/" and the API name, and reports to the caller's Listener. The
 * sequence index is read from and written back to GrowthyContext, not held in this class.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.linecorp.common.android.growthy.util.GLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one JSON request per call to the collector, in call order, on a worker thread. Each
 * request carries the client info, the app, instance and session ids, a sequence index that grows
 * by one per request, the user id and the call's body. The system property "growthy.server", when
 * set, replaces the collector URL.
 */
class ServerCommunicater {
    /**
     * Also used as the name of the worker thread.
     */
    private static final String TAG = ServerCommunicater.class.getSimpleName();

    /**
     * Applied separately to connect and to read, so one request can hold the single worker for
     * about 20 s and delay every request queued behind it.
     */
    private static final int TIMEOUT_MILLISECONDS = 10000;

    /**
     * Called on the worker thread with the response body and the HTTP code, or with a null body,
     * -1 and the exception when the request could not be made.
     */
    interface Listener {
        void onResultServer(InputStream data, int retCode, Exception e);
    }

    /**
     * Fixed at construction, so changing the system property later has no effect on this instance.
     */
    final String mServerURL;
    private GrowthyContext mContext;

    /**
     * A single thread runs the queued requests one at a time in submission order. Being a daemon,
     * it does not keep the JVM running while requests are still pending.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    ServerCommunicater(String serverURL, GrowthyContext context) {
        // When the property is set it overrides the argument. For example, the example sets it to
        // its local collector, and a heartbeat then goes to that URL plus "/heartbeat".
        this.mServerURL = System.getProperty("growthy.server", serverURL);
        this.mContext = context;
    }

    public void sendHeartbeat(Listener listener) {
        // An empty map gives "body": {} in the request.
        send("heartbeat", new HashMap<String, Object>(), listener);
    }

    public void sendPlayTime(long playTime, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("playTime", playTime);
        send("playTime", body, listener);
    }

    public void sendReturnTime(long returnTime, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("returnTime", returnTime);
        send("returnTime", body, listener);
    }

    public void sendInstallReferrer(String referrer, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("referrer", referrer);
        send("installReferrer", body, listener);
    }

    public void sendAdvertisingID(String adID, boolean isAdIDEnabled, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("advertisingId", adID);
        body.put("advertisingIdEnabled", isAdIDEnabled);
        send("advertisingId", body, listener);
    }

    public void sendLaunchReferrer(String trackType, String trackId, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("trtype", trackType);
        body.put("trid", trackId);
        send("launchReferrer", body, listener);
    }

    public void sendProfile(JSONObject profile, boolean isUpdate, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("profile", profile);
        body.put("isUpdate", isUpdate);
        send("profile", body, listener);
    }

    public void sendPurchase(JSONObject purchase, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("purchase", purchase);
        send("purchase", body, listener);
    }

    public void sendEvents(List<JSONObject> events, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        // Wraps the list as a JSON array; an empty list gives "events": [].
        body.put("events", new JSONArray(events));
        send("events", body, listener);
    }

    public void sendSequentialEvents(List<JSONObject> events, Listener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("events", new JSONArray(events));
        send("sequentialEvents", body, listener);
    }

    /**
     * The request is built and queued under one lock, so the sequence indices follow the order in
     * which the requests are sent.
     */
    private synchronized void send(final String api, Map<String, Object> body, final Listener listener) {
        // Read, then advanced by one. If the context holds 5, this request carries 5 and the
        // context is left at 6. Because send is synchronized on this instance, two callers of the
        // same instance cannot take the same index.
        long sequenceIndex = mContext.getSequenceIndex();
        mContext.setSequenceIndex(sequenceIndex + 1);

        final JSONObject request = new JSONObject();
        try {
            // The client info is serialized and parsed back so that it nests as a JSON object
            // rather than as a string.
            request.put("clientInfo", new JSONObject(makeClientInfo().toJsonString()));
            request.put("appId", mContext.getAppId());
            request.put("instanceId", mContext.getInstanceGuid());
            request.put("sessionId", mContext.getSessionGuid());
            request.put("sequenceIndex", sequenceIndex);
            request.put("userId", mContext.getUserId());
            request.put("body", new JSONObject(body));
        } catch (JSONException e) {
            GLog.e(TAG, "Failed to create json data. " + e);
        }

        // Returns at once; the caller never waits for the network.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                post(api, request.toString(), listener);
            }
        });
    }

    private void post(String api, String request, Listener listener) {
        HttpURLConnection conn = null;
        try {
            // The endpoint is the base URL, a slash and the API name, for example ".../events" for
            // sendEvents.
            conn = (HttpURLConnection) new URL(mServerURL + "/" + api).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLISECONDS);
            conn.setReadTimeout(TIMEOUT_MILLISECONDS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            OutputStream out = conn.getOutputStream();
            // The body is written as UTF-8, matching the charset named in the Content-Type header.
            out.write(request.getBytes("UTF-8"));
            out.close();

            int retCode = conn.getResponseCode();
            GLog.d(TAG, api + " : " + retCode);
            // Statuses below 400 hand over the response stream and 400 or above the error stream,
            // which can be null. The connection is closed in finally only after the listener
            // returns, so the listener has to read data before it returns.
            InputStream data = retCode < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            listener.onResultServer(data, retCode, null);
        } catch (IOException e) {
            GLog.e(TAG, api + " failed. " + e);
            listener.onResultServer(null, -1, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Built anew for each request, so the timestamp, network status and locale reflect the moment
     * of sending.
     */
    private GrowthyClientInfo makeClientInfo() {
        Context context = mContext.getApplicationContext();
        GrowthyClientInfo info = new GrowthyClientInfo();

        info.applicationIdentifier = context.getPackageName();
        try {
            // If the package is not found, applicationVersion keeps its default value.
            info.applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GLog.e(TAG, "Package not found. " + e);
        }
        info.platformType = GrowthyClientInfo.PLATFORM_TYPE_ANDROID;
        info.platformVersion = Build.VERSION.RELEASE;
        info.terminalIdentifier = UUIDManager.get(context);
        info.deviceName = Build.MODEL;
        info.countryCode = Locale.getDefault().getCountry();
        info.languageCode = Locale.getDefault().getLanguage();
        // NetworkReachability.initialize must have run before this, because getNetworkStatus reads
        // the static context it sets.
        info.networkStatus = NetworkReachability.getNetworkStatus();
        info.loginType = mContext.getLoginType();
        info.marketCode = mContext.getMarketCode();
        // Seconds since the epoch as a string; for example, 1700000000123 ms gives "1700000000".
        info.clientTimestamp = String.valueOf(System.currentTimeMillis() / 1000);

        return info;
    }
}
