/*
 * Connects to the phone number verification service in Google Play services through GmsClient,
 * which binds with the start action and descriptor below and hands back the binder for wrapping.
 * createServiceInterface returns the in-process implementation when the binder has one, and
 * otherwise an FpnvCallbacksProxy around the remote binder. The remaining overrides supply the
 * minimum Play services version and the client's features, and they turn on telemetry and dynamic
 * lookup. dump and getRemoteService forward to GmsClient only after null checks.
 */
package com.google.firebase.pnv

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.GmsClient
import com.google.android.gms.common.internal.IAccountAccessor
import java.io.FileDescriptor
import java.io.PrintWriter

class FpnvGmsClient(
    context: Context,
    looper: Looper,
    clientSettings: ClientSettings,
    connectionCallbacks: ConnectionCallbacks,
    connectionFailedListener: OnConnectionFailedListener
) : GmsClient<FpnvInterface>(
    context,
    looper,
    GMS_CLIENT_SERVICE_ID,
    clientSettings,
    connectionCallbacks,
    connectionFailedListener
) {
    override fun getServiceDescriptor() = SERVICE_DESCRIPTOR

    override fun createServiceInterface(binder: IBinder): FpnvInterface? {
        if (binder == null) {
            return null
        }
        // queryLocalInterface returns an object only when a local implementation is registered
        // under this descriptor; otherwise it returns null and calls go through the proxy.
        val queryLocalInterface = binder.queryLocalInterface(SERVICE_DESCRIPTOR)
        return if (queryLocalInterface is FpnvInterface) {
            queryLocalInterface
        } else {
            FpnvCallbacksProxy(binder)
        }
    }

    override fun getStartServiceAction() = SERVICE_ACTION

    override fun getMinApkVersion() = MIN_APK_VERSION

    override fun getApiFeatures(): Array<Feature> =
        FpnvFeatures.allFeatures

    override fun usesClientTelemetry(): Boolean {
        return true
    }

    override fun getUseDynamicLookup(): Boolean {
        return true
    }

    override fun dump(
        prefix: String,
        fd: FileDescriptor?,
        writer: PrintWriter,
        args: Array<out String?>?
    ) {
        // The dump is skipped entirely when fd or args is null.
        if (fd != null && args != null) {
            super.dump(prefix, fd, writer, args)
        }
    }

    override fun getRemoteService(iAccountAccessor: IAccountAccessor?, scopes: Set<Scope>?) {
        // Only forwards the request when scopes are given.
        if (scopes != null) {
            super.getRemoteService(iAccountAccessor, scopes)
        }
    }

    companion object {
        private const val GMS_CLIENT_SERVICE_ID = 429
        private const val SERVICE_ACTION = "com.google.android.gms.firebase.fpnv.service.START"
        private const val SERVICE_DESCRIPTOR = "com.google.firebase.pnv.internal.IFpnvService"
        private const val MIN_APK_VERSION = 17895000
    }
}
