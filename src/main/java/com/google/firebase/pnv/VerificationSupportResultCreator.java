package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Builds VerificationSupportResult(field 1 int, field 2 string, field 3 int). Each local is named
 * after the constructor parameter it fills: simSlot is field 1 and reason is field 3.
 */
public final class VerificationSupportResultCreator implements Parcelable.Creator<VerificationSupportResult> {
    @Override
    public final VerificationSupportResult createFromParcel(Parcel parcel) {
        // Holds field 2 and stays null if the parcel omits it.
        String carrierId = null;
        // Field 3 and field 1 default to 0 when absent, so a missing value and an explicit 0
        // produce the same result.
        int reason = 0;
        int simSlot = 0;
        int i = SafeParcelReader.validateObjectHeader(parcel);
        // Fields may arrive in any order, and the loop stops at the end position from the object
        // header. If an id appears more than once, the last occurrence wins.
        while(parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if(fieldId != 2) {
                    if(fieldId != 3) {
                        // Ids other than 1 to 3 are skipped over, not rejected.
                        SafeParcelReader.skipUnknownField(parcel, header);
                    }
                    else {
                        reason = SafeParcelReader.readInt(parcel, header);
                    }
                }
                else {
                    carrierId = SafeParcelReader.createString(parcel, header);
                }
            }
            else {
                simSlot = SafeParcelReader.readInt(parcel, header);
            }
        }

        // Rejects the parcel if the last field did not end exactly at the object's end position.
        SafeParcelReader.ensureAtEnd(parcel, i);
        return new VerificationSupportResult(simSlot, carrierId, reason);
    }

    @Override
    public final VerificationSupportResult[] newArray(int n) {
        return new VerificationSupportResult[n];
    }
}
