/*
 * Holds one SIM slot's verification support outcome as a SafeParcelable value: the slot number,
 * carrier ID and a VerificationSupportStatus code. Fields are written under ids 1 to 3 so the
 * generated creator can rebuild them, and equality and hashing use the same three fields.
 */
package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.common.internal.safeparcel.SafeParcelable

@SafeParcelable.Class(creator = "VerificationSupportResultCreator")
public class VerificationSupportResult
@SafeParcelable.Constructor
constructor(
  @param:SafeParcelable.Param(id = 1) public val simSlot: Int,
  @param:SafeParcelable.Param(id = 2) public val carrierId: String,
  @param:SafeParcelable.Param(id = 3) public val reason: @VerificationSupportStatus Int
) : AbstractSafeParcelable() {
  // Only CAPABLE (1) counts as supported; every other code, including
  // CAPABILITY_STATUS_UNSPECIFIED (0), returns false.
  public fun isSupported(): Boolean = reason == VerificationSupportStatus.CAPABLE

  override fun writeToParcel(dest: Parcel, flags: Int) {
    val objStart: Int = SafeParcelWriter.beginObjectHeader(dest)
    SafeParcelWriter.writeInt(dest, 1, simSlot)
    SafeParcelWriter.writeString(dest, 2, carrierId, false)
    SafeParcelWriter.writeInt(dest, 3, reason)
    SafeParcelWriter.finishObjectHeader(dest, objStart)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VerificationSupportResult) return false

    if (simSlot != other.simSlot) return false
    if (carrierId != other.carrierId) return false
    return reason == other.reason
  }

  // Mixes the fields with the factor 31; for example, simSlot 1 and reason 1 give 31 * (31 * 1 +
  // carrierId hash) + 1.
  override fun hashCode(): Int {
    var result = simSlot
    result = 31 * result + carrierId.hashCode()
    result = 31 * result + reason
    return result
  }

  public companion object {
    @JvmField public val CREATOR: Parcelable.Creator<VerificationSupportResult> = VerificationSupportResultCreator()
  }
}
