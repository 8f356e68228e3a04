package com.google.firebase.pnv

import com.google.firebase.FirebaseException

/**
 * Exception thrown by Firebase Phone Number Verification (FPNV) methods.
 */
public class FirebasePhoneNumberVerificationException(
  /**
   * The error code for this exception, as returned from [getErrorCode] or
   * [FirebasePnvStatusCodes].
   */
  public val errorCode: Int,
  message: String,
  cause: Throwable?
) : FirebaseException(
  message,
  cause
    ?: Throwable(FirebasePnvStatusCodes.getMessage(errorCode))
) {
  /**
   * The superclass never receives a null cause. A missing cause is replaced by a Throwable holding
   * getMessage(errorCode).
   */
  public companion object
}
