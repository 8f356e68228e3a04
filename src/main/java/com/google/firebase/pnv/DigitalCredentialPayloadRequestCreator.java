/*
 * Rebuilds a DigitalCredentialPayloadRequest from a SafeParcel-encoded parcel. Fields 1 to 4 are
 * the strings appId, apiKey, nonce and privacyPolicyUri, and field 5 is a list of test number ids.
 * Fields are read in whatever order the parcel holds them until the end position from the object
 * header. Unknown ids are skipped, so extra fields do not break parsing.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.Collections;
import java.util.List;

public final class DigitalCredentialPayloadRequestCreator implements Parcelable.Creator<DigitalCredentialPayloadRequest> {
    @Override
    public final DigitalCredentialPayloadRequest createFromParcel(Parcel parcel) {
        // Unlike the strings, which default to null, a missing field 5 yields the shared immutable
        // empty list, so the request never receives a null list from this path.
        List testNumberIds = Collections.EMPTY_LIST;
        String privacyPolicyUri = null;
        String nonce = null;
        String apiKey = null;
        String appId = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1: {
                    appId = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 2: {
                    apiKey = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 3: {
                    nonce = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 4: {
                    privacyPolicyUri = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 5: {
                    testNumberIds = SafeParcelReader.createStringList(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                }
            }
        }

        // Fails the read if the last field overran or fell short of the end position recorded in
        // the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field-id order 1 to 5, which is not the order the locals are declared
        // above.
        return new DigitalCredentialPayloadRequest(appId, apiKey, nonce, privacyPolicyUri, testNumberIds);
    }

    @Override
    public final DigitalCredentialPayloadRequest[] newArray(int n) {
        return new DigitalCredentialPayloadRequest[n];
    }
}
