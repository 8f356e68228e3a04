/*
 * Client-side binder wrapper that sends prepared parcels to a remote IBinder and waits for the
 * reply.
 */
package com.google.firebase.pnv;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class FpnvCallbacksProxy implements FpnvInterface, IInterface {
    public final IBinder remote;

    public FpnvCallbacksProxy(IBinder remote) {
        this.remote = remote;
    }

    public final void transact(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes this a blocking call that returns only after the remote side has
            // written its reply.
            this.remote.transact(code, data, reply, 0);
            // Rethrows any exception that the remote side recorded in the reply, so remote
            // failures surface to the caller.
            reply.readException();
        }
        finally {
            // The data parcel is recycled here as well, so the caller gives it up and must not
            // touch it after transact.
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
