package com.google.firebase.pnv

import com.google.android.gms.common.api.CommonStatusCodes

/**
 * Status codes used for Firebase Phone Number Verification errors or status updates.
 */
public object FirebasePnvStatusCodes : CommonStatusCodes() {
  /**
   * A status code indicating that the carrier associated with the SIM is not supported.
   */
  public const val CARRIER_NOT_SUPPORTED: Int = 55501

  /**
   * A status code indicating that the digital credential response returned from the Android
   * Credential Manager's DigitalCredential flow is invalid.
   */
  public const val INVALID_DIGITAL_CREDENTIAL_RESPONSE: Int = 55502

  /**
   * A status code indicating the integrity check has failed unexpectedly.
   */
  public const val INTEGRITY_CHECK_FAILED: Int = 55503

  /**
   * A status code indicating the preflight check for Firebase Phone Number Verification has failed,
   * i.e. a digital credentials request could not be minted on the server.
   */
  public const val PREFLIGHT_CHECK_FAILED: Int = 55504

  /**
   * A status code indicating the API is not supported with the specified parameters at this time.
   */
  public const val UNSUPPORTED_OPERATION: Int = 55505

  /**
   * A status code indicating the Android Credential Manager has failed unexpectedly.
   */
  public const val CREDENTIAL_MANAGER_ERROR: Int = 55506

  /**
   * A status code indicating the passed test IDs are not valid. This mainly happens when the given
   * test IDs are empty, expired or duplicated.
   */
  public const val INVALID_TEST_NUMBER_ID: Int = 55507

  /**
   * A status code indicating the test session has been already enabled.
   */
  public const val TEST_SESSION_ALREADY_ENABLED: Int = 55508

  /**
   * A status code indicating the FPNV API is called from a non-Activity context where an Activity
   * context is required.
   */
  public const val ACTIVITY_CONTEXT_REQUIRED: Int = 55509

  /**
   * Returns the default message describing the given error code.
   */
  public fun getMessage(errorCode: Int): String =
    when (errorCode) {
      // Only the nine codes 55501 to 55509 have their own text. Any other value gets the generic
      // message, including codes inherited from CommonStatusCodes. For example, getMessage(55508)
      // returns the "already enabled" text, while getMessage(0) returns the generic one.
      CARRIER_NOT_SUPPORTED -> "The carrier associated with this SIM is not supported."
      INVALID_DIGITAL_CREDENTIAL_RESPONSE -> "Invalid digital credential response."
      INTEGRITY_CHECK_FAILED -> "Integrity check failed in an unexpected place."
      // This text also appears in user-visible exceptions through the cause built in
      // FirebasePhoneNumberVerificationException, so keep it free of internal detail.
      PREFLIGHT_CHECK_FAILED ->
        "Preflight check failed - we could not mint a digital credentials request on the server."
      UNSUPPORTED_OPERATION ->
        "The API is not supported - this API with the specified parameters is not intended to be" +
          " called at this time."
      CREDENTIAL_MANAGER_ERROR -> "The Android Credential Manager has failed unexpectedly."
      // Matches the documented causes for INVALID_TEST_NUMBER_ID: empty, expired or duplicated
      // IDs.
      INVALID_TEST_NUMBER_ID ->
        "Invalid test number ID(s) - might be empty, expired or duplicated."
      // The message names the enableTestSession method, so it must be updated if that method is
      // renamed.
      TEST_SESSION_ALREADY_ENABLED ->
        "Test session already enabled - `enableTestSession` should only be called once."
      ACTIVITY_CONTEXT_REQUIRED -> "An Activity context is required to call this API."
      else -> "An unexpected error has occurred."
    }
}
