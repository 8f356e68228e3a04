/*
 * Returns base joined to itself count times. A negative count throws IllegalArgumentException, and
 * a zero count or empty base gives "". A count of one returns base itself, and a length product
 * above Integer.MAX_VALUE throws OutOfMemoryError before anything is allocated.
 */
package org.telegram.ui.Wallet;

public final class WalletActionLayout$$ExternalSyntheticBackport0 {
    public static String repeat(String base, int count) {
        if (count < 0)
            throw new IllegalArgumentException("count is negative: " + count);

        if (count == 0 || base.length() == 0)
            return "";

        if (count == 1)
            return base;

        if (base.length() > Integer.MAX_VALUE / count)
            throw new OutOfMemoryError("Repeating " + base.length() + " bytes String " + count + " times will produce a String exceeding maximum size.");

        StringBuilder builder = new StringBuilder(base.length() * count);

        for (int i = 0; i < count; i++) {
            builder.append(base);
        }

        return builder.toString();
    }
}
