package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Builds VerificationSupportResult(field 1 int, field 2 string, field 3 int). The local names do
 * not match the field order: n2 is field 1 and n is field 3.
 */
public final class VerificationSupportResultCreator implements Parcelable.Creator<VerificationSupportResult> {
    @Override
    public final VerificationSupportResult createFromParcel(Parcel parcel) {
        int n1;
        String string = null;
        int n = 0;
        int n2 = 0;
        int i = SafeParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < i) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if(fieldId != 2) {
                    if(fieldId != 3) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                        n1 = i;
                    }
                    else {
                        n = SafeParcelReader.readInt(parcel, header);
                        n1 = i;
                    }
                }
                else {
                    string = SafeParcelReader.createString(parcel, header);
                    n1 = i;
                }
            }
            else {
                n2 = SafeParcelReader.readInt(parcel, header);
                n1 = i;
            }

            // Every branch sets n1 to i, so the end offset never changes between iterations.
            i = n1;
        }

        SafeParcelReader.ensureAtEnd(parcel, i);
        return new VerificationSupportResult(n2, string, n);
    }

    @Override
    public final VerificationSupportResult[] newArray(int n) {
        return new VerificationSupportResult[n];
    }
}
