/*
 * Carries one token string across a parcel in safe-parcel form and hands it on as the SDK's result
 * type. The CREATOR reads exactly what writeToParcel writes: an object header, then field 1 as a
 * string. toTokenResult passes the stored token on unchanged.
 */
package com.google.firebase.pnv;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Result of the credential exchange (transaction 5): the verified-number JWT, field 1, the wire
 * layout of VerifiedPhoneNumberTokenResult.
 */
public final class CredentialPayload extends AbstractSafeParcelable {
    public static final Parcelable.Creator<CredentialPayload> CREATOR = new Parcelable.Creator<CredentialPayload>() {
        @Override
        public CredentialPayload createFromParcel(Parcel parcel) {
            String token = null;
            // The returned value is the object's end offset, and the loop reads field headers
            // until the read position reaches it.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == 1) {
                    token = SafeParcelReader.createString(parcel, header);
                } else {
                    // Skipping other field ids lets a sender add fields without breaking this
                    // reader; if field 1 repeats, the last value wins.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Throws when the read position does not land exactly on the end offset.
            SafeParcelReader.ensureAtEnd(parcel, end);
            // If field 1 never appeared, the token stays null and the payload is built with null.
            return new CredentialPayload(token);
        }

        @Override
        public CredentialPayload[] newArray(int n) {
            return new CredentialPayload[n];
        }
    };

    public final String token;

    public CredentialPayload(String token) {
        this.token = token;
    }

    /**
     * The token as the result the SDK returns; its constructor parses the JWT.
     */
    public VerifiedPhoneNumberTokenResult toTokenResult() {
        return new VerifiedPhoneNumberTokenResult(token);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // With false, a null token writes no field at all, so it reads back as absent and
        // therefore null.
        SafeParcelWriter.writeString(dest, 1, token, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
