package org.telegram.tgnet;

/**
 * Where the bytes of a TL stream came from; printed in parse-failure reports.
 */
public enum TLDataSourceType {
    /** An answer or update from the server. */
    NETWORK,
    /** Bytes the app saved itself (preferences, caches) and reads back. */
    LOCAL
}
