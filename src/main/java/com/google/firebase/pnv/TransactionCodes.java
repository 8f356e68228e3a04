/*
 * Provides FIRST_CODE, set to 0 in a static block, so reading it from FpnvCallbacksStub runs this
 * class's initializer.
 */
package com.google.firebase.pnv;

public abstract class TransactionCodes {
    public static final int FIRST_CODE;

    static {
        FIRST_CODE = 0;
        TransactionCodes.class.getClassLoader();
    }
}
