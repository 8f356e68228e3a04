package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

/**
 * A parcel object representing information about a SIM operator and its status.
 *
 * @param simSlotIndex The index of the SIM slot.
 * @param simOperatorName The name of the SIM operator.
 * @param simStatus The status of the SIM.
 */
internal class SimOperatorInfo(val simSlotIndex: Int, val simOperatorName: String, val simStatus: Int) :
  AbstractSafeParcelable() {

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Each value is tagged with its field id: 1 is the slot index, 2 the operator name and 3 the
    // status. Readers match on these ids, so they must stay stable.
    val header = SafeParcelWriter.beginObjectHeader(dest)
    SafeParcelWriter.writeInt(dest, 1, simSlotIndex)
    SafeParcelWriter.writeString(dest, 2, simOperatorName, false)
    SafeParcelWriter.writeInt(dest, 3, simStatus)
    SafeParcelWriter.finishObjectHeader(dest, header)
  }

  companion object {
    /** A parcelable creator for [SimOperatorInfo] objects. */
    @JvmField
    val CREATOR: Parcelable.Creator<SimOperatorInfo> = SimOperatorInfoCreator()
  }
}
