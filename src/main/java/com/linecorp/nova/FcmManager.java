/*
 * Wraps Firebase Cloud Messaging setup and local alarm notifications for a Unity game through one
 * shared instance. initFCM stores the sender id and fetches a registration token when the Play
 * Games app is installed. It then opens the activity preferences and loads the saved alarm list,
 * and the setAlarm, removeAlarmId, cancelAlarm and clearAlarm methods depend on both. Alarms are
 * broadcasts to AlarmBroardcastReceiver, keyed by request codes from a persisted counter that
 * wraps below 10000. Live codes are mirrored as a JSON array so later cancels can rebuild matching
 * PendingIntents. Notification settings are kept separately in the "noti" preferences file.
 */
package com.linecorp.nova;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FcmManager  extends LGESPluginBase {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static FcmManager _instance = null;
    /**
     * Topics that subscribeTopics joins, with any spaces removed first.
     */
    final private static String[] TOPICS = {"global"};
    /**
     * Holds the "nextAlarmId" counter and the "notiIntentList" JSON array, and stays null until
     * initFCM runs.
     */
    private SharedPreferences sharedPre;
    /**
     * Opened on demand by whichever notification-setting method runs first.
     */
    SharedPreferences mPref;
    final String version = "0.09";
    /**
     * Request codes of scheduled alarms, without duplicates, kept in step with "notiIntentList" by
     * saveAlarmIntentArr.
     */
    private ArrayList<Integer> alarmIdList;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public String regid;
    public String senderID;
    public boolean isEnableNoti = true;
    public boolean isNightMode = false;
    private FirebaseMessaging fcm = null;
    /**
     * Stays empty until registFCM gets a token or setFCMToken supplies one.
     */
    private String FCMToken = "";

    public static FcmManager getInstance() {
        if( _instance == null ) {
            _instance = new FcmManager();
        }
        return _instance;
    }

    public void initFCM(String _senderID)
    {
        TAG = "FCM_Manager";
        Log.i(TAG, "====initFCM====\nversion : " + version);

        // A null id is not equal to "", so it would still be stored and used for registration. An
        // empty id skips registration but still loads the alarms.
        if(!"".equals(_senderID)) {
            senderID = _senderID;
            if (checkPlayServices()) {
                registFCM();
            }
            else {
                Log.i(TAG, "Can't Enable PlayService");
            }
        }

        // Alarm bookkeeping lives in these activity preferences, while notification settings live
        // in the separate "noti" file.
        sharedPre = getActivity().getPreferences(Activity.MODE_PRIVATE);
        loadAlarmIntentArr();
    }

    @SuppressLint("NewApi")
    void registFCM() {
        // Shared with subscribeTopics, so whichever runs first creates the instance.
        if(fcm == null)
            fcm = FirebaseMessaging.getInstance();

        try {
            //get token and register purpose only
            FCMToken = FirebaseInstanceId.getInstance().getToken(senderID, FirebaseMessaging.INSTANCE_ID_SCOPE);
            Log.i(TAG, "FCM Registration Token: " + FCMToken);

        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "FCM Error :" + e.toString());
        }
    }

    /**
     * Replaces the token, for example with a refreshed one delivered outside registFCM.
     */
    public void setFCMToken(String token)
    {
        FCMToken = token;
    }

    public String getFCMToken() {
        return FCMToken;
    }

    public void setNotiEnable(boolean isEnable){
        isEnableNoti = isEnable;

        // commit writes synchronously, so the value is on disk before the method returns.
        if(mPref == null) mPref = getActivity().getSharedPreferences("noti", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("NotiEnable", isEnableNoti);
        editor.commit();
    }

    /**
     * The start and end times are stored exactly as given, with no range check.
     */
    public void setNightMode(boolean isNightMode, int startTime ,int endTime){

        if(mPref == null) mPref = getActivity().getSharedPreferences("noti", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();

        editor.putBoolean("NightMode", isNightMode);
        editor.putInt("NightModeStartTime", startTime);
        editor.putInt("NightModeEndTime", endTime);
        editor.commit();
    }

    /**
     * Returns "Y" when the setting has never been saved, because the default is true.
     */
    public String getNotiEnable(){
        if(mPref == null) mPref = getActivity().getSharedPreferences("noti", Activity.MODE_PRIVATE);
        return mPref.getBoolean("NotiEnable", true) ? "Y" : "N" ;
    }
    public String getNightMode(){
        if(mPref == null) mPref = getActivity().getSharedPreferences("noti", Activity.MODE_PRIVATE);
        return mPref.getBoolean("NightMode", true) ? "Y" : "N" ;
    }

    /**
     * On first run the stored string is empty, so the JSONArray constructor throws and the list
     * stays empty. A stored "[3,4]" yields [3,4].
     */
    private void loadAlarmIntentArr(){
        alarmIdList = new ArrayList<Integer>();

        try {
            JSONArray notiArr = new JSONArray(sharedPre.getString("notiIntentList", ""));
            for(int i = 0 ; i < notiArr.length() ; i++){
                alarmIdList.add(notiArr.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveAlarmIntentArr(){
        JSONArray notiArr = new JSONArray();

        for (int i : alarmIdList) {
            notiArr.put(i);
        }
        // The whole list is rewritten each time, so the array on disk always matches the list in
        // memory.
        sharedPre.edit().putString("notiIntentList", notiArr.toString()).commit();
    }

    /**
     * The counter alarmId is the PendingIntent request code, and it is returned and recorded in
     * alarmIdList, so cancelAlarm and clearAlarm find the alarm. The caller's id is the
     * notification id. timeMsec is a delay from now, not an absolute time.
     */
    public int setAlarm(int id,long timeMsec,String title, String message, String ticker, int sound, int vibrate, int lights, String largeIconResource, String smallIconResource, int bgColor, String bundle)
    {
        // The counter runs from 0 to 9999. A stored 9999 is used, then 10000 is saved, and the
        // next call wraps back to 0.
        int alarmId = sharedPre.getInt("nextAlarmId", 0);
        if(alarmId >= 10000)
        {
            alarmId = 0;
        }

        Activity currentActivity = getActivity();

        AlarmManager alarmManager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(currentActivity, AlarmBroardcastReceiver.class);
        alarmIntent.putExtra("ticker", ticker);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("message", message);
        alarmIntent.putExtra("id", id);
        alarmIntent.putExtra("color", bgColor);
        // Only the value 1 turns these flags on; any other number gives false.
        alarmIntent.putExtra("sound", sound == 1);
        alarmIntent.putExtra("vibrate", vibrate == 1);
        alarmIntent.putExtra("lights", lights == 1);
        alarmIntent.putExtra("l_icon", largeIconResource);
        alarmIntent.putExtra("s_icon", smallIconResource);
        alarmIntent.putExtra("bundle", bundle);

        // A still-pending PendingIntent with the same request code and an equal intent is reused;
        // extras are not part of that equality, so FLAG_UPDATE_CURRENT puts the new ones in.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMsec, PendingIntent.getBroadcast(currentActivity, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeMsec, PendingIntent.getBroadcast(currentActivity, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The counter moves on even if this code was already in use, so the next alarm gets a new
        // code.
        sharedPre.edit().putInt("nextAlarmId", alarmId + 1).commit();

        // After a wrap a code may already be listed, and this check keeps the list free of
        // duplicates.
        if(!alarmIdList.contains(alarmId))
            alarmIdList.add(alarmId);

        saveAlarmIntentArr();

        return alarmId;
    }


    /**
     * Here too the counter itself is the request code, so the returned id can be passed to
     * cancelAlarm. msec is an int delay from now, which caps it at 2^31-1 ms, about 24.8 days.
     */
    public int setAlarm(String contentTitle,String ticker, String msg, String imageURL,int msec, int notifyId){

        int alarmId = sharedPre.getInt("nextAlarmId", 0);
        if(alarmId >= 10000){
            alarmId = 0;
        }

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getActivity(), AlarmBroardcastReceiver.class);

        // These extras differ from the other overload's extras, and "localnotification" marks this
        // kind for the receiver.
        alarmIntent.putExtra("localnotification", "true");
        alarmIntent.putExtra("msg", msg);
        alarmIntent.putExtra("imageURL",imageURL);
        alarmIntent.putExtra("ticker", ticker);
        alarmIntent.putExtra("title", contentTitle);
        alarmIntent.putExtra("alarmId", alarmId);
        alarmIntent.putExtra("notifyId", notifyId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Always uses the inexact set call, whatever the SDK version.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + msec, pendingIntent);

        sharedPre.edit().putInt("nextAlarmId", alarmId + 1).commit();

        if(!alarmIdList.contains(alarmId))
            alarmIdList.add(alarmId);
        saveAlarmIntentArr();

        return alarmId;
    }

    public void removeAlarmId( int alarmId )
    {
        if(alarmIdList == null || !alarmIdList.contains(alarmId))
            return;

        // Passing alarmId straight to remove would call remove(int index), so the value's position
        // is looked up first. For [5,0], removing 0 finds index 1.
        alarmIdList.remove(alarmIdList.indexOf(alarmId));
        saveAlarmIntentArr();
    }


    /**
     * Each PendingIntent is rebuilt with the stored request code and a bare intent for the same
     * receiver. Intent equality ignores extras, so it matches the scheduled one.
     */
    public void clearAlarm(){

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        for (int id : alarmIdList) {
            Intent intent = new Intent(getActivity(), AlarmBroardcastReceiver.class);
            PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), id, intent, 0);
            alarmManager.cancel(pIntent);
            // Cancelling the PendingIntent itself also stops it from being reused by a later
            // getBroadcast with the same code.
            pIntent.cancel();
        }
        alarmIdList.clear();
        // Removing the counter makes the next setAlarm start again at 0.
        sharedPre.edit().remove("nextAlarmId").commit();
        saveAlarmIntentArr();
    }
    public void cancelAlarm(int alarmId){
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getActivity(), AlarmBroardcastReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), alarmId, intent, 0);
        alarmManager.cancel(pIntent);
        pIntent.cancel();
        // Updates the saved list; an id that is not listed is ignored.
        removeAlarmId(alarmId);
    }

    private void subscribeTopics() {

        if(fcm == null)
            fcm = FirebaseMessaging.getInstance();

        for (String topic : TOPICS) {
            Log.i(TAG, topic + "---------");
            // Spaces are stripped because topic names passed to subscribeToTopic cannot contain
            // them.
            topic = topic.replace(" ","");
            Log.i(TAG, topic + "---------1");
            fcm.subscribeToTopic(topic);
        }
    }

    // Treats the presence of the Play Games app as Play Services being available
    private boolean checkPlayServices() {
        boolean result         = false;
        Activity activity      = getActivity();

        try {
            PackageManager pm = activity.getPackageManager();
            Intent intent     = pm.getLaunchIntentForPackage("com.google.android.play.games");

            if(intent != null){
                result = true;
            }
        }
        catch(Exception e){
            // Any failure, such as no current activity, leaves the result false.
            Log.i(TAG, "This device is not supported.");
        }

        return result;
    }

    public String getAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;

        try {
            // getAdvertisingIdInfo blocks while it queries Play services; each checked failure is
            // logged, and adInfo stays null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity().getApplicationContext());

        } catch (GooglePlayServicesNotAvailableException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        }

        String devId = null;
        try {
            // When adInfo is null the NullPointerException is caught, so the method returns null.
            devId = adInfo.getId();
        } catch (NullPointerException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage());
        }
        return devId;
    }

}
