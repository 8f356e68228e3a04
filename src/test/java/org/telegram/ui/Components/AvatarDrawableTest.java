/*
 * Checks that AvatarDrawable picks its colour from COLORS by the id modulo 7, and builds
 * upper-case two-letter initials from a user's two names or from a channel title with extra
 * spaces.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class AvatarDrawableTest {

    @Test
    public void colourComesFromTheIdAndInitialsFromTheName() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 1002;
        user.first_name = "dana";
        user.last_name = "Reyes";
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setInfo(user);
        // 1002 % 7 = 1, so the second colour; the lower-case first name still gives an upper-case
        // D.
        assertEquals(AvatarDrawable.COLORS[1002 % 7], drawable.getColor());
        assertEquals("DR", drawable.getInitials());

        TLRPC.TL_channel channel = new TLRPC.TL_channel();
        channel.id = 3001;
        channel.title = "City  News ";
        drawable.setInfo(0, channel);
        // 3001 % 7 = 5; the double space and the trailing space in the title still yield exactly
        // two initials.
        assertEquals(AvatarDrawable.COLORS[3001 % 7], drawable.getColor());
        assertEquals("CN", drawable.getInitials());
    }
}
