/*
 * Receives binder transactions for the "com.google.firebase.pnv.internal.IFpnvCallbacks" interface
 * and turns each one into a callback call on this object. Transaction code 3 delivers a
 * CredentialList to onListResult, code 4 delivers a DigitalCredentialPayload to onPayloadResult,
 * and code 5 delivers a CredentialPayload to onCredentialResult. Every other code returns false.
 * In each case the parcel holds three values in order: Status, the result, then ApiMetadata.
 */
package com.google.firebase.pnv;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;

public abstract class FpnvCallbacksStub extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    public FpnvCallbacksStub() {
        super();
        // Registering the descriptor is what lets enforceInterface below accept callers that wrote
        // this same descriptor.
        this.attachInterface(this, "com.google.firebase.pnv.internal.IFpnvCallbacks");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean transactOnResult;
        FpnvCallbacks callback;
        ApiMetadata metadata;
        CredentialList credentialListObj;
        CredentialPayload credentialPayloadObj;
        DigitalCredentialPayload digitalCredentialPayloadObj;
        Status status;
        // Codes above LAST_CALL_TRANSACTION are the system transactions that Binder handles
        // itself. Codes at or below it must carry this interface's descriptor, or enforceInterface
        // rejects the call.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            transactOnResult = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
            transactOnResult = false;
        }
        if (transactOnResult) {
            return true;
        }
        callback = (FpnvResultCallback) this;
        if (code != 3) {
            if (code != 4) {
                if (code != 5) {
                    // Unknown codes return false without reading the parcel.
                    return false;
                }
                // Reading the field makes sure TransactionCodes is initialized.
                int firstCode = TransactionCodes.FIRST_CODE;
                // Each value is preceded by an int presence flag. 0 means null, and any other
                // value means the object follows.
                status = data.readInt() == 0 ? null : Status.CREATOR.createFromParcel(data);
                credentialPayloadObj = data.readInt() == 0 ? null : CredentialPayload.CREATOR.createFromParcel(data);
                metadata = data.readInt() == 0 ? null : ApiMetadata.CREATOR.createFromParcel(data);
                // Leftover bytes after the three values mean the sender wrote a different layout,
                // so the call is rejected before any callback runs.
                if (data.dataAvail() > 0) {
                    throw new BadParcelableException("Parcel data not fully consumed, unread size: " + data.dataAvail());
                }
                callback.onCredentialResult(status, credentialPayloadObj, metadata);
                return true;
            }
            int firstCode = TransactionCodes.FIRST_CODE;
            status = data.readInt() == 0 ? null : Status.CREATOR.createFromParcel(data);
            digitalCredentialPayloadObj = data.readInt() == 0 ? null : DigitalCredentialPayload.CREATOR.createFromParcel(data);
            metadata = data.readInt() == 0 ? null : ApiMetadata.CREATOR.createFromParcel(data);
            if (data.dataAvail() > 0) {
                throw new BadParcelableException("Parcel data not fully consumed, unread size: " + data.dataAvail());
            }
            callback.onPayloadResult(status, digitalCredentialPayloadObj, metadata);
            return true;
        }
        int firstCode = TransactionCodes.FIRST_CODE;
        status = data.readInt() == 0 ? null : Status.CREATOR.createFromParcel(data);
        credentialListObj = data.readInt() == 0 ? null : CredentialList.CREATOR.createFromParcel(data);
        metadata = data.readInt() == 0 ? null : ApiMetadata.CREATOR.createFromParcel(data);
        if (data.dataAvail() > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + data.dataAvail());
        }
        callback.onListResult(status, credentialListObj, metadata);
        return true;
    }
}
