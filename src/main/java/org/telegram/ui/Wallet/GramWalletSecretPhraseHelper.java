/*
 * Declares an empty final class that has no members.
 */
package org.telegram.ui.Wallet;

public final class GramWalletSecretPhraseHelper {
}
