/*
 * Marker interface with no methods, implemented by both FpnvCallbacksProxy and FpnvStubBase.
 */
package com.google.firebase.pnv;

import android.os.IInterface;

public interface FpnvInterface extends IInterface {
}
