package com.google.firebase.pnv

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.util.Base64Utils
import java.nio.charset.StandardCharsets
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Object representing the result of the certified phone number token.
 */
@SafeParcelable.Class(creator = "VerifiedPhoneNumberTokenResultCreator")
public class VerifiedPhoneNumberTokenResult
@SafeParcelable.Constructor
constructor(@param:SafeParcelable.Param(id = 1) token: String) : AbstractSafeParcelable() {
  /**
   * Returns token in the form of JWT that contains the certified phone number.
   */
  public val token: String

  /**
   * Creates a [VerifiedPhoneNumberTokenResult] object from the JWT string.
   *
   * @throws [FirebasePhoneNumberVerificationException] when there is a problem with parsing the JWT
   * including when the JWT is empty or not in a valid format.
   */
  init {
    // The message block never returns; it throws the FPNV exception itself. An empty token
    // therefore fails with INVALID_DIGITAL_CREDENTIAL_RESPONSE instead of a plain
    // IllegalArgumentException.
    require(token.isNotEmpty()) {
      throw FirebasePhoneNumberVerificationException(
        FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE,
        "Token is null or empty",
        /* cause= */ null
      )
    }

    this.token = token
  }

  /**
   * Returns the claims from the JWT which contain the phone number information. The claims are
   * parsed from the JWT token. Commonly used claims are listed here and there are more of them
   * available if you access this map directly.
   *
   * - `sub` - The certified phone number
   * - `nonce` - The nonce value of this verification request
   * - `iat` - The timestamp when the token was issued
   * - `exp` - The timestamp when the token will expire and won't be valid anymore
   */
  public val claims: Map<String, Any> = run {
    // Claims are parsed eagerly during construction, after token has been assigned above, so this
    // must stay below the init block. A TreeMap keeps the keys sorted. A malformed token makes
    // construction throw, including when the object is rebuilt from a parcel.
    val parsedMap: MutableMap<String, Any> = TreeMap()
    try {
      val parts = token.split(".")
      // The token must have exactly three dot-separated parts. Both "a.b" and "a.b.c.d" are
      // rejected. Only the middle part is read.
      if (parts.size != 3) {
        throw FirebasePhoneNumberVerificationException(
          FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE,
          "Invalid JWT format",
          /* cause= */ null
        )
      }

      val payload = parts[1]
      // The payload is base64url without padding. Malformed input surfaces as
      // IllegalArgumentException and is handled below.
      val decodedString =
        String(
          Base64Utils.decodeUrlSafeNoPadding(payload),
          StandardCharsets.UTF_8
        )

      val jsonObject = JSONObject(decodedString)
      // Values keep their org.json types. Numbers may be Integer, Long or Double, nested objects
      // stay JSONObject, and a JSON null becomes JSONObject.NULL.
      for (key in jsonObject.keys()) {
        parsedMap[key] = jsonObject[key]
      }
    } catch (e: IllegalArgumentException) {
      // Both parse failures map to the same code. The format exception thrown above is not an
      // IllegalArgumentException or JSONException, so it propagates unchanged.
      val exception =
        FirebasePhoneNumberVerificationException(
          FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE,
          "Invalid JWT or parsing error",
          e
        )
      throw exception
    } catch (e: JSONException) {
      val exception =
        FirebasePhoneNumberVerificationException(
          FirebasePnvStatusCodes.INVALID_DIGITAL_CREDENTIAL_RESPONSE,
          "Invalid JWT or parsing error",
          e
        )
      throw exception
    }

    parsedMap
  }

  /**
   * Returns the certified phone number.
   */
  public val phoneNumber: String
    get() = claims["sub"]  as String 

  /**
   * Returns the timestamp when the token was issued by the server in EPOCH UTC time.
   */
  public val issuedAtTimestamp: Long
    get() = (claims["iat"]  as? Number)?.toLong() ?: 0L

  /**
   * Returns the timestamp when the token becomes invalid in EPOCH UTC time.
   */
  public val expirationTimestamp: Long
    get() = (claims["exp"]  as? Number)?.toLong()?: 0L

  /**
   * Returns the nonce string that was used as the part of this verification request.
   */
  public val nonce: String
    get() = claims["nonce"]  as String 

  // Only the token is written. The claims are parsed again when the creator constructs the copy.
  override fun writeToParcel(dest: Parcel, flags: Int) {
    val objStart: Int = SafeParcelWriter.beginObjectHeader(dest)
    SafeParcelWriter.writeString(dest, 1, token, false)
    SafeParcelWriter.finishObjectHeader(dest, objStart)
  }

  public companion object {
    @JvmField
    public val CREATOR: Parcelable.Creator<VerifiedPhoneNumberTokenResult> =
      VerifiedPhoneNumberTokenResultCreator()
  }
}
