/*
 * Logs the outcome of a digital credential payload request, then settles the caller's task with
 * the payload or an error. The completion source passed in at construction is the task that
 * onPayloadResult settles.
 */
package com.google.firebase.pnv

import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * this callback is called when the request is finished. It notifies the client of the digital
 * credential payload result.
 */
class DigitalCredentialCallback(val completionSource: TaskCompletionSource<DigitalCredentialPayload?>) : FpnvResultCallback<DigitalCredentialPayload?>(
    completionSource) {
  override fun onPayloadResult(
    status: Status,
    result: DigitalCredentialPayload?,
    taskApiMetadata: ApiMetadata?
  ) {
    // Success is logged only when the status succeeds and a payload is present. A successful
    // status with a null payload logs the failure warning.
    if (status.isSuccess && result != null) {
      val logger = InternalFpnvClient.logger
      logger.i("Digital credential payload received.")
      logger.d("result: $result")
    } else {
      InternalFpnvClient.logger.w("Failed to get digital credential payload. Status: $status")
    }

    // This runs after either log branch. TaskUtil sets the payload as the result on success, or
    // fails the task with an exception built from the status and metadata.
    TaskUtil.setResultOrApiException(status, result, completionSource, taskApiMetadata)
  }
}
