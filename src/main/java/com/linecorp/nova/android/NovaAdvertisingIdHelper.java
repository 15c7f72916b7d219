/*
 * Binds to the Google Play services identifier service and reads a string and a flag from it
 * through raw Binder transactions. getBinder keeps the IBinder that AdvertisingConnection receives
 * in a static field. The first call binds with BIND_AUTO_CREATE and waits up to 500 ms on a
 * semaphore that onServiceConnected releases. Both public methods run under one shared lock. They
 * return "" or false when called on the main looper thread or when anything fails.
 */
package com.linecorp.nova.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class NovaAdvertisingIdHelper {

    /**
     * Written as the interface token at the head of each request parcel, ahead of any arguments.
     */
    private static final String AD_INTERFACE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final String GOOGLE_GMS_PACKAGE = "com.google.android.gms";
    private static final String GOOGLE_GMS_INTENT = "com.google.android.gms.ads.identifier.service.START";
	private static final String TAG = "NovaAdvertisingIdHelper";
	/**
	 * Serializes the two public methods, so only one bind or transaction is in progress at a time.
	 */
	private static Object lock = new Object();
    /**
     * Shared between the connection callback and callers. While it is non-null, getBinder reuses
     * it without binding again. A disconnect clears it.
     */
    private static IBinder binder = null;
    private static AdvertisingConnection connection = new AdvertisingConnection();

    private static final class AdvertisingConnection implements ServiceConnection {
        /**
         * Starts with zero permits. Each connection releases one, and a waiting getBinder takes
         * it.
         */
        private static Semaphore semaphore = new Semaphore(0);

        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored before the release, so the waiter that wakes up reads the new binder.
            binder = service;
            semaphore.release();
        }

        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

        public Semaphore getSemaphore(){
            return semaphore;
        }
    }
    
    /**
     * Returns the cached binder, or binds and waits. Returns null if bindService fails, the
     * connection does not arrive within 500 ms, or an exception is thrown.
     */
    private static IBinder getBinder(Context context) {
    	if(binder != null)
    		return binder;
    		
        Intent intent = new Intent(GOOGLE_GMS_INTENT);
        intent.setPackage(GOOGLE_GMS_PACKAGE);
        try {
        	if(context.bindService(intent, connection, Context.BIND_AUTO_CREATE) && connection.getSemaphore() != null && connection.getSemaphore().tryAcquire(500, TimeUnit.MILLISECONDS)){
        		return binder;
        	}
        	else
        	{
        		return null;
        	}
        }
        catch (Exception es) {
        	es.printStackTrace();
        	return null;
        }
    }

    public static String getASIdentifier(Context context) {
    	synchronized (lock) {
    		// Connection callbacks are delivered on the main thread, so waiting for one here would
    		// stall it.
    		if (Looper.myLooper() == Looper.getMainLooper()){
    			return "";
    		}
    		try {
    			IBinder binder = getBinder(context);
    			if(binder != null)
    			{
    				Parcel dataInput = Parcel.obtain();
    				Parcel dataOutput = Parcel.obtain();
    				try {
    					dataInput.writeInterfaceToken(AD_INTERFACE_NAME);
    					getBinder(context).transact(1, dataInput, dataOutput, 0);
    					// Rethrows an error that the remote side reported in the reply; the catch
    					// below then makes the result "".
    					dataOutput.readException();
    					return dataOutput.readString();
    				}
    				finally {
    					dataOutput.recycle();
    					dataInput.recycle();
    				}
    			}
    		}
    		catch (Exception es) {
    			es.printStackTrace();
    		}
    		return "";
    	}
    }
    
    public static boolean getASIdentifierEnabled(Context context) {
    	synchronized (lock) {
    		if (Looper.myLooper() == Looper.getMainLooper()){
    			return false;
    		}
    		try {
    			if(getBinder(context) != null)
    			{
    				Parcel dataInput = Parcel.obtain();
    				Parcel dataOutput = Parcel.obtain();
    				try {
    					dataInput.writeInterfaceToken(AD_INTERFACE_NAME);
    					// Writes the int 1 as the call's only argument, after the token.
    					dataInput.writeInt(1);
    					getBinder(context).transact(2, dataInput, dataOutput, 0);
    					dataOutput.readException();
    					// Any nonzero int in the reply counts as true.
    					return 0 != dataOutput.readInt();
    				}
    				finally {
    					dataOutput.recycle();
    					dataInput.recycle();
    				}
    			}
    		}
    		catch (Exception es) {
    			es.printStackTrace();
    		}
    		return false;
    	}
    }    
}
