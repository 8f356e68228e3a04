/*
 * Wraps the Google Play services connection for phone number verification in three Task-returning
 * calls. Each public method builds a TaskApiCall with the features the service must offer and a
 * numeric method key, then hands it to doRead. When the call runs, a companion helper wraps the
 * TaskCompletionSource in a callback binder. It then packs the callback, the request and
 * compliance metadata into a Parcel and sends it through the service proxy with its own
 * transaction code. The returned Task is left for that callback to complete, and all three helpers
 * share one marshalling order that the receiving side must read back in sequence.
 */
package com.google.firebase.pnv

import android.content.Context
import android.os.Parcel
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.ComplianceOptions
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.common.logging.Logger
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * Uses no API options and the default settings, so calls are queued and dispatched by the
 * GoogleApi base class against FpnvApis.API.
 */
internal class InternalFpnvClient(context: Context) :
  GoogleApi<Api.ApiOptions.NoOptions>(
    context,
    FpnvApis.API,
    Api.ApiOptions.NO_OPTIONS,
    GoogleApi.Settings.DEFAULT_SETTINGS,
  ) {
  fun getVerificationSupportInfo(
    verificationSupportRequest: VerificationSupportRequest
  ): Task<MutableList<VerificationSupportResult>> {
    logger.i("Requesting verification support info.")

    // doRead returns the Task at once; the run block executes later, once the client is connected,
    // and the Task resolves when the callback completes the source.
    return doRead(
      TaskApiCall.builder<FpnvGmsClient, MutableList<VerificationSupportResult>>()
        .setFeatures(FpnvFeatures.verificationSupportInfoFeature)
        .run(
          fun(
            fpnvGmsClient: FpnvGmsClient,
            taskCompletionSource: TaskCompletionSource<MutableList<VerificationSupportResult>>
          ) {
            sendVerificationSupportInfoRequest(
              verificationSupportRequest,
              fpnvGmsClient,
              taskCompletionSource
            )
          }
        )
        .setMethodKey(37303)
        .build()
    )
  }

  fun getDigitalCredentialPayload(
    digitalCredentialPayloadRequest: DigitalCredentialPayloadRequest
  ): Task<DigitalCredentialPayload?> {
    logger.i("Requesting digital credential payload.")

    val features = mutableListOf<Feature>()
    features.add(FpnvFeatures.digitalCredentialPayloadFeature)
    // The test-sessions feature is required only when test number IDs are given, so a plain
    // request does not need a service that supports test sessions; an empty testNumberIds list
    // yields just one required feature.
    if (digitalCredentialPayloadRequest.testNumberIds.isNotEmpty()) {
      features.add(FpnvFeatures.testSessionsFeature)
    }

    return doRead(
      TaskApiCall.builder<FpnvGmsClient, DigitalCredentialPayload?>()
        .setFeatures(*features.toTypedArray<Feature>())
        .run(
          fun(fpnvGmsClient: FpnvGmsClient, taskCompletionSource: TaskCompletionSource<DigitalCredentialPayload?>) {
            sendDigitalCredentialPayloadRequest(
              digitalCredentialPayloadRequest,
              fpnvGmsClient,
              taskCompletionSource
            )
          }
        )
        .setMethodKey(37304)
        .build()
    )
  }

  /**
   * The request is passed through unchanged, and unlike getDigitalCredentialPayload the required
   * feature set is fixed.
   */
  fun exchangeCredentialResponseForPhoneNumber(
    exchangeCredentialResponseForPhoneNumberRequest: DcApiResponseParcel
  ): Task<VerifiedPhoneNumberTokenResult?> {
    logger.i("Requesting verified phone number token.")

    return doRead(
      TaskApiCall.builder<FpnvGmsClient, VerifiedPhoneNumberTokenResult?>()
        .setFeatures(FpnvFeatures.exchangeCredentialResponseFeature)
        .run(
          fun(
            fpnvGmsClient: FpnvGmsClient,
            taskCompletionSource: TaskCompletionSource<VerifiedPhoneNumberTokenResult?>
          ) {
            sendExchangeCredentialRequest(
              exchangeCredentialResponseForPhoneNumberRequest,
              fpnvGmsClient,
              taskCompletionSource
            )
          }
        )
        .setMethodKey(37305)
        .build()
    )
  }

  companion object {
    /**
     * One logger is shared by all client instances through the companion object.
     */
    val logger: Logger = Logger("fpnvsdk", "InternalFpnvClient")

    private fun sendVerificationSupportInfoRequest(
      verificationSupportRequest: VerificationSupportRequest,
      fpnvGmsClient: FpnvGmsClient,
      taskCompletionSource: TaskCompletionSource<MutableList<VerificationSupportResult>>
    ) {
      // The callback holds the completion source, so the Task from getVerificationSupportInfo is
      // settled from what the service sends back to this binder.
      val verificationSupportCallback: VerificationSupportCallback =
        VerificationSupportCallback(taskCompletionSource)
      val fpnvService: FpnvService = fpnvGmsClient.getService() as FpnvService
      // Compliance options are built from the client's context on every call;
      // fromComplianceOptions may yield null, which the flag written below accounts for.
      val metadata: ApiMetadata? =
        ApiMetadata.fromComplianceOptions(ComplianceOptions.newBuilder(fpnvGmsClient.context).build())
      val serviceProxy = fpnvService as FpnvServiceProxy
      // Marshals the callback, request and API metadata into the service transaction.
      val parcel = Parcel.obtain()
      // The interface token comes first, then the callback binder, then each parcelable preceded
      // by a presence flag; this order must match what the receiving side reads.
      parcel.writeInterfaceToken("com.google.firebase.pnv.internal.IFpnvService")
      parcel.writeStrongBinder(verificationSupportCallback)
      if (verificationSupportRequest == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        verificationSupportRequest.writeToParcel(parcel, 0)
      }
      // A flag of 0 marks absent metadata; a flag of 1 is followed by the metadata's own fields.
      if (metadata == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        metadata.writeToParcel(parcel, 0)
      }
      // Code 3 is used only by this helper; 4 and 5 belong to the payload and exchange requests.
      serviceProxy.transact(parcel, 3)
    }

    private fun sendDigitalCredentialPayloadRequest(
      digitalCredentialPayloadRequest: DigitalCredentialPayloadRequest,
      fpnvGmsClient: FpnvGmsClient,
      taskCompletionSource: TaskCompletionSource<DigitalCredentialPayload?>
    ) {
      // The callback is typed to DigitalCredentialPayload, matching the Task returned by
      // getDigitalCredentialPayload.
      val digitalCredentialCallback: DigitalCredentialCallback =
        DigitalCredentialCallback(taskCompletionSource)
      val fpnvService: FpnvService = fpnvGmsClient.getService() as FpnvService
      val metadata: ApiMetadata? =
        ApiMetadata.fromComplianceOptions(ComplianceOptions.newBuilder(fpnvGmsClient.context).build())
      val serviceProxy = fpnvService as FpnvServiceProxy
      // Marshals the callback, request and API metadata into the service transaction.
      val parcel = Parcel.obtain()
      parcel.writeInterfaceToken("com.google.firebase.pnv.internal.IFpnvService")
      parcel.writeStrongBinder(digitalCredentialCallback)
      if (digitalCredentialPayloadRequest == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        digitalCredentialPayloadRequest.writeToParcel(parcel, 0)
      }
      if (metadata == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        metadata.writeToParcel(parcel, 0)
      }
      serviceProxy.transact(parcel, 4)
    }

    /**
     * Same sequence as the other helpers, carrying the DcApiResponseParcel given to
     * exchangeCredentialResponseForPhoneNumber.
     */
    private fun sendExchangeCredentialRequest(
      exchangeRequest: DcApiResponseParcel,
      fpnvGmsClient: FpnvGmsClient,
      taskCompletionSource: TaskCompletionSource<VerifiedPhoneNumberTokenResult?>
    ) {
      val verifiedPhoneNumberCallback: VerifiedPhoneNumberCallback =
        VerifiedPhoneNumberCallback(taskCompletionSource)
      val fpnvService: FpnvService = fpnvGmsClient.getService() as FpnvService
      val metadata: ApiMetadata? =
        ApiMetadata.fromComplianceOptions(ComplianceOptions.newBuilder(fpnvGmsClient.context).build())
      val serviceProxy = fpnvService as FpnvServiceProxy
      // Marshals the callback, request and API metadata into the service transaction.
      val parcel = Parcel.obtain()
      parcel.writeInterfaceToken("com.google.firebase.pnv.internal.IFpnvService")
      parcel.writeStrongBinder(verifiedPhoneNumberCallback)
      if (exchangeRequest == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        exchangeRequest.writeToParcel(parcel, 0)
      }
      if (metadata == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        metadata.writeToParcel(parcel, 0)
      }
      serviceProxy.transact(parcel, 5)
    }
  }
}
