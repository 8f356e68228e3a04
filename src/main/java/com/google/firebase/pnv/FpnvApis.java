/*
 * Holds the single Api definition named "Fpnv.API", built once from a PnvClientBuilder and a fresh
 * client key.
 */
package com.google.firebase.pnv;

import com.google.android.gms.common.api.Api;

public abstract class FpnvApis {
    public static final Api<Api.ApiOptions.NoOptions> API;

    static {
        // The key is created once during class initialization, so every use of API shares this one
        // key instance.
        Api.ClientKey clientKey = new Api.ClientKey();
        API = new Api("Fpnv.API", new PnvClientBuilder(), clientKey);
    }
}
