package com.google.firebase.pnv

/** Passes the exchanged token result on as the verification result. */
internal object PhoneVerificationResultMapper :
  (VerifiedPhoneNumberTokenResult?) -> PhoneVerificationResult {
  override fun invoke(result: VerifiedPhoneNumberTokenResult?): PhoneVerificationResult {
    return result!!
  }
}
