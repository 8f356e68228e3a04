/*
 * Keeps one account's server-sent app config as typed keys registered on a shared registry and
 * stored in that account's own preferences file. Each key registers itself while the fields
 * initialize, which finishes before the constructor body loads the stored values, so every key,
 * including the last-declared one, gets its saved value. Each help.getAppConfig answer goes
 * through apply, which saves the merged values and the hash together and only then notifies
 * listeners.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;
import org.telegram.utils.server.config.ConfigBoolean;
import org.telegram.utils.server.config.ConfigDouble;
import org.telegram.utils.server.config.ConfigInt;
import org.telegram.utils.server.config.ConfigLong;
import org.telegram.utils.server.config.ConfigRegistry;
import org.telegram.utils.server.config.ConfigStringSet;

/**
 * One account's server app config: typed keys on a {@link ConfigRegistry}, stored in the
 * account's "appconfig" preferences, loaded at start and updated from each help.getAppConfig
 * answer. Reached as {@code MessagesController.config}.
 */
public class AppGlobalConfig {

    /**
     * One slot per account index, so num must lie in 0..MAX_ACCOUNT_COUNT-1.
     */
    private static final AppGlobalConfig[] Instance = new AppGlobalConfig[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    /**
     * Declared above the key fields because their initializers pass it to build; moved below them,
     * it would still be null when they build.
     */
    private final ConfigRegistry registry = new ConfigRegistry();

    public final ConfigInt quoteLengthMax = ConfigInt.builder().name("quote_length_max").defaultValue(1024).range(0, Integer.MAX_VALUE).build(registry);
    public final ConfigInt groupCallDredLoss = ConfigInt.builder().name("group_call_dred_loss").defaultValue(10).range(0, 100).build(registry);
    public final ConfigBoolean callDredKillswitch = ConfigBoolean.builder().name("call_dred_killswitch").build(registry);
    public final ConfigBoolean groupCallDredReceiveKillswitch = ConfigBoolean.builder().name("group_call_dred_receive_killswitch").build(registry);
    public final ConfigBoolean walletAvailable = ConfigBoolean.builder().name("wallet_available").build(registry);
    public final ConfigBoolean walletStaking = ConfigBoolean.builder().name("wallet_staking").build(registry);
    public final ConfigLong walletTransferMinNanos = ConfigLong.builder().name("wallet_transfer_min_nanos").defaultValue(10_000_000L).range(0, Long.MAX_VALUE).build(registry);
    public final ConfigStringSet walletCardBgGifts = ConfigStringSet.builder().name("wallet_card_bg_gifts").build(registry);
    public final ConfigDouble tonUsdRate = ConfigDouble.builder().name("ton_usd_rate").range(0, Double.MAX_VALUE).build(registry);
    public final ConfigBoolean starsResaleTonTopupEnabled = ConfigBoolean.builder().name("stars_resale_ton_topup_enabled").build(registry);
    public final ConfigLong tonStarGiftResaleAmountMin = ConfigLong.builder().name("ton_stargift_resale_amount_min").defaultValue(10_000_000L).range(0, Long.MAX_VALUE).build(registry);
    public final ConfigLong tonStarGiftResaleAmountMax = ConfigLong.builder().name("ton_stargift_resale_amount_max").defaultValue(1_000_000_000_000_000L).range(0, Long.MAX_VALUE).build(registry);
    public final ConfigBoolean pkpassPreviewDisabled = ConfigBoolean.builder().name("pkpass_preview_disabled").build(registry);
    public final ConfigBoolean widgetsDisabled = ConfigBoolean.builder().name("widgets_disabled").build(registry);
    public final ConfigInt widgetsProcesses = ConfigInt.builder().name("widgets_processes").defaultValue(6).range(1, 8).build(registry);

    public static AppGlobalConfig getInstance(int num) {
        AppGlobalConfig localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (AppGlobalConfig.class) {
                // Read again under the lock so that two threads racing on the same account build
                // only one instance.
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new AppGlobalConfig(num);
                }
            }
        }
        return localInstance;
    }

    private AppGlobalConfig(int account) {
        currentAccount = account;
        // By this point all field initializers, including freezeSinceDate at the end of the class,
        // have registered their keys, so the load covers every key.
        registry.load(getPreferences());
    }

    private SharedPreferences getPreferences() {
        // Gives each account its own file, e.g. account 1 reads "appconfig1".
        return ApplicationLoader.applicationContext.getSharedPreferences("appconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    /** The hash of the last config applied, sent with the next help.getAppConfig. */
    public int getHash() {
        // 0 until a config has been applied for this account.
        return getPreferences().getInt("hash", 0);
    }

    /** Merges the server's config into the stored one and tells the changed keys' listeners. */
    public void apply(TLRPC.TL_help_appConfig appConfig) {
        // A config that is not a JSON object changes nothing, and the stored hash stays as it was.
        if (!(appConfig.config instanceof TLRPC.TL_jsonObject)) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        registry.apply(editor, (TLRPC.TL_jsonObject) appConfig.config);
        // The hash goes in the same editor as the values, so both are saved by one asynchronous
        // apply.
        editor.putInt("hash", appConfig.hash).apply();
        // Runs after the editor is applied, so listeners are told only once the new values and
        // hash have been written.
        registry.dispatchChanges();
    }

    /** Since when the account is frozen (unix time), 0 when it is not. */
    public final ConfigInt freezeSinceDate = ConfigInt.builder().name("freeze_since_date").range(0, Integer.MAX_VALUE).build(registry);
}
