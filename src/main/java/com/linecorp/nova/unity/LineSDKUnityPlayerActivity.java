package com.linecorp.nova.unity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.MessageForwardingService;
import com.linecorp.nova.FcmManager;
import com.linecorp.nova.android.NovaNative;
import com.tritone.LGES.UnityPlayerActivity;

/**
 * Binds NovaNative to this activity and forwards pause, resume and result callbacks to it.
 */
public class LineSDKUnityPlayerActivity extends UnityPlayerActivity
{
    public static final String TAG = "LineSDKUnityActivity";

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // Any existing player is quit and dropped before the base onCreate runs.
        if(mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        // Must come before loading, because loadNativeModules returns false without an activity.
        NovaNative.setActivity(this);

        try {
            if (!NovaNative.loadNativeModules())
                Log.e(TAG, "Failed to load nova native lib and modules!!!");
        }catch(Exception ex) {
            ex.printStackTrace();
        }

        // The native library is already loaded by the time the base onCreate runs.
        super.onCreate(savedInstanceState);
    }

    protected void onNewIntent(Intent intent)
    {
        // Re-sends the new intent's extras and data to the forwarding service as a receive action.
        Intent mfService = new Intent(this, MessageForwardingService.class);
        mfService.setAction("com.google.android.c2dm.intent.RECEIVE");
        mfService.putExtras(intent);
        mfService.setData(intent.getData());
        startService(mfService);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The base class handles pause first, then native code is told.
        NovaNative.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NovaNative.onResume();
    }

    /**
     * Simply call base class' onActivityResult() as well as forwarding the arguments
     * to native code via the NovaNative.onActivityResult() method.
     *
     * @param requestCode   The integer request code originally supplied to android.app.Activity.startActivityForResult(),
     *                      allowing you to identify who this result came from.
     * @param resultCode    The integer result code returned by the child activity through its setResult()
     * @param data          An Intent, which can return result data to the caller
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Native code sees every result, including request code 10001 from LineLoginProxy.
        NovaNative.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns "" at once. The token fetch completes later on its listener; failures, there or in
     * starting the fetch, are only logged.
     */
    public String GetToken()
    {
        try{
            if (FirebaseInstanceId.getInstance() != null) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "getInstanceId failed", task.getException());
                                    return;
                                }
                                // Get new Instance ID token
                                FcmManager.getInstance().setFCMToken(task.getResult().getToken());
                            }
                        });
            }
        }
        catch(Exception ex){
            Log.w(TAG, "GetToken failed", ex);
        }

        return "";
    }
}
