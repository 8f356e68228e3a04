package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.Collections;
import java.util.List;

/**
 * Builds DigitalCredentialPayloadRequest from fields 1 to 5, passed in that order. Strings default
 * to null.
 */
public final class TokenDetailsCreator implements Parcelable.Creator<DigitalCredentialPayloadRequest> {
    @Override
    public final DigitalCredentialPayloadRequest createFromParcel(Parcel parcel) {
        // Unlike the strings, the list defaults to the immutable empty list. A request without
        // field 5 therefore gets an empty list, not null, and adding to it throws.
        List lst = Collections.EMPTY_LIST;
        String string = null;
        String string1 = null;
        String string2 = null;
        String string3 = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Unknown field ids are skipped, so newer senders with extra fields still parse.
            switch(SafeParcelReader.getFieldId(header)) {
                case 1: {
                    string3 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 2: {
                    string2 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 3: {
                    string1 = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 4: {
                    string = SafeParcelReader.createString(parcel, header);
                    break;
                }
                case 5: {
                    lst = SafeParcelReader.createStringList(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                }
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DigitalCredentialPayloadRequest(string3, string2, string1, string, lst);
    }

    @Override
    public final DigitalCredentialPayloadRequest[] newArray(int n) {
        return new DigitalCredentialPayloadRequest[n];
    }
}
