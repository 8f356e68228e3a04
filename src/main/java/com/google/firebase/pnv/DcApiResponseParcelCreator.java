/*
 * Rebuilds a DcApiResponseParcel from a SafeParcel-encoded parcel. Field 1 is appId, field 2 is
 * apiKey and field 3 is dcApiResponse, and they are passed to the constructor in that order. A
 * field that never appears leaves its string null. If an id repeats, the later value overwrites
 * the earlier one.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DcApiResponseParcelCreator implements Parcelable.Creator<DcApiResponseParcel> {
    @Override
    public final DcApiResponseParcel createFromParcel(Parcel parcel) {
        String dcApiResponse = null;
        String apiKey = null;

        String appId = null;
        // Despite its name, this holds the absolute parcel position where this object ends, not a
        // field header, and it bounds the loop below.
        int header = SafeParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < header) {
            int h = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(h)) {
                case 1: {
                    appId = SafeParcelReader.createString(parcel, h);
                    break;
                }
                case 2: {
                    apiKey = SafeParcelReader.createString(parcel, h);
                    break;
                }
                case 3: {
                    dcApiResponse = SafeParcelReader.createString(parcel, h);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, h);
                    break;
                }
            }
        }

        // Checks that reading stopped exactly at the end position from the object header, so a
        // field that was read too short or too long is caught here.
        SafeParcelReader.ensureAtEnd(parcel, header);
        return new DcApiResponseParcel(appId, apiKey, dcApiResponse);
    }

    @Override
    public final DcApiResponseParcel[] newArray(int n) {
        return new DcApiResponseParcel[n];
    }
}
