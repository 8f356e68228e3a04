/*
 * Stand-in for the phone: the host driver. Starts LaunchActivity under Robolectric, carries out the
 * steps given in -Dsteps (separated by ';'), prints the texts on screen after each step and saves a
 * screenshot of each (native graphics) to target/phone/NN.png. The fork's web hosts are the local
 * ones of PawgramHostsStandIn. Steps:
 *   tap:TEXT    touch the view whose text or content description is TEXT (else contains it)
 *   type:TEXT   type TEXT into the focused field
 *   back        press back
 *   wait:SECS   let SECS seconds pass
 * Run: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="tap:Feed; wait:1"
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Phone {

    @Test
    public void run() throws Exception {
        org.telegram.tgnet.PawgramHostsStandIn.point();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        int n = 0;
        settle(300);
        show(n++, "start");
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon).trim();
            String arg = colon < 0 ? "" : step.substring(colon + 1).trim();
            switch (verb) {
                case "tap": tap(arg); break;
                case "type": type(arg); break;
                case "back":
                    View root = top();
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait": settle((long) (Double.parseDouble(arg) * 1000)); break;
                default: System.out.println("unknown step: " + step);
            }
            settle(300);
            show(n++, step);
            if (activity.isFinishing()) {
                System.out.println("(the app has closed)");
                break;
            }
        }
    }

    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            Class<?> c = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = c.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = c.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> list = new ArrayList<>();
            for (View v : (List<View>) f.get(wmg)) {
                if (v.isShown()) {
                    list.add(v);
                }
            }
            return list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static View top() {
        List<View> roots = roots();
        return roots.get(roots.size() - 1);
    }

    private static String label(View v) {
        if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        return v.getContentDescription() == null ? null : v.getContentDescription().toString();
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static void tap(String text) {
        List<View> views = new ArrayList<>();
        collect(top(), views);
        View found = null;
        for (View v : views) {
            String l = label(v);
            if (l != null && l.equals(text)) {
                found = v;
            }
        }
        for (int i = views.size() - 1; found == null && i >= 0; i--) {
            String l = label(views.get(i));
            if (l != null && l.contains(text)) {
                found = views.get(i);
            }
        }
        if (found == null) {
            System.out.println("tap: nothing shows \"" + text + "\"");
            return;
        }
        int[] at = new int[2];
        found.getLocationInWindow(at);
        float x = at[0] + found.getWidth() / 2f, y = at[1] + found.getHeight() / 2f;
        View root = found.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void type(String text) {
        View focus = top().findFocus();
        if (!(focus instanceof EditText)) {
            System.out.println("type: no field has the focus");
            return;
        }
        EditText field = (EditText) focus;
        field.getText().insert(Math.max(field.getSelectionStart(), 0), text);
    }

    private static void show(int n, String step) throws Exception {
        System.out.println("== " + n + ": " + step);
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views) {
                String l = label(v);
                if (l != null && !l.trim().isEmpty()) {
                    System.out.println("  " + l.replace('\n', ' '));
                }
            }
        }
        View root = top();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File dir = new File("target/phone");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", n)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
