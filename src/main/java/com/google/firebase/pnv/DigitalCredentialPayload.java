/*
 * Moves one string across a parcel: writeToParcel emits an object header and field 1, and the
 * CREATOR reads it back the same way, keeping the string as is without parsing the JSON.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Result of the payload call (transaction 4): the carrier's DCQL credential entry as a JSON
 * object string, field 1.
 */
public final class DigitalCredentialPayload extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DigitalCredentialPayload> CREATOR = new Parcelable.Creator<DigitalCredentialPayload>() {
        @Override
        public DigitalCredentialPayload createFromParcel(Parcel parcel) {
            String payload = null;
            // The returned value is the object's end offset, where reading stops.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == 1) {
                    payload = SafeParcelReader.createString(parcel, header);
                } else {
                    // Unknown field ids are skipped by their encoded size, so extra fields from a
                    // newer sender do not fail the read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Throws if the position does not land exactly on the end offset.
            SafeParcelReader.ensureAtEnd(parcel, end);
            // An absent field 1 leaves the payload null.
            return new DigitalCredentialPayload(payload);
        }

        @Override
        public DigitalCredentialPayload[] newArray(int n) {
            return new DigitalCredentialPayload[n];
        }
    };

    public final String payload;

    public DigitalCredentialPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // With false, a null payload writes no field at all, which the reader turns back into
        // null.
        SafeParcelWriter.writeString(dest, 1, payload, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
