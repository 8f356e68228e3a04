/*
 * Starts the app at a fixed 360x720 dp xhdpi screen and walks from Settings into the speech
 * settings screen by real touches. Views are found by their visible text or content description.
 * Each tap sends a down and an up at the view's centre through the decor view and then lets the
 * main looper settle. The test checks that the screen shows its live-text option and that opening
 * it loaded a catalogue offering English.
 */
package org.telegram.ui.Dictation;

import static org.telegram.messenger.MainLooperWait.waitFor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.telegram.ui.LaunchActivity;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class SpeechSettingsActivityTest {

    /**
     * The activity's decor view, set at the start of the test before any tap uses it.
     */
    private View root;

    /**
     * Checks the view's own label first: its text if it is a non-empty TextView, else its content
     * description. Then it searches the children from last to first, so a view drawn on top wins
     * over one below it. Hidden subtrees are skipped entirely.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        CharSequence label = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && label.toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }


    private void tap(String text) throws InterruptedException {
        // The label may appear only after an animation or a load, so the lookup is retried.
        View view = waitFor(() -> find(root, text));
        assertNotNull(text, view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are in window space because the events go to the root; for example a view at
        // (100, 200) sized 80x40 is tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Settling runs the click and any fragment transition before the next lookup.
        org.telegram.messenger.MainLooperWait.settle();
    }

    @Test
    public void theSettingsRowOpensSpeechSettingsWithTheServersLanguages() throws Exception {
        root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        tap("Settings");
        tap("Speech to Text");
        // getLastFragment is the top of the navigation stack, so this checks that the second tap
        // opened SpeechSettingsActivity.
        assertTrue(LaunchActivity.getLastFragment() instanceof SpeechSettingsActivity);
        assertNotNull(waitFor(() -> find(root, "Live text")));
        // Opening the screen fetched the model catalogue from the server: English is offered.
        assertNotNull(waitFor(() -> java.util.Arrays.asList(DictationAsr.languages()).contains("en")));
    }
}
