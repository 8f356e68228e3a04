/*
 * Confirms that the app's binder side turns down every probe made by WidgetHostileClientCheck. The
 * first test opens the debug conformance screen with the hostileClient extra and waits for its log
 * to report all probes refused. The second calls probes directly against a callback that accepts
 * everything and expects each of its eight result lines to start with FAIL, showing the check
 * notices a probe that gets through. After each test the remote engine is backgrounded, debugDrop
 * is called and the in-process engine is switched back on, so later tests do not run in remote
 * mode.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.MainLooperWait.waitFor;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.WidgetConformanceActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WidgetHostileClientCheckTest {

    @After
    public void backInProcess() {
        WidgetRemoteEngine.INSTANCE.background();
        WidgetRemoteEngine.INSTANCE.debugDrop();
        WidgetSandboxSession.setInProcessEngine(true);
    }

    @Test
    public void theAppRefusesEveryProbeOfTheDebugScreen() throws InterruptedException {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // as `am start -n .../org.telegram.ui.WidgetConformanceActivity --ez hostileClient true` in the debug build
        WidgetConformanceActivity screen = Robolectric.buildActivity(WidgetConformanceActivity.class, new Intent().putExtra("hostileClient", true)).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The log TextView is reached as the first child three levels below the content frame, so
        // a change to the screen's view nesting breaks this lookup.
        TextView log = (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The lambda returns the log only once a summary line appears, and null otherwise, so
        // waitFor keeps polling for up to 30000 ms. The summary must then read all refused, with
        // the whole log as the failure message.
        assertNotNull(waitFor(() -> log.getText().toString().contains("hostile client · ") ? log : null, 30000));
        assertTrue(log.getText().toString(), log.getText().toString().contains("hostile client · all refused"));
    }

    @Test
    public void aProbeTheBinderLetsThroughFailsTheCheck() throws InterruptedException {
        ArrayList<String> lines = new ArrayList<>(), signals = new ArrayList<>();
        HashMap<Integer, byte[]> images = new HashMap<>();
        // a binder side that takes every call in, as one without the app's checks would: it keeps each image and passes each signal on
        IWidgetEngineCallback allowing = new IWidgetEngineCallback.Stub() {
            @Override public float[] defineFont(int id, byte[] family, float size, int weight, boolean italic, byte[] features) { return new float[6]; }
            @Override public void deleteFont(int id) {}
            @Override public float textWidth(int id, byte[] text) { return 0; }
            @Override public void defineImage(int id, int width, int height, byte[] pixels) { images.put(id, pixels); }
            @Override public void signal(int kind, byte[] message) { signals.add(new String(message, StandardCharsets.UTF_8)); }
            @Override public void state(int bits, float delay) {}
            @Override public void selectableText(byte[] runs) {}
            @Override public void recordLayer(int index, int version, byte[] list) {}
            @Override public void record(byte[] list, byte[] composition, double clock, int width, int height, float density, float layoutMs, int passes, int builds) {}
            @Override public void canvasRun(int id, int width, int height, int[] ops) {}
            @Override public byte[] canvasRead(int id, int x, int y, int width, int height) { return new byte[0]; }
            @Override public void canvasRelease(int id) {}
            @Override public void part(byte[] value) {}
        };
        // Held lets the check ask what the binder side kept: image returns the stored pixels for
        // an id, and passedOn says whether a signal's text was forwarded. Against this callback,
        // probes is expected to count eight.
        assertEquals(8, new WidgetHostileClientCheck(RuntimeEnvironment.getApplication(), lines::add).probes(allowing, new WidgetHostileClientCheck.Held() {
            @Override public Object image(int id) { return images.get(id); }
            @Override public boolean passedOn(String value) { return signals.contains(value); }
        }));
        // Result lines arrive asynchronously, so the test waits for all eight before checking that
        // each starts with FAIL.
        assertNotNull(waitFor(() -> lines.size() == 8));
        for (String line : lines) assertTrue(line, line.startsWith("FAIL "));
    }
}
