/*
 * Declares the three results a remote caller can deliver, each as a Status, a result object and
 * ApiMetadata. FpnvCallbacksStub reads any of the three from a parcel as null.
 */
package com.google.firebase.pnv;

import android.os.IInterface;

import com.google.android.gms.common.api.ApiMetadata;
import com.google.android.gms.common.api.Status;

public interface FpnvCallbacks extends IInterface {
    void onPayloadResult(Status status, DigitalCredentialPayload payload, ApiMetadata metadata);

    void onListResult(Status status, CredentialList credentialList, ApiMetadata metadata);

    void onCredentialResult(Status status, CredentialPayload credentialPayload, ApiMetadata metadata);
}
