/*
 * Checks WidgetEngineService within Robolectric. The first test binds the service, wraps the
 * binder as IWidgetEngine and creates a session from template, data and settings byte arrays, with
 * a callback that answers font and text-width queries with fixed numbers; the session must render
 * a frame and report it through record within ten seconds. The second test sets
 * WidgetEngine.isolated, starts LaunchActivity and waits for the remote engine to report a spare
 * process, then resets the static state it changed.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.LaunchActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetEngineServiceTest {

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void boundServiceCreatesASessionFromTheCheckedBundlesAndSendsItsFrameBack() throws Exception {
        WidgetEngineService service = Robolectric.buildService(WidgetEngineService.class).create().get();
        IWidgetEngine engine = IWidgetEngine.Stub.asInterface(service.onBind(new Intent().putExtra("shared", true)));
        CountDownLatch framed = new CountDownLatch(1);
        int[] size = new int[2];
        IWidgetEngineCallback callback = new IWidgetEngineCallback.Stub() {
            @Override public float[] defineFont(int id, byte[] family, float fontSize, int weight, boolean italic, byte[] features) {
                // Fixed metrics scaled from fontSize, enough for layout without real font files.
                return new float[] {id, fontSize * 0.8f, fontSize * 0.2f, fontSize * 1.2f, fontSize * 0.5f, fontSize * 0.5f};
            }
            @Override public void deleteFont(int id) {}
            @Override public float textWidth(int id, byte[] text) {
                // Each UTF-8 byte counts as 8 pixels, so width follows byte length.
                return text.length * 8f;
            }
            @Override public void defineImage(int id, int width, int height, byte[] pixels) {}
            @Override public void signal(int kind, byte[] message) {}
            @Override public void state(int bits, float delay) {}
            @Override public void selectableText(byte[] runs) {}
            @Override public void recordLayer(int index, int version, byte[] list) {}
            // Only the frame size is kept; the latch lets the test thread wait for the first
            // frame.
            @Override public void record(byte[] list, byte[] composition, double clock, int width, int height, float density, float layoutMs, int passes, int builds) {
                size[0] = width;
                size[1] = height;
                framed.countDown();
            }
            @Override public void canvasRun(int id, int width, int height, int[] ops) {}
            @Override public byte[] canvasRead(int id, int x, int y, int width, int height) {
                return null;
            }
            @Override public void canvasRelease(int id) {}
            @Override public void part(byte[] value) {}
        };

        // The width of 600 checked below is 300f times 2f.
        long id = engine.create(utf8("<p>Now: {{publicData}}</p>"), utf8("{}"), 300f, 2f, 1, utf8("en"), utf8("{}"),
                utf8("{\"data\":{\"publicData\":\"Sunny\"}}"), utf8("Stopped"), true, callback);

        assertNotEquals(0, id);
        assertTrue(framed.await(10, TimeUnit.SECONDS));
        assertEquals(600, size[0]);
        // Destroys the session so it does not outlive the test.
        engine.destroy(id);
    }

    @Test
    public void theAppsStartPrewarmsTheIsolatedEngine() throws Exception {
        // as outside the debug build: the engine runs in isolated processes
        WidgetEngine.isolated = true;
        try {
            // Nothing else in this test asks for an engine, so a spare process can come only from
            // the activity's start.
            Robolectric.buildActivity(LaunchActivity.class).setup();
            // only a prewarmed engine keeps a spare process bound
            assertNotNull(waitFor(() -> !WidgetRemoteEngine.INSTANCE.debugState().contains("(0 spare)")));
        } finally {
            // The finally block undoes every static change, down to WidgetMedia's entries map
            // cleared by reflection, so later tests in the same JVM see none of this state.
            WidgetRemoteEngine.INSTANCE.background();
            WidgetRemoteEngine.INSTANCE.debugDrop();
            WidgetEngine.isolated = false;
            ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(WidgetMedia.class, "entries")).clear();
        }
    }
}
