package com.google.firebase.pnv

/** Returns the support results as a read-only copy, one per requested SIM slot. */
internal object SupportInfoMapper :
  (MutableList<VerificationSupportResult>) -> List<VerificationSupportResult> {
  override fun invoke(results: MutableList<VerificationSupportResult>): List<VerificationSupportResult> {
    return results.toList()
  }
}
