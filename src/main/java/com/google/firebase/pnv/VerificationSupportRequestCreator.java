/*
 * Rebuilds a VerificationSupportRequest from a safe-parcel. The object header gives the end
 * position, and the loop reads one field header at a time until it reaches that end. Field 1 is
 * kept as the list of integers and every other id is skipped. ensureAtEnd then checks that reading
 * stopped exactly at the end before the constructor runs.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds VerificationSupportRequest from field 1, the list of SIM slots. Unknown field ids are
 * skipped.
 */
public final class VerificationSupportRequestCreator implements Parcelable.Creator<VerificationSupportRequest> {
    @Override
    public final VerificationSupportRequest createFromParcel(Parcel parcel) {
        // When field 1 is absent, the request gets this empty mutable list rather than null.
        List<Integer> slots = new ArrayList<>();
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) == 1) {
                slots = SafeParcelReader.createIntegerList(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new VerificationSupportRequest(slots);
    }

    @Override
    public final VerificationSupportRequest[] newArray(int n) {
        return new VerificationSupportRequest[n];
    }
}
