/*
 * Checks ConfigRegistry and the typed entries built against it as the registry applies an app
 * config object that has been serialized and read back. Applying writes accepted values into a
 * SharedPreferences editor and returns true, listeners run only on dispatchChanges, and a new
 * registry over the same preferences loads the stored values back. The second test shows a key
 * missing from the server object handled per entry: RESET_TO_DEFAULT drops the stored value, while
 * an entry built without ifAbsent keeps it.
 */
package org.telegram.utils.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class ConfigRegistryTest {

    /**
     * Appends one key/value entry to the object's value list, the form a JSON object takes here.
     */
    private static void put(TLRPC.TL_jsonObject object, String key, TLRPC.JSONValue value) {
        TLRPC.TL_jsonObjectValue entry = new TLRPC.TL_jsonObjectValue();
        entry.key = key;
        entry.value = value;
        object.value.add(entry);
    }

    /** The app config as it arrives: written by the server, read back from the bytes. */
    private static TLRPC.TL_jsonObject received(TLRPC.TL_jsonObject sent) {
        // The round trip makes the registry see the object as decoded from bytes; readInt32(true)
        // reads the leading constructor id that TLdeserialize uses to pick the type.
        SerializedData out = new SerializedData();
        sent.serializeToStream(out);
        SerializedData in = new SerializedData(out.toByteArray());
        return (TLRPC.TL_jsonObject) TLRPC.JSONValue.TLdeserialize(in, in.readInt32(true), true);
    }

    @Test
    public void appliesServerConfigNotifiesAndReloads() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
        ConfigRegistry registry = new ConfigRegistry();
        // The range caps the server's 2000 below at 1000, which is both the value read and the
        // value stored.
        ConfigInt quoteMax = ConfigInt.builder().name("quote_length_max").defaultValue(500).range(0, 1000).build(registry);
        ConfigBoolean wallet = ConfigBoolean.builder().name("wallet_available").build(registry);
        // storageKey puts this entry's preference under rate instead of its name.
        ConfigDouble rate = ConfigDouble.builder().name("ton_usd_rate").defaultValue(2).storageKey("rate").build(registry);
        int[] calls = new int[1];
        Runnable listener = () -> calls[0]++;
        quoteMax.addListener(listener);
        wallet.addListener(listener);

        TLRPC.TL_jsonObject config = new TLRPC.TL_jsonObject();
        TLRPC.TL_jsonNumber number = new TLRPC.TL_jsonNumber();
        number.value = 2000;
        put(config, "quote_length_max", number);
        TLRPC.TL_jsonBool bool = new TLRPC.TL_jsonBool();
        bool.value = true;
        put(config, "wallet_available", bool);
        TLRPC.TL_jsonString text = new TLRPC.TL_jsonString();
        text.value = "3.5";
        // The rate arrives as a string, and the asserts show it is not taken: rate keeps its
        // default 2 and nothing is written under rate.
        put(config, "ton_usd_rate", text);

        SharedPreferences.Editor editor = prefs.edit();
        assertTrue(registry.apply(editor, received(config)));
        // apply only fills the editor; prefs can be read only after commit.
        editor.commit();
        assertEquals(1000, quoteMax.get());
        assertTrue(wallet.get());
        assertEquals(2, rate.get(), 0);
        assertEquals(1000, prefs.getInt("quote_length_max", 0));
        assertFalse(prefs.contains("rate"));
        // Listeners run here, not during apply; calls ends at 1 although the one Runnable sits on
        // two changed entries.
        registry.dispatchChanges();
        assertEquals(1, calls[0]);

        ConfigRegistry restarted = new ConfigRegistry();
        ConfigInt quoteMaxAgain = ConfigInt.builder().name("quote_length_max").defaultValue(500).range(0, 1000).build(restarted);
        ConfigBoolean walletAgain = ConfigBoolean.builder().name("wallet_available").build(restarted);
        // load reads what the first registry committed, as after an app restart.
        restarted.load(prefs);
        assertEquals(1000, quoteMaxAgain.get());
        assertTrue(walletAgain.get());
    }

    @Test
    public void absentKeyResetsOnlyWhenAskedTo() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
        // Stored values 30 and 7 differ from the defaults 10 and 1, so a reset or a kept value is
        // visible.
        prefs.edit().putLong("dred_loss", 30).putLong("kept", 7).commit();
        ConfigRegistry registry = new ConfigRegistry();
        ConfigLong reset = ConfigLong.builder().name("dred_loss").defaultValue(10).ifAbsent(AbsentPolicy.RESET_TO_DEFAULT).build(registry);
        ConfigLong kept = ConfigLong.builder().name("kept").defaultValue(1).build(registry);
        registry.load(prefs);

        SharedPreferences.Editor editor = prefs.edit();
        // An empty object leaves every key absent.
        assertTrue(registry.apply(editor, received(new TLRPC.TL_jsonObject())));
        editor.commit();
        assertEquals(10, reset.get());
        assertFalse(prefs.contains("dred_loss"));
        // kept keeps its stored 7 instead of falling back to 1.
        assertEquals(7, kept.get());
    }
}
