/*
 * Carries an app ID, API key and Digital Credentials API response across processes as a safe
 * parcel, writing the three strings as fields 1 to 3.
 */
package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

/** A parcel object representing a response from the Digital Credentials API. */
internal class DcApiResponseParcel(val appId: String, val apiKey: String, val dcApiResponse: String) :
  AbstractSafeParcelable() {

  @Suppress("AndroidFrameworkCompatChange")
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The header is finished after the last field so that its recorded length covers all three
    // strings; readers look up fields by these numbers.
    val header = SafeParcelWriter.beginObjectHeader(dest)
    SafeParcelWriter.writeString(dest, 1, appId, false)
    SafeParcelWriter.writeString(dest, 2, apiKey, false)
    SafeParcelWriter.writeString(dest, 3, dcApiResponse, false)
    SafeParcelWriter.finishObjectHeader(dest, header)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<DcApiResponseParcel> = DcApiResponseParcelCreator()
  }
}
