/*
 * Logs the outcome of a verification support query, then settles the caller's task with the list
 * of per-item results. The task comes from the completion source given at construction, and
 * onListResult settles it.
 */
package com.google.firebase.pnv

import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource

/** this callback notifies the client of the verification support result. */
class VerificationSupportCallback(val completionSource: TaskCompletionSource<MutableList<VerificationSupportResult>>) :
  FpnvResultCallback<MutableList<VerificationSupportResult>>(completionSource) {
  override fun onListResult(
    status: Status,
    result: CredentialList?,
    taskApiMetadata: ApiMetadata?
  ) {
    // A successful status with a null CredentialList is logged as a failure.
    if (status.isSuccess && result != null) {
      val logger = InternalFpnvClient.logger
      logger.i("Verification support info received.")
      logger.d("result: $result")
    } else {
      InternalFpnvClient.logger.w("Failed to get verification support info. Status: $status")
    }

    // Only the results list is taken from the CredentialList. When the CredentialList is null,
    // null is handed to TaskUtil in its place.
    TaskUtil.setResultOrApiException(status, result?.results, completionSource, taskApiMetadata)
  }
}
