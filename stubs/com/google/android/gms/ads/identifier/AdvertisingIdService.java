/*
 * Stand-in for the Binder of Play services' advertising id service on a device: transaction 1
 * answers the device's id (the one AdvertisingIdClient gives), transaction 2 the int flag given
 * here. A run hands it to the bind of com.google.android.gms.ads.identifier.service.START.
 */
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdService extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private final boolean flag;

    public AdvertisingIdService(boolean flag) {
        this.flag = flag;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(AdvertisingIdClient.DEVICE_ID);
            return true;
        }
        if (code == 2) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            reply.writeNoException();
            reply.writeInt(flag ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
