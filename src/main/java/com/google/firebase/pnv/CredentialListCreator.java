/*
 * Rebuilds a CredentialList from a parcel in the SafeParcel format, where the object is a run of
 * field headers followed by values. The loop reads fields until the end position taken from the
 * object header. It keeps field 1 as a typed list of SimOperatorInfo and skips every other field.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class CredentialListCreator implements Parcelable.Creator<CredentialList> {
    @Override
    public final CredentialList createFromParcel(Parcel parcel) {
        // Stays null if field 1 never appears, so the CredentialList constructor must accept a
        // null list.
        ArrayList lst = null;
        int i = SafeParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            if(SafeParcelReader.getFieldId(header) == 1) {
                lst = SafeParcelReader.createTypedList(parcel, header, SimOperatorInfo.CREATOR);
            }
            else {
                // Skipping unknown ids moves past that field's payload, so a parcel carrying extra
                // fields still parses.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, i);
        return new CredentialList(lst);
    }

    @Override
    public final CredentialList[] newArray(int n) {
        return new CredentialList[n];
    }
}
