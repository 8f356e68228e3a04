package org.telegram.tgnet;

/**
 * Called with a request's answer, or with the error the server gave instead.
 */
public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
