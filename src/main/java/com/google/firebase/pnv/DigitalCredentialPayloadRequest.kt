/*
 * Packs the app ID, API key, nonce, privacy policy URI and test number IDs into a safe-parcelable
 * object for the service, writing each value under a fixed field number between the object header
 * calls.
 */
package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

class DigitalCredentialPayloadRequest(
    val appId: String,
    val apiKey: String,
    val nonce: String,
    val privacyPolicyUri: String,
    val testNumberIds: List<String>
) : AbstractSafeParcelable() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DigitalCredentialPayloadRequest> = DigitalCredentialPayloadRequestCreator()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObjectHeader(dest)
        // Field numbers 1 to 5 identify each value in the parcel, so renumbering or reusing one
        // changes the wire format the reader sees.
        SafeParcelWriter.writeString(dest, 1, appId, false)
        SafeParcelWriter.writeString(dest, 2, apiKey, false)
        SafeParcelWriter.writeString(dest, 3, nonce, false)
        SafeParcelWriter.writeString(dest, 4, privacyPolicyUri, false)
        SafeParcelWriter.writeStringList(dest, 5, testNumberIds, false)
        // finishObjectHeader uses the start position from beginObjectHeader to record the object's
        // size, so it must come after every field write.
        SafeParcelWriter.finishObjectHeader(dest, start)
    }
}
