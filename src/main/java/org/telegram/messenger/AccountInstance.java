/*
 * Keeps one lazily created AccountInstance per account number and returns that same object on
 * every later call.
 */
package org.telegram.messenger;

/** One signed-in account, handed to screens that work for it. */
public class AccountInstance {

    private static final AccountInstance[] instances = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /**
     * num must lie in 0 to MAX_ACCOUNT_COUNT - 1, or the array access throws.
     */
    public static synchronized AccountInstance getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new AccountInstance(num);
        }
        return instances[num];
    }

    private AccountInstance(int num) {
        currentAccount = num;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }
}
