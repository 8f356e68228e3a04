/*
 * Joins the callback stub to the shared FpnvInterface type and exposes a version constant of 0.
 */
package com.google.firebase.pnv;

public abstract class FpnvStubBase extends FpnvCallbacksStub implements FpnvInterface {
    public static final int VERSION;

    static {
        VERSION = 0;
    }
}
