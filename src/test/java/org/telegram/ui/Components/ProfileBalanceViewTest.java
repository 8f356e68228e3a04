/*
 * Checks that a balance of 1,234,567,000,000 raw units is read out as 1,234.56. That is 1234.567
 * with the third decimal dropped rather than rounded up. The formatted amount must also widen the
 * chip against its zero-balance width.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The wallet balance chip of a profile: a grouped amount that widens the chip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileBalanceViewTest {

    @Test
    public void balanceIsGroupedAndWidensTheChip() {
        ProfileBalanceView view = new ProfileBalanceView(RuntimeEnvironment.getApplication(), null);
        float zeroWidth = view.getContentWidth(1000);
        view.setBalance(1_234_567_000_000L);
        assertEquals("Balance: 1,234.56", view.getContentDescription().toString());
        assertTrue(view.getContentWidth(1000) > zeroWidth);
    }
}
