/*
 * Sends the list of SIM slots to query to the service as a safe-parcelable object, with the list
 * stored under field 1.
 */
package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

class VerificationSupportRequest(
    val simSlots: List<Int>
) : AbstractSafeParcelable() {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VerificationSupportRequest> = VerificationSupportRequestCreator()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = SafeParcelWriter.beginObjectHeader(dest)
        // The list is read back by its field number, so field 1 must stay unchanged.
        SafeParcelWriter.writeIntegerList(dest, 1, simSlots, false)
        SafeParcelWriter.finishObjectHeader(dest, start)
    }
}
