/*
 * Stand-in for the phone: the host driver. Starts LaunchActivity under Robolectric, carries out the
 * steps given in -Dsteps (separated by ';'), prints the texts on screen after each step and saves a
 * screenshot of each (native graphics) to target/phone/NN.png. Frames run on the looper's clock,
 * every 16 ms, paced by the real clock so the app's own threads keep up. The fork's web hosts, their
 * issuer's trust and the microphone (stubs/voice.wav) are set up by TestApplicationLoader. Steps:
 *   tap:TEXT    touch the view whose text or content description is TEXT (else contains it)
 *   hold:TEXT   a long press on that view
 *   drag:TEXT,DX,DY   a long press on that view, then the finger moves DX,DY (in dp) and lifts
 *   at:X,Y      touch the point X,Y (in dp) of the top window
 *   scroll:up / scroll:down   drag the list under the finger (the middle of the top window)
 *   type:TEXT   type TEXT into the focused field
 *   erase       the keyboard's delete key, once
 *   back        press back
 *   home        leave the app, as the home button does (into picture-in-picture when it asks for
 *               that on leaving); open   come back to it
 *   pip:TITLE   press the picture-in-picture window's action of that title
 *   night / day the system's dark mode on or off, as a configuration change
 *   wait:SECS   let SECS seconds pass
 *   am:CLASS,KEY=VALUE,...   start the activity CLASS (under org.telegram.ui unless qualified) with
 *               the intent extras given (true/false, whole numbers (12L a long), else strings), as `adb shell am start` does
 * Run: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="tap:Feed; wait:1"
 */
package org.telegram.ui;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
        // a phone's build, not a test run's (ApplicationLoader.isAndroidTestEnvironment)
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "FINGERPRINT", "standin/phone");
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME));
        // a phone has picture-in-picture
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(controller.get()).setIsTaskRoot(true);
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
                case "tap": press(arg, false); break;
                case "hold": press(arg, true); break;
                case "drag": {
                    String[] a = arg.split(",");
                    float density = top().getResources().getDisplayMetrics().density;
                    press(a[0].trim(), true, Float.parseFloat(a[1].trim()) * density, Float.parseFloat(a[2].trim()) * density);
                    break;
                }
                case "at": {
                    String[] xy = arg.split(",");
                    View top = top();
                    float density = top.getResources().getDisplayMetrics().density;
                    float x = Float.parseFloat(xy[0].trim()) * density, y = Float.parseFloat(xy[1].trim()) * density;
                    // a floating window over the screen takes the touches on it
                    for (View floating : floating()) {
                        android.view.WindowManager.LayoutParams p = (android.view.WindowManager.LayoutParams) floating.getLayoutParams();
                        if (x >= p.x && x < p.x + floating.getWidth() && y >= p.y && y < p.y + floating.getHeight()) {
                            top = floating;
                            x -= p.x;
                            y -= p.y;
                        }
                    }
                    touch(top, x, y, false);
                    break;
                }
                case "scroll": {
                    View top = top();
                    float x = top.getWidth() / 2f, from = top.getHeight() * 0.7f, to = top.getHeight() * 0.3f;
                    if (arg.equals("up")) {
                        float swap = from;
                        from = to;
                        to = swap;
                    }
                    long t = SystemClock.uptimeMillis();
                    top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
                    for (int i = 1; i <= 10; i++) {
                        settle(FRAME);
                        top.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
                    }
                    top.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
                    break;
                }
                case "home": {
                    controller.userLeaving();
                    // an app that asks to enter picture-in-picture on leaving goes there, paused and still shown
                    android.app.PictureInPictureParams params = ShadowPipActivityClient.params;
                    if (params != null && params.isAutoEnterEnabled()) {
                        controller.get().enterPictureInPictureMode(params);
                        pipWindow(controller.get());
                        controller.get().onPictureInPictureModeChanged(true, controller.get().getResources().getConfiguration());
                        controller.pause();
                    } else {
                        controller.pause().stop();
                    }
                    break;
                }
                case "open":
                    if (controller.get().isInPictureInPictureMode()) {
                        org.robolectric.util.ReflectionHelpers.setField(shadowOf(controller.get()), "isInPictureInPictureMode", false);
                        controller.get().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        controller.get().onPictureInPictureModeChanged(false, controller.get().getResources().getConfiguration());
                        controller.resume().topActivityResumed(true);
                    } else {
                        controller.restart().resume().topActivityResumed(true);
                    }
                    break;
                case "pip": {
                    // the picture-in-picture window's action of that title, as the system shows it
                    android.app.PictureInPictureParams params = ShadowPipActivityClient.params;
                    for (android.app.RemoteAction action : params != null ? params.getActions() : new ArrayList<android.app.RemoteAction>()) {
                        if (action.getTitle().toString().equals(arg)) {
                            action.getActionIntent().send();
                        }
                    }
                    break;
                }
                case "night":
                case "day":
                    RuntimeEnvironment.setQualifiers(verb.equals("night") ? "+night" : "+notnight");
                    controller.configurationChange();
                    break;
                case "type": type(arg); break;
                case "erase": {
                    View field = top().findFocus();
                    if (field != null) {
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                    }
                    break;
                }
                case "back":
                    View root = top();
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait": settle((long) (Double.parseDouble(arg) * 1000)); break;
                case "am": started.add(start(arg)); break;
                default: System.out.println("unknown step: " + step);
            }
            settle(300);
            // the screen-capture consent, answered "Start now" (-Dstandin.screenRefused: refused)
            if (org.telegram.messenger.voip.StandInScreenCapture.answer(controller.get(), !Boolean.getBoolean("standin.screenRefused"))) {
                settle(300);
            }
            if (shadowOf(controller.get()).isTaskMovedToBack()) {
                // the app sent its task back: its picture-in-picture window closes, the app stays in the background
                org.robolectric.util.ReflectionHelpers.setField(shadowOf(controller.get()), "isInPictureInPictureMode", false);
                org.robolectric.util.ReflectionHelpers.setField(shadowOf(controller.get()), "isTaskMovedToBack", false);
                controller.get().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                controller.get().onPictureInPictureModeChanged(false, controller.get().getResources().getConfiguration());
                controller.stop();
                System.out.println("(the picture-in-picture window has closed)");
            } else if (controller.get().isInPictureInPictureMode()) {
                pipWindow(controller.get());
            }
            // an activity that finished leaves the screen, as its window goes
            for (int i = started.size() - 1; i >= 0; i--) {
                if (started.get(i).get().isFinishing()) {
                    started.remove(i).pause().stop().destroy();
                }
            }
            show(n++, step);
            if (controller.get().isFinishing()) {
                System.out.println("(the app has closed)");
                break;
            }
        }
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** The picture-in-picture window takes the aspect of the app's params, 240 dp on its longer side. */
    private static void pipWindow(android.app.Activity activity) throws InterruptedException {
        android.app.PictureInPictureParams params = ShadowPipActivityClient.params;
        float aspect = params != null && params.getAspectRatio() != null ? params.getAspectRatio().floatValue() : 1f;
        int side = Math.round(240 * activity.getResources().getDisplayMetrics().density);
        int w = aspect >= 1 ? side : Math.round(side * aspect), h = aspect >= 1 ? Math.round(side / aspect) : side;
        if (activity.getWindow().getAttributes().width != w || activity.getWindow().getAttributes().height != h) {
            activity.getWindow().setLayout(w, h);
            settle(300);
        }
    }

    private static ActivityController<?> start(String arg) throws Exception {
        String[] parts = arg.split(",");
        String name = parts[0].trim();
        android.content.Intent intent = new android.content.Intent();
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            String key = kv[0].trim(), value = kv.length > 1 ? kv[1].trim() : "";
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+L")) {
                intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> c = (Class<? extends android.app.Activity>) Class.forName(name.contains(".") ? name : "org.telegram.ui." + name);
        return Robolectric.buildActivity(c, intent).setup();
    }

    private static final int FRAME = 16;

    private static void settle(long ms) throws InterruptedException {
        long start = System.nanoTime();
        for (long t = FRAME; t < ms + FRAME; t += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME, TimeUnit.MILLISECONDS);
            long ahead = start + t * 1_000_000 - System.nanoTime();
            if (ahead > 0) {
                Thread.sleep(ahead / 1_000_000);
            }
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
        roots.removeAll(floating());
        return roots.get(roots.size() - 1);
    }

    /** The app's floating windows (a picture-in-picture's), drawn over the screen at their place. */
    private static List<View> floating() {
        List<View> list = new ArrayList<>();
        for (View v : roots()) {
            boolean floating;
            try {
                floating = org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("org.telegram.utils.pip.FloatingHost"), "isWindowRoot",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(View.class, v));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            if (floating) {
                list.add(v);
            }
        }
        return list;
    }

    private static String label(View v) {
        if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof org.telegram.ui.ActionBar.SimpleTextView && v.getContentDescription() == null) {
            return ((org.telegram.ui.ActionBar.SimpleTextView) v).getText().toString();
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

    private static void press(String text, boolean hold) throws InterruptedException {
        press(text, hold, 0, 0);
    }

    private static void press(String text, boolean hold, float dx, float dy) throws InterruptedException {
        List<View> views = new ArrayList<>();
        // a floating window (smaller than the screen) leaves the touches elsewhere to the window below it
        for (int w = roots().size() - 1; w > 0 && roots().get(w).getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                && ((android.view.WindowManager.LayoutParams) roots().get(w).getLayoutParams()).width > 0; w--) {
            collect(roots().get(w - 1), views);
        }
        collect(top(), views);
        for (View floating : floating()) {
            collect(floating, views);
        }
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
        touch(found.getRootView(), at[0] + found.getWidth() / 2f, at[1] + found.getHeight() / 2f, hold, dx, dy);
    }

    private static void touch(View root, float x, float y, boolean hold) throws InterruptedException {
        touch(root, x, y, hold, 0, 0);
    }

    private static void touch(View root, float x, float y, boolean hold, float dx, float dy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle(hold ? ViewConfiguration.getLongPressTimeout() + 100 : 50);
        for (int i = 1; (dx != 0 || dy != 0) && i <= 10; i++) {
            settle(FRAME);
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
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
        android.app.PictureInPictureParams params = ShadowPipActivityClient.params;
        if (params != null && LaunchActivity.instance != null && LaunchActivity.instance.isInPictureInPictureMode()) {
            for (android.app.RemoteAction action : params.getActions()) {
                System.out.println("  [picture-in-picture action] " + action.getTitle());
            }
        }
        View root = top();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // a widget's frame is a render node: a screen with one is composed through the hardware renderer, as
            // the phone's is (only there: the display lists it leaves make the glass capture draw itself without end)
            if (root.canHaveDisplayList() && hasWidget(root)) {
                org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("org.robolectric.shadows.HardwareRenderingScreenshot"), "takeScreenshot",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(View.class, root), org.robolectric.util.ReflectionHelpers.ClassParameter.from(Bitmap.class, bitmap));
            } else if (roots().size() > 1 && root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).width > 0) {
                // a window smaller than the screen (a floating one) is drawn over the windows below it, where it sits
                bitmap = Bitmap.createBitmap(roots().get(0).getWidth(), roots().get(0).getHeight(), Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                for (View window : roots()) {
                    android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
                    canvas.save();
                    canvas.translate(lp.width > 0 ? lp.x : 0, lp.height > 0 ? lp.y : 0);
                    window.draw(canvas);
                    blackTextures(window, canvas);
                    canvas.restore();
                }
            } else {
                root.draw(new android.graphics.Canvas(bitmap));
            }
            for (View floating : floating()) {
                android.view.WindowManager.LayoutParams p = (android.view.WindowManager.LayoutParams) floating.getLayoutParams();
                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                canvas.translate(p.x, p.y);
                // the screen's compositor cuts the window to its outline (a round one's circle)
                android.graphics.Outline outline = new android.graphics.Outline();
                android.graphics.Rect rect = new android.graphics.Rect();
                if (floating.getClipToOutline() && floating.getOutlineProvider() != null) {
                    floating.getOutlineProvider().getOutline(floating, outline);
                    if (outline.getRect(rect)) {
                        android.graphics.Path path = new android.graphics.Path();
                        path.addRoundRect(new android.graphics.RectF(rect), outline.getRadius(), outline.getRadius(), android.graphics.Path.Direction.CW);
                        canvas.clipPath(path);
                    }
                }
                floating.draw(canvas);
            }
            File dir = new File("target/phone");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", n)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** A texture view's picture is composed by the phone's hardware: black unless the GL stand-in posted one. */
    private static void blackTextures(View view, android.graphics.Canvas canvas) {
        if (view instanceof android.view.TextureView && view.isShown()
                && org.telegram.messenger.voip.render.ShadowGles.posted(((android.view.TextureView) view).getSurfaceTexture()) == null) {
            int[] at = new int[2];
            int[] origin = new int[2];
            view.getLocationInWindow(at);
            view.getRootView().getLocationInWindow(origin);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(0xFF000000);
            canvas.drawRect(at[0] - origin[0], at[1] - origin[1], at[0] - origin[0] + view.getWidth(), at[1] - origin[1] + view.getHeight(), paint);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            blackTextures(((ViewGroup) view).getChildAt(i), canvas);
        }
    }

    private static boolean hasWidget(View view) {
        if (view.isShown() && (view instanceof org.telegram.ui.Components.BotProfileWidgetPage || view instanceof org.telegram.ui.Cells.ChatMessageCell
                && ((org.telegram.ui.Cells.ChatMessageCell) view).getMessageObject().messageOwner.media instanceof org.telegram.tgnet.TLRPC.TL_messageMediaWidget)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasWidget(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }
}
