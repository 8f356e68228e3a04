/*
 * Serves as a common base for binder result callbacks whose three result methods throw
 * UnsupportedOperationException. A subclass overrides only the callback that its request delivers,
 * so any other callback that reaches it fails loudly.
 */
package com.google.firebase.pnv

import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource

abstract class FpnvResultCallback<T>(tcs: TaskCompletionSource<T>) :
    FpnvCallbacksStub(),
    FpnvCallbacks {
    override fun onPayloadResult(
        status: Status,
        result: DigitalCredentialPayload?,
        extras: ApiMetadata?
    ) {
        throw UnsupportedOperationException()
    }

    override fun onListResult(
        status: Status,
        result: CredentialList?,
        extras: ApiMetadata?
    ) {
        throw UnsupportedOperationException()
    }

    override fun onCredentialResult(
        status: Status,
        result: CredentialPayload?,
        extras: ApiMetadata?
    ) {
        throw UnsupportedOperationException()
    }

}
