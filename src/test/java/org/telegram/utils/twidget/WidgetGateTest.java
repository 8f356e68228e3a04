/*
 * Checks WidgetGate's rules, built from a JSON object of rights such as canQuery, backgroundQuery,
 * preview and wallet. Robolectric's shadow clock is moved forward so time windows can be crossed
 * without waiting. A press arms a single foreground request, answered settles the request in
 * flight, and a successful answer also opens a follow-up wallet call. Background requests are
 * spaced by BACKGROUND_MS, and haptics are capped per rolling second. The static checks on links,
 * copy text and storage commits are tested without any gate instance.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetGateTest {

    private static WidgetGate gate(String json) throws Exception {
        // The string is parsed as a JSONObject first, so malformed JSON throws before any gate is
        // built.
        return new WidgetGate(new JSONObject(json));
    }

    private static void advance(long ms) {
        // Moves the shadowed system clock forward; this is how the tests get past the press and
        // background windows.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void requestNeedsQueryRightAndAFreshPress() throws Exception {
        WidgetGate gate = gate("{\"canQuery\":true}");
        // Even with canQuery, a foreground request (last argument true) with no press before it is
        // refused.
        assertFalse(gate.request("x", false, true));
        gate.press();
        assertTrue(gate.request("x", false, true));
        // One request in flight at a time, and the press is used up.
        assertFalse(gate.request("y", false, true));
        gate.answered(true);
        // answered frees the slot, yet y is still refused because the earlier press was already
        // used by x.
        assertFalse(gate.request("y", false, true));
        gate.press();
        advance(WidgetGate.PRESS_MS + 1);
        // A press followed by a wait of PRESS_MS + 1 ms is stale: pressed at t, a request at t +
        // PRESS_MS + 1 is refused.
        assertFalse(gate.request("y", false, true));
        assertFalse(gate("{\"canQuery\":true,\"preview\":true}").privileged(true));
        gate.press();
        // Data one character over MAX_REQUEST_DATA is refused even with a fresh press.
        assertFalse(gate.request("x".repeat(WidgetGate.MAX_REQUEST_DATA + 1), false, true));
        assertFalse(gate("{\"canQuery\":false}").request("x", false, true));
    }

    @Test
    public void backgroundQueriesAreLimitedToOnePerSecond() throws Exception {
        WidgetGate gate = gate("{\"canQuery\":true,\"backgroundQuery\":true}");
        // With backgroundQuery set, a request with the last argument false needs no press at all.
        assertTrue(gate.request("a", false, false));
        gate.answered(true);
        assertFalse(gate.request("b", false, false));
        // Waiting exactly BACKGROUND_MS is enough: b is refused at the same instant as a, but
        // passes once the full interval has elapsed.
        advance(WidgetGate.BACKGROUND_MS);
        assertTrue(gate.request("b", false, false));
        gate.answered(true);
        advance(WidgetGate.BACKGROUND_MS);
        // Paid requests never go in the background.
        assertFalse(gate.request("c", true, false));
    }

    @Test
    public void walletRightNeedsTheWalletEntry() throws Exception {
        WidgetGate off = gate("{\"canQuery\":true}");
        off.press();
        // Without the wallet entry, both a wallet call and a paid request are refused, even right
        // after a press.
        assertFalse(off.walletCall("{}", true));
        assertFalse(off.request("x", true, true));

        WidgetGate on = gate("{\"canQuery\":true,\"wallet\":true}");
        on.press();
        assertTrue(on.request("x", true, true));
        on.answered(true);
        // A successful answer grants a follow-up wallet call within the press window.
        assertTrue(on.walletCall("{}", true));
        // A failed answer withdraws the wallet grant that the earlier success gave.
        on.answered(false);
        assertFalse(on.walletCall("{}", true));
    }

    @Test
    public void hapticsAreCappedPerRollingSecond() throws Exception {
        WidgetGate gate = gate("{}");
        // The ring starts at time 0, which a device clock is always well past.
        advance(1000);
        // Exactly HAPTICS_PER_SECOND calls pass and the next one is refused. After another 1000 ms
        // the count frees up again, while haptic(false) is refused in any case.
        for (int i = 0; i < WidgetGate.HAPTICS_PER_SECOND; i++) {
            assertTrue(gate.haptic(true));
        }
        assertFalse(gate.haptic(true));
        advance(1000);
        assertTrue(gate.haptic(true));
        assertFalse(gate.haptic(false));
    }

    @Test
    public void linksMustBeHttpsToTheRightKindOfHost() throws Exception {
        // The private host list is read by reflection so the test uses its first entry instead of
        // copying a hostname.
        Field hosts = WidgetGate.class.getDeclaredField("TELEGRAM_HOSTS");
        hosts.setAccessible(true);
        String own = ((String[]) hosts.get(null))[0];
        // Own hosts need the second argument true and accept subdomains and an explicit :443 port.
        // The same host with false, or with a letter glued in front of it, is refused.
        assertTrue(WidgetGate.link("https://" + own + "/x", true));
        assertTrue(WidgetGate.link("https://sub." + own + ":443/x", true));
        assertFalse(WidgetGate.link("https://" + own + "/x", false));
        assertFalse(WidgetGate.link("https://x" + own + "/x", true));
        // With false, any https host with a path passes. A plain http scheme, user info, uppercase
        // letters, an empty label and a label starting with a hyphen are each refused.
        assertTrue(WidgetGate.link("https://example.com/a?b", false));
        assertFalse(WidgetGate.link("https://example.com", true));
        assertFalse(WidgetGate.link("http://example.com/", false));
        assertFalse(WidgetGate.link("https://user@example.com/", false));
        assertFalse(WidgetGate.link("https://Example.com/", false));
        assertFalse(WidgetGate.link("https://a..b/", false));
        assertFalse(WidgetGate.link("https://-a.com/", false));
        // MAX_COPY_TEXT is an inclusive bound: a text of exactly that length passes, one character
        // more fails.
        assertTrue(WidgetGate.copyText("x".repeat(WidgetGate.MAX_COPY_TEXT)));
        assertFalse(WidgetGate.copyText("x".repeat(WidgetGate.MAX_COPY_TEXT + 1)));
        assertFalse(WidgetGate.storageCommit(null));
    }
}
