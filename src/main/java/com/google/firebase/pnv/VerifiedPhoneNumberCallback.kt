package com.google.firebase.pnv

import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource

class VerifiedPhoneNumberCallback(val tcs: TaskCompletionSource<VerifiedPhoneNumberTokenResult?>) :
    FpnvResultCallback<VerifiedPhoneNumberTokenResult?>(tcs) {

    override fun onCredentialResult(
        status: Status,
        result: CredentialPayload?,
        extras: ApiMetadata?
    ) {
        // This branch only logs; the Task outcome is set below from status.
        if (status.isSuccess && result != null) {
            val logger = InternalFpnvClient.logger
            logger.i("Verified phone number token received.")
            logger.d("result: $result")
        } else {
            InternalFpnvClient.logger.w("Failed to get verified phone number token. Status: $status")
        }
        // A success status sets result, which may be null. A failure status fails tcs with an
        // ApiException whose status code mapTaskResult reuses.
        // A malformed token fails the Task (55502) instead of throwing on the binder thread.
        val token = try {
            result?.toTokenResult()
        } catch (e: FirebasePhoneNumberVerificationException) {
            tcs.setException(e)
            return
        }
        TaskUtil.setResultOrApiException(status, token, tcs, extras)
    }
}
