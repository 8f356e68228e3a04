/*
 * Reads a VerifiedPhoneNumberTokenResult back from a safe-parcel. The loop walks field headers up
 * to the end the object header gives, keeps field 1 as the token string and skips every other id.
 * ensureAtEnd then confirms that the reader stopped at that end before the result is built.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Builds VerifiedPhoneNumberTokenResult from field 1, the token. The constructor parses the JWT
 * again, so a malformed token fails here too.
 */
public final class VerifiedPhoneNumberTokenResultCreator implements Parcelable.Creator<VerifiedPhoneNumberTokenResult> {
    @Override
    public final VerifiedPhoneNumberTokenResult createFromParcel(Parcel parcel) {
        // Without field 1 the token stays null, and the constructor receives null.
        String token = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) == 1) {
                token = SafeParcelReader.createString(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new VerifiedPhoneNumberTokenResult(token);
    }

    @Override
    public final VerifiedPhoneNumberTokenResult[] newArray(int n) {
        return new VerifiedPhoneNumberTokenResult[n];
    }
}
