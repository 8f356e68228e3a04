package com.google.firebase.pnv

/** Returns the payload carried by a [DigitalCredentialPayload]. */
internal class TokenExtractor : Function1<DigitalCredentialPayload?, String> {
  override fun invoke(result: DigitalCredentialPayload?): String {
    return result!!.payload
  }

  companion object {
    /**
     * The extractor keeps no state, so one shared instance serves every caller.
     */
    val INSTANCE: TokenExtractor = TokenExtractor()
  }
}
