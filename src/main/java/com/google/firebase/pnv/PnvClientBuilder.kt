package com.google.firebase.pnv

import android.content.Context
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings

/** A builder class for constructing a [FpnvClientImpl] instance. */
class PnvClientBuilder : Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
  /**
   * Returns a new [FpnvClientImpl] instance for building the API client.
   *
   * For more information, see
   * [Api.AbstractClientBuilder.buildClient].
   */
  override fun buildClient(
    context: Context,
    looper: Looper,
    commonSettings: ClientSettings,
    apiOptions: Api.ApiOptions.NoOptions,
    connectedListener: ConnectionCallbacks,
    connectionFailedListener: OnConnectionFailedListener,
  ): Api.Client {
    // apiOptions is not forwarded because the API is declared with NoOptions. The remaining
    // arguments are passed through unchanged and in the same order.
    return FpnvClientImpl(
      context,
      looper,
      commonSettings,
      connectedListener,
      connectionFailedListener,
    )
  }
}
