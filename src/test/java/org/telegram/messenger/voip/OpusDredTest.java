/*
 * Checks that OpusDred.whenReadyForGroupCall runs its callback exactly once, and that forGroupCall
 * gives GroupSettings.NONE, when the server offers no model. The signed-in user is loaded first,
 * and the test waits for activation before asking.
 */
package org.telegram.messenger.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OpusDredTest {

    /**
     * Has no final assert: after about three seconds it simply stops polling.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aGroupCallStartsOnceWithoutWeightsWhenTheServerHasNoModel() throws Exception {
        MessagesController.getInstance(0).loadCurrentUser();
        waitFor(() -> UserConfig.getInstance(0).isClientActivated());
        int[] started = new int[1];

        OpusDred.whenReadyForGroupCall(0, () -> started[0]++);
        waitFor(() -> started[0] > 0);
        // Moving the main clock five more seconds gives any delayed second call a chance to run
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        assertEquals(1, started[0]);
        // assertSame checks identity with the shared NONE instance.
        assertSame(OpusDred.GroupSettings.NONE, OpusDred.forGroupCall(0));
    }
}
