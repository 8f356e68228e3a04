package com.google.firebase.pnv;

/*
 * Stand-in for Play services' availability check (it verifies Google's signing certificate,
 * which no package on this machine has): Play services counts as available when the package
 * com.google.android.gms is installed with at least the version the client asks for.
 */

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailabilityLight.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailabilityLight {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        try {
            long version = context.getPackageManager().getPackageInfo(PlayServicesStandIn.PACKAGE, 0).getLongVersionCode();
            return version >= minApkVersion ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
