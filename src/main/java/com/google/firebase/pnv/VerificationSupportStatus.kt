package com.google.firebase.pnv

/**
 * Represents the capability status of the Firebase Phone Number Verification for this device.
 * - [CAPABLE] - The device is capable of using the Firebase Phone Number Verification. This means
 *   you can call `getVerifiedPhoneNumber` to initiate a verification flow.
 * - [INCAPABLE_DUE_TO_ANDROID_VERSION] - The device's Android version is not supported.
 * - [INCAPABLE_DUE_TO_CARRIER_UNSUPPORTED] - The carrier of the target SIM is not supported.
 * - [INCAPABLE_DUE_TO_SIM_STATE] - Indicates the SIM state is not ready. Might happen when the SIM
 *   does not exist on the device, or the SIM is in a bad state (e.g. locked, blocked or missing).
 * - [CAPABILITY_STATUS_UNSPECIFIED] - The device's capability status is unspecified. Consider this
 *   as the device being incapable of using FPNV.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.TYPE)
public annotation class VerificationSupportStatus {
  public companion object {
    /**
     * These travel as plain ints in VerificationSupportResult.reason. The annotation has SOURCE
     * retention, so no value is checked at runtime.
     */
    public const val CAPABLE: Int = 1

    public const val INCAPABLE_DUE_TO_CARRIER_UNSUPPORTED: Int = 2

    public const val INCAPABLE_DUE_TO_ANDROID_VERSION: Int = 3

    public const val INCAPABLE_DUE_TO_SIM_STATE: Int = 4

    /**
     * Zero is the unspecified status. An int left at its default therefore reads as unspecified,
     * never as capable, and callers should treat it as incapable.
     */
    public const val CAPABILITY_STATUS_UNSPECIFIED: Int = 0
  }
}
