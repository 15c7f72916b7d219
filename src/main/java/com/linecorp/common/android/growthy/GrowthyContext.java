/*
 * Keeps the tracker's per-process state: settings copied from GrowthyProperty, instance and
 * session identifiers, session and sequence counters, and play-time tracking. The constructor
 * copies the config, picks the collector URL by phase, creates a ServerCommunicater bound to this
 * context and registers it on an Otto Bus, then records the first launch in SharedPreferences.
 * Finish time is saved, read and cleared here, while install referrer and launch URI are only read
 * and cleared. All setters are plain field writes with no synchronization.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.util.GLog;
import com.linecorp.nova.android.NovaAdvertisingIdHelper;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class GrowthyContext {
    private static final String TAG = GrowthyContext.class.getSimpleName();
    
    private String mMarketCode;
    private String mUserId;
    /**
     * Both tracking flags are copied from the config once and have no setters.
     */
    private boolean mTrackPurchase;
    private boolean mTrackAllUser;
    private Context mAndroidContext = null;

    private Bus mEventBus = null;

    private ServerCommunicater mServerCommunicator = null;

    private String mAppId;
    private GrowthyManager.GrowthyPhase mPhase;
    private Calendar mPlayStartTime;
    /**
     * Starts as the BEFORE_LOGIN value until setLoginType replaces it.
     */
    private int mLoginType = GrowthyManager.LoginType.BEFORE_LOGIN.getValue();
    /**
     * Fixed for the life of this object; the constructor sets its format.
     */
    private String mInstanceGuid;
    private String mSessionGuid;
    /**
     * Both counters start at 0; only a change to the session index regenerates mSessionGuid.
     */
    private long mSessionIndex;
    private long mSequenceIndex;
    private boolean mStarted = false;


    /**
     * Computed once in the constructor; later reads come from this field, not from preferences.
     */
    private boolean mFirstExecuted;

    public GrowthyContext(Context context, GrowthyManager.GrowthyProperty config) {
        // Must be set before checkFirstExecuted() runs at the end of the constructor, because it
        // reads preferences through getApplicationContext().
        this.mAndroidContext = context;

        // ThreadEnforcer.ANY lets register and post be called from any thread, not only the main
        // thread.
        mEventBus = new Bus(ThreadEnforcer.ANY);

        mAppId = config.mAppID;
        mPhase = config.mPhase;
        
        this.mMarketCode = config.mMarketCode;
        this.mTrackAllUser = config.mTrackAllUser;
        this.mTrackPurchase = config.mTrackPurchase;
        // A null or empty market code falls back to "gp"; the other config values are copied
        // unchecked.
        if (TextUtils.isEmpty(this.mMarketCode)) {
            GLog.d(TAG, "market.code is null, so set gp (dafault value)");
            this.mMarketCode = "gp";
        }

        String serverURL;
        // A null phase makes this switch throw NullPointerException; any phase without its own
        // case gets the release URL.
        switch (mPhase) {
            case REAL:
                serverURL = "https://collector-release.example";
                break;
            case ALPHA:
                serverURL = "https://collector-staging.example";
                break;
            case SANDBOX:
                serverURL = "https://collector-sandbox.example";
                break;
            default:
                serverURL = "https://collector-release.example";
                break;
        }



        // The communicator receives this partly built context; at this point the instance and
        // session GUIDs are still null.
        mServerCommunicator = new ServerCommunicater(serverURL, this);

        mSessionIndex = 0;
        mSequenceIndex = 0;

        // Epoch seconds cast to int, a dash, and the first five characters of a random UUID: with
        // the clock at 1,000,500 ms this is "1000-" plus five UUID characters.
        mInstanceGuid = (int)(System.currentTimeMillis() / 1000) + "-" + UUID.randomUUID().toString().substring(0, 5);
        mSessionGuid = generateSessionId();

        // register event bus
        mEventBus.register(mServerCommunicator);

        mFirstExecuted = checkFirstExecuted();
    }

    /**
     * Same shape as the instance GUID with the current mSessionIndex in the middle: index 2 at
     * 1,000,500 ms gives "1000-2-" plus five UUID characters, so the index must be assigned before
     * this is called.
     */
    private String generateSessionId() {
        return (int)(System.currentTimeMillis() / 1000) + "-" + mSessionIndex + "-" + UUID.randomUUID().toString().substring(0, 5);
    }

    /**
     * Returns true when no positive timestamp is stored, and in that case stores the current time
     * in milliseconds, so every later construction finds a positive value and returns false.
     */
    private boolean checkFirstExecuted() {
        boolean result = false;

        String GROWTHY_COMMON_SHARED_PREFERENCE = "GROWTHY_COMMON_SHARED_PREFERENCE";
        String GROWTHY_Key_First_Execute_Time = "GROWTHY_Key_First_Execute_Time";
        SharedPreferences sp = getApplicationContext().getSharedPreferences(GROWTHY_COMMON_SHARED_PREFERENCE, Context.MODE_PRIVATE);

        long firstExecuteTS = sp.getLong(GROWTHY_Key_First_Execute_Time, 0);
        if(firstExecuteTS > 0) {
            GLog.d(TAG, "first exection time : " + new Date(firstExecuteTS));
        } else {
            GLog.d(TAG, "first exection");
            SharedPreferences.Editor editor = sp.edit();
            
            editor.putLong(GROWTHY_Key_First_Execute_Time, new Date().getTime());
            // commit() writes synchronously, so the timestamp is on disk before the constructor
            // finishes.
            editor.commit();
            
            result = true;
        }

        return result;
    }

    public boolean isFirstExecuted() {
        return mFirstExecuted;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setStarted(boolean started) {
        mStarted = started;
    }

    public Bus getEventBus() {
        return mEventBus;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public GrowthyManager.GrowthyPhase getPhase() {
        return mPhase;
    }

    public void setPhase(GrowthyManager.GrowthyPhase phase) {
        this.mPhase = phase;
    }

    public String getMarketCode() {
        return mMarketCode;
    }

    public void setMarketCode(String marketCode) {
       this.mMarketCode = marketCode;
    }

    public int getLoginType() {
        return mLoginType;
    }

    public void setLoginType(int loginType) {
        this.mLoginType = loginType;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }
    
    public boolean isTrackPurchase() {
        return this.mTrackPurchase;
    }
    
    public boolean isTrackAllUser() {
        return this.mTrackAllUser;
    }

    public Context getApplicationContext() {
        return this.mAndroidContext;
    }

    public void setApplicationContext(Context ctx) {
        this.mAndroidContext = ctx;
    }

    public ServerCommunicater getServerCommunicater() {
        return this.mServerCommunicator;
    }

    public void setServerCommunicater(ServerCommunicater svrCommunicator) {
        this.mServerCommunicator = svrCommunicator;
    }

    /**
     * Both advertising-ID calls pass the stored Android context to NovaAdvertisingIdHelper and
     * return its answer unchanged.
     */
    public String getAdvertisingIdentifier() {
        return  NovaAdvertisingIdHelper.getASIdentifier(this.getApplicationContext());
    }

    public boolean isAdvertisingIdentifierEnabled(){
        return NovaAdvertisingIdHelper.getASIdentifierEnabled(this.getApplicationContext());
    }

    public Calendar getPlayStartTime() {
        return mPlayStartTime;
    }

    /**
     * One Calendar is reused and reset to now on each call, so calling again restarts the
     * play-time clock.
     */
    public void setPlayStartTime() {

        if (mPlayStartTime == null) {
            mPlayStartTime = Calendar.getInstance();
        }

        mPlayStartTime.setTime(new Date());
        GLog.d(TAG, "mStartTime :" + mPlayStartTime.getTimeInMillis() + ", date:" + new Date(mPlayStartTime.getTimeInMillis()));
    }


    /**
     * @return seconds elapsed since the play start time, or 0 if not started
     */
    public long getPlayTime() {
        if (mPlayStartTime == null) {
            return 0;
        }

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        long subtractionMillis = now.getTimeInMillis() - mPlayStartTime.getTimeInMillis();
        // Integer division truncates: 1,999 ms elapsed gives 1 second.
        long playTime = subtractionMillis / 1000;
        
        // Anything under one full second, or a negative span from a clock set back, is returned as
        // 0.
        if (playTime <= 0) {
            GLog.d(TAG, "PlayTime is not under 0 seconds. playtime:" + playTime);
            playTime = 0;
        }

        GLog.d(TAG, "PlayTime : " +  playTime + "s");

        return playTime;
    }
    

    
    //-------------------------------------------------------------------------------
    // Finish Check Time
    //-------------------------------------------------------------------------------
    public String getPreviousFinishTime() {
        // Null when no finish time was saved or after reset2LocalCachedFinishTime.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("SCC_Play", Context.MODE_PRIVATE);
        return sp.getString("SCC_FinishTime", null);
    }

    public void reset2LocalCachedFinishTime() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("SCC_Play", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Putting null removes the key, so getPreviousFinishTime returns null afterwards.
        editor.putString("SCC_FinishTime", null);
        editor.commit();
    }

    public void saveFinishTimeToLocalCache() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("SCC_Play", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        DateFormat fmt = DateFormat.getInstance();
        // Stores local wall-clock seconds rather than UTC: the zone offset is added before
        // dividing. In UTC+9, 1,000,000,000 ms becomes (1,000,000,000 + 32,400,000) / 1000 =
        // 1,032,400.
        int unixTime = (int)((now.getTimeInMillis() + now.getTimeZone().getOffset(now.getTimeInMillis())) / 1000);
        editor.putString("SCC_FinishTime", String.valueOf(unixTime));
        GLog.d(TAG, "save finish time : " + unixTime + ", formatted:" + fmt.format(now.getTime()));
        editor.commit();
    }

    /**
     * @return minutes since the previously saved finish time, or 0 if none is stored
     */
    public long getReturnTime() {
        // Returns 0 when nothing is stored or the stored value cannot be parsed; otherwise at
        // least 1.
        long returnTime = 0;
        String prevFinishTime = getPreviousFinishTime();
        GLog.d(TAG, "Stored prevFinishTime : " + prevFinishTime);
        if(prevFinishTime != null) {
            try {
                // local time in seconds, same basis as saveFinishTimeToLocalCache()
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());
                // Using the same offset basis as the saved value makes the offset cancel out
                // unless the device time zone changed in between.
                int unixTime = (int) ((now.getTimeInMillis() + now.getTimeZone().getOffset(now.getTimeInMillis())) / 1000);

                int diff = unixTime - Integer.parseInt(prevFinishTime);
                // Seconds divided by 60 truncate: 150 s gives 2 minutes; under 60 s or a negative
                // span gives 0 or less, which the check below turns into 1.
                returnTime = diff / 60;
                GLog.d(TAG, "returnTime(min) : " + returnTime);

                if(returnTime <= 0) {
                    returnTime = 1;
                }

            } catch(Exception err) {
                reset2LocalCachedFinishTime();
            }
        }


        return returnTime;
    }

    //-------------------------------------------------------------------------------
    // Install Referrer
    //-------------------------------------------------------------------------------
    public String getInstallReferrer() {
        // Null when no referrer is stored or after resetInstallReferrer removes it.
        String GROWTHY_SHARED_PREFERENCE_NAME = "SCC_PrefName";
        String INSTALL_REFERRER = "InstallReferrer";
        SharedPreferences sp = getApplicationContext() .getSharedPreferences(GROWTHY_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(INSTALL_REFERRER, null);
    }

    public void resetInstallReferrer() {
        String GROWTHY_SHARED_PREFERENCE_NAME = "SCC_PrefName";
        String INSTALL_REFERRER = "InstallReferrer";
        SharedPreferences sp = getApplicationContext().getSharedPreferences(GROWTHY_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Null removes the key rather than storing a null string.
        editor.putString(INSTALL_REFERRER, null);
        editor.commit();
    }


    //-------------------------------------------------------------------------------
    // Uri Launching
    //-------------------------------------------------------------------------------
    public Uri getLaunchReferrerUri() {
        // Returns null when nothing is stored; otherwise the parsed Uri of the stored string.
        Uri uri = null;
        String SLAUNCHURI = "LaunchURI";
        String GROWTHY_SHARED_PREFERENCE_NAME = "SCC_PrefName";

        SharedPreferences sp = getApplicationContext().getSharedPreferences(GROWTHY_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String uriStr = sp.getString(SLAUNCHURI, null);
        if (TextUtils.isEmpty(uriStr)) {
            GLog.d(TAG, "Launch Uri does not exist.");
        } else {
            uri = Uri.parse(uriStr);

            if (uri == null) {
                GLog.d(TAG, "Launch Uri is null.");
                resetLaunchUri(); // wrong uri, restart from the beginning
            }
        }

        return uri;
    }

    public void resetLaunchUri() {
        String SLAUNCHURI = "LaunchURI";
        String GROWTHY_SHARED_PREFERENCE_NAME = "SCC_PrefName";

        SharedPreferences sp = getApplicationContext().getSharedPreferences(GROWTHY_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SLAUNCHURI, null);
        editor.commit();
    }

    /**
     * Reads the "trtype" query parameter; when a URI is stored but this value is missing or empty,
     * the stored URI is deleted, so later calls to either track getter return null.
     */
    public String getLaunchUriTrackType() {
        String trackType = null;

        Uri uri = getLaunchReferrerUri();
        if (uri != null) {
            Map<String, String> queryMap = queryToMap(uri.getQuery());
            trackType = queryMap.get("trtype");
            if (TextUtils.isEmpty(trackType)) {
               resetLaunchUri(); // wrong uri, restart from the beginning
            }
        }

        return trackType;
    }

    /**
     * Same as getLaunchUriTrackType with "trid"; calling both after one clears the URI makes the
     * other return null.
     */
    public String getLaunchUriTrackId() {
        String trackId = null;

        Uri uri = getLaunchReferrerUri();
        if (uri != null) {
            Map<String, String> queryMap = queryToMap(uri.getQuery());
            trackId = queryMap.get("trid");
            if (TextUtils.isEmpty(trackId)) {
                resetLaunchUri();
            }
        }

        return trackId;
    }

    /**
     * Splits on "&" then "=": "trtype=x&trid=7&flag" gives {trtype=x, trid=7}. Pieces with no
     * value, such as "flag" or "a=", are skipped, "a=b=c" keeps only "b", and a repeated key keeps
     * the last value. A null query gives an empty map.
     */
    private static Map<String, String> queryToMap(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String param : query.split("&")) {
                String[] pair = param.split("=");
                if (pair.length > 1) {
                    String key = pair[0];
                    String value = pair[1];
                    map.put(key, value);
                }
            }
        }
        return map;
    }


    public String getInstanceGuid() {
        return this.mInstanceGuid;
    }

    public String getSessionGuid() {
        return this.mSessionGuid;
    }


    public long getSequenceIndex() {
        return this.mSequenceIndex;
    }

    /**
     * Unlike setSessionIndex, this leaves the session GUID unchanged.
     */
    public void setSequenceIndex(long value) {
         this.mSequenceIndex = value;
    }

    public long getSessionIndex() {
        return this.mSessionIndex;
    }

    /**
     * The index is assigned first because generateSessionId reads it, so the new GUID carries the
     * new index plus a fresh time and random suffix.
     */
    public void setSessionIndex(long value) {
        this.mSessionIndex = value;
        this.mSessionGuid = generateSessionId();
    }
}
