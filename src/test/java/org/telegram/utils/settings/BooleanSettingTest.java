/*
 * Checks BooleanSetting over SettingsPreferences: with nothing stored a setting reads its default
 * and reports isSet false, toggle writes the flipped value and returns it, and a new setting for
 * the same key reads the stored value back.
 */
package org.telegram.utils.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BooleanSettingTest {

    @Test
    public void toggledValuePersistsAndIsReadBack() {
        BooleanSetting setting = BooleanSetting.of("k", true);
        assertTrue(setting.get());
        assertFalse(setting.isSet());

        assertFalse(setting.toggle());
        assertFalse(SettingsPreferences.get().getBoolean("k", true));

        BooleanSetting reread = BooleanSetting.of("k", true);
        assertFalse(reread.get());
        assertTrue(reread.isSet());
    }

    @Test
    public void toggleStartsFromTheStoredValueNotTheDefault() {
        SettingsPreferences.get().edit().putBoolean("t", true).commit();
        // The stored true, not the default false, is what toggle flips, so the result is false.
        assertFalse(BooleanSetting.of("t", false).toggle());
    }
}
