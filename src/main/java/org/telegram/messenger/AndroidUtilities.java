/*
 * Collects static helpers over shared process state. checkDisplaySize writes the display figures
 * (density, size, bar heights, refresh rate), and dp and dpf2 read them. runOnUIThread and
 * cancelRunOnUIThread go through the application handler and do nothing while it is null.
 * getTypeface keeps a typeface cache. The rest are stateless helpers for views, windows,
 * picture-in-picture, storage roots and the clipboard, plus text helpers that turn **-marked parts
 * into bold or clickable spans, highlight search words or swap in icons. Several read
 * ApplicationLoader.applicationContext with no null check, so it must be set before they run.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Display metrics, the UI thread and the small view and text helpers the app shares.
 */
public class AndroidUtilities {

    /**
     * The density scale stays 1 until checkDisplaySize runs, so until then dp returns its input
     * rounded up.
     */
    public static float density = 1;
    /**
     * Width and height in pixels. The Point is updated in place, so anyone holding it sees later
     * changes.
     */
    public static Point displaySize = new Point();
    /**
     * Stays 0 if the system resource is not found.
     */
    public static int statusBarHeight = 0;
    public static int navigationBarHeight = 0;
    public static float screenRefreshRate = 60;
    /**
     * A single shared instance: whatever one user stores, the next user overwrites.
     */
    public static final RectF rectTmp = new RectF();

    /**
     * Guarded by itself in getTypeface. It also holds fallbacks, so a missing asset is tried only
     * once.
     */
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Null until isTablet first runs; the answer is then kept for the process, even if the
     * configuration changes.
     */
    private static Boolean isTablet;

    static {
        // Reads the metrics only when the context already exists; otherwise the fields keep their
        // defaults until checkDisplaySize is called.
        if (ApplicationLoader.applicationContext != null) {
            checkDisplaySize(ApplicationLoader.applicationContext, null);
        }
    }

    /**
     * newConfiguration is not read; every figure comes from the context's resources. An exception
     * is logged and leaves the figures set so far in place.
     */
    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            density = displayMetrics.density;
            displaySize.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
            // The bar heights come from platform dimension resources looked up by name. An id of 0
            // means the resource is absent, and the old value stays.
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(id);
            }
            id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                navigationBarHeight = context.getResources().getDimensionPixelSize(id);
            }
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null && manager.getDefaultDisplay() != null) {
                screenRefreshRate = manager.getDefaultDisplay().getRefreshRate();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Converts dp to pixels, rounding up: at density 2.625, dp(10) gives ceil(26.25) = 27.
     * Negative values round toward zero, so dp(-10) gives -26.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    /**
     * The same scaling without rounding: at density 2.625, dpf2(10) gives 26.25.
     */
    public static float dpf2(float value) {
        if (value == 0) {
            return 0;
        }
        return density * value;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * A delay of 0 posts to the end of the queue; a positive delay schedules the runnable after
     * that many milliseconds. With no handler yet, the runnable is dropped, not kept for later.
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
        if (ApplicationLoader.applicationHandler == null) {
            return;
        }
        if (delay == 0) {
            ApplicationLoader.applicationHandler.post(runnable);
        } else {
            ApplicationLoader.applicationHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Removes every pending post of this same runnable instance; a new lambda with the same body
     * does not match.
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        if (ApplicationLoader.applicationHandler == null) {
            return;
        }
        ApplicationLoader.applicationHandler.removeCallbacks(runnable);
    }

    /**
     * f = 0 gives a and f = 1 gives b. Values of f outside 0..1 extrapolate, e.g. lerp(10, 20,
     * 1.5) = 25.
     */
    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    /** The first of two ints packed in one long (the high half). */
    public static int unpackA(long packed) {
        // The arithmetic shift keeps the sign, so a negative high int comes back negative.
        return (int) (packed >> 32);
    }

    /** The second of two ints packed in one long (the low half). */
    public static int unpackB(long packed) {
        // The cast keeps the low 32 bits, including the sign bit of the second int.
        return (int) packed;
    }

    /**
     * The result truncates toward zero: lerp(0, 10, 0.25f) gives 2, not 3.
     */
    public static int lerp(int a, int b, float f) {
        return (int) (a + f * (b - a));
    }

    public static double lerp(double a, double b, float f) {
        return a + f * (b - a);
    }

    /**
     * Goes through getTypeface, so repeated calls return the same cached Typeface.
     */
    public static Typeface bold() {
        return getTypeface("fonts/rmedium.ttf");
    }

    /**
     * The whole lookup runs under the cache's lock, so concurrent first calls create at most one
     * Typeface per path. An uncached path needs the application context.
     */
    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                } catch (Exception e) {
                    // the font is not shipped: fall back to the system face of the same weight
                    typeface = assetPath.contains("medium") || assetPath.contains("bold")
                            ? Typeface.create("sans-serif-medium", Typeface.NORMAL)
                            : assetPath.contains("mono") ? Typeface.MONOSPACE : Typeface.DEFAULT;
                }
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * smallestScreenWidthDp does not change with rotation, so the 600 dp test gives one answer in
     * both orientations. With no context yet, the answer is false and is still cached.
     */
    public static boolean isTablet() {
        if (isTablet == null) {
            isTablet = ApplicationLoader.applicationContext != null
                    && ApplicationLoader.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
        return isTablet;
    }

    public static int getPhotoSize() {
        return 1280;
    }

    /**
     * Requests focus first so the view can take input, then returns whether showSoftInput accepted
     * the request.
     */
    public static boolean showKeyboard(View view) {
        if (view == null) {
            return false;
        }
        view.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return inputManager != null && inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only while an input method is active, using the view's window token.
        if (inputManager != null && inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Multiplies the saturation of what the matrix produces by saturation (1 keeps it). */
    public static void adjustSaturationColorMatrix(android.graphics.ColorMatrix colorMatrix, float saturation) {
        android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
        m.setSaturation(saturation);
        // postConcat applies the new matrix after the existing one, so saturation acts on the
        // colours the earlier steps produce.
        colorMatrix.postConcat(m);
    }

    /** Multiplies the red, green and blue the matrix produces by brightness. */
    public static void multiplyBrightnessColorMatrix(android.graphics.ColorMatrix colorMatrix, float brightness) {
        android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
        // An alpha scale of 1 leaves transparency unchanged.
        m.setScale(brightness, brightness, brightness, 1f);
        colorMatrix.postConcat(m);
    }

    /** Sets the view's margins, when its layout params have margins. */
    public static void setViewLayoutMargins(View view, int left, int top, int right, int bottom) {
        // Views whose params lack margins are left alone, with no error.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            // Setting the params back requests a new layout, so the margins take effect.
            view.setLayoutParams(params);
        }
    }

    public static void shakeViewSpring(View view) {
        shakeViewSpring(view, 10);
    }

    /** Shakes the view sideways by about shiftDp; a damped spring brings it back to rest. */
    public static void shakeViewSpring(View view, float shiftDp) {
        if (view == null) return;
        // The animation starts at 0 with a leftward velocity of 60 times the shift, in pixels per
        // second: dp(10) at density 2 is 20, giving -1200. Stiffness 600 and damping 0.3 make it
        // swing back and forth before it settles at 0.
        new androidx.dynamicanimation.animation.SpringAnimation(view, androidx.dynamicanimation.animation.DynamicAnimation.TRANSLATION_X, 0)
            .setSpring(new androidx.dynamicanimation.animation.SpringForce(0).setStiffness(600f).setDampingRatio(0.3f))
            .setStartVelocity(-dp(shiftDp) * 60f)
            .start();
    }

    /** The root view of every window of the process (activities, dialogs, popups). */
    @SuppressWarnings("unchecked")
    public static java.util.List<View> allGlobalViews() {
        // Reads the hidden mViews field of WindowManagerGlobal by reflection. The list is copied,
        // so later window changes do not alter the result. Any failure is logged and gives null,
        // not an empty list.
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((java.util.List<View>) views.get(instance));
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    public static void removeFromParent(View child) {
        // Does nothing for a null view or for one without a ViewGroup parent.
        if (child != null && child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; any other non-wrapper context
        // ends the search with null.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isInPictureInPictureMode(Activity activity) {
        return activity != null && activity.isInPictureInPictureMode();
    }

    public static void setPictureInPictureParams(Activity activity, PictureInPictureParams params) {
        if (activity == null || params == null) {
            return;
        }
        // Failures from the platform are logged instead of thrown.
        try {
            activity.setPictureInPictureParams(params);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public static void resetPictureInPictureParams(Activity activity) {
        if (activity == null) {
            return;
        }
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        // Both builder options need API 31. Auto-enter is switched off and seamless resizing on;
        // below API 31 the params are built with defaults.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setAutoEnterEnabled(false);
            builder.setSeamlessResizeEnabled(true);
        }
        setPictureInPictureParams(activity, builder.build());
    }

    /**
     * Roots of every mounted storage volume (the part of each app-specific directory above Android/).
     */
    public static ArrayList<File> getRootDirs() {
        ArrayList<File> result = new ArrayList<>();
        // An app directory looks like /storage/emulated/0/Android/data/pkg/files, so cutting at
        // /Android gives /storage/emulated/0. Null entries are skipped. A path where /Android is
        // absent or at index 0 keeps the whole directory.
        File[] dirs = ApplicationLoader.applicationContext.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android");
                File root = index > 0 ? new File(path.substring(0, index)) : dir;
                // contains uses File.equals, so a root reached twice is added once.
                if (!result.contains(root)) {
                    result.add(root);
                }
            }
        }
        // Falls back to the primary external storage directory, so the result has at least one
        // entry.
        if (result.isEmpty()) {
            result.add(Environment.getExternalStorageDirectory());
        }
        return result;
    }

    /**
     * Turns every **text** part into bold, dropping the markers.
     */
    public static SpannableStringBuilder replaceTags(String str) {
        // A null string yields an empty builder.
        SpannableStringBuilder builder = new SpannableStringBuilder(str == null ? "" : str);
        int start;
        // Each pass re-reads the text and handles the first remaining pair; a final unpaired **
        // stays as literal text. In "a **b** c", start is 2 and end is 5. Removing the closing
        // marker first keeps start valid, and the span then covers 2..3, the "b".
        while ((start = builder.toString().indexOf("**")) >= 0) {
            int end = builder.toString().indexOf("**", start + 2);
            if (end < 0) {
                break;
            }
            builder.replace(end, end + 2, "");
            builder.replace(start, start + 2, "");
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Turns the first **text** part into a link coloured by the theme key that runs onClick,
     * dropping the markers.
     */
    /** As below, with the theme's link colour. */
    public static SpannableStringBuilder replaceSingleTag(String str, Runnable onClick) {
        // Uses the colour key windowBackgroundWhiteLinkText with type 0; onClick may be null.
        return replaceSingleTag(str, org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteLinkText, 0, onClick);
    }

    /** As below, the link's colour read from the given resources provider. */
    public static SpannableStringBuilder replaceSingleTag(String str, int colorKey, int type, Runnable onClick, org.telegram.ui.ActionBar.Theme.ResourcesProvider resourcesProvider) {
        // Builds the link as the four-argument form does, then adds a ForegroundColorSpan with the
        // provider's colour over each clickable range. With no ** pair there is no clickable span,
        // and the text comes back unchanged.
        SpannableStringBuilder builder = replaceSingleTag(str, colorKey, type, onClick);
        for (android.text.style.ClickableSpan span : builder.getSpans(0, builder.length(), android.text.style.ClickableSpan.class)) {
            builder.setSpan(new android.text.style.ForegroundColorSpan(org.telegram.ui.ActionBar.Theme.getColor(colorKey, resourcesProvider)), builder.getSpanStart(span), builder.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static SpannableStringBuilder replaceSingleTag(String str, int colorKey, int type, Runnable onClick) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str == null ? "" : str);
        // Only the first pair is used; later ** markers stay in the text. Without a pair,
        // including for null input, the builder holds the plain text.
        int start = builder.toString().indexOf("**");
        int end = start < 0 ? -1 : builder.toString().indexOf("**", start + 2);
        if (end < 0) {
            return builder;
        }
        // The closing marker goes first so that start still points at the opening one; the span
        // then runs from start to end - 2, the text between them.
        builder.replace(end, end + 2, "");
        builder.replace(start, start + 2, "");
        builder.setSpan(new android.text.style.ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (onClick != null) {
                    onClick.run();
                }
            }

            @Override
            public void updateDrawState(android.text.TextPaint ds) {
                // The colour is read from the theme at each draw, so it follows theme changes; the
                // underline is turned off.
                ds.setColor(org.telegram.ui.ActionBar.Theme.getColor(colorKey));
                ds.setUnderlineText(false);
            }
        }, start, end - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /** A copy of {@code in} with the first {@code what} replaced by {@code with}, spans kept. */
    public static SpannableStringBuilder replaceCharSequence(String what, CharSequence in, CharSequence with) {
        SpannableStringBuilder builder = new SpannableStringBuilder(in);
        // Only the first match is replaced; with no match, the copy is returned unchanged.
        int index = in.toString().indexOf(what);
        if (index >= 0) {
            builder.replace(index, index + what.length(), with);
        }
        return builder;
    }

    /** m:ss, or h:mm:ss from an hour. */
    public static String formatDuration(int seconds, boolean isLong) {
        // 3725 seconds gives h 1, m 2, s 5, shown as "1:02:05". 65 gives "1:05", or "01:05" when
        // isLong; isLong matters only under an hour.
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, isLong ? "%02d:%02d" : "%d:%02d", m, s);
    }

    /** "m:ss", or "h:mm:ss" from an hour up. */
    public static String formatShortDuration(int seconds) {
        return formatDuration(seconds, false);
    }

    /** Colours each case-insensitive occurrence of the words; null when none occurs. */
    public static CharSequence highlightText(CharSequence text, ArrayList<String> words, org.telegram.ui.ActionBar.Theme.ResourcesProvider resourcesProvider) {
        if (text == null || words == null) {
            return null;
        }
        // Matching runs on a lower-cased copy while spans go on the original, so each index found
        // in lower is applied to sb.
        String lower = text.toString().toLowerCase();
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        boolean found = false;
        for (String word : words) {
            // Null or empty words are skipped; an empty word would never advance the search below.
            if (word == null || word.isEmpty()) continue;
            String w = word.toLowerCase();
            // After a match the search resumes past its end, so overlaps are not coloured: "aa" in
            // "aaa" marks only the first two letters.
            for (int at = lower.indexOf(w); at >= 0; at = lower.indexOf(w, at + w.length())) {
                sb.setSpan(new org.telegram.ui.Components.ForegroundColorSpanThemable(org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteBlueText4, resourcesProvider), at, at + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                found = true;
            }
        }
        return found ? sb : null;
    }

    public static boolean isAccessibilityTouchExplorationEnabled() {
        android.view.accessibility.AccessibilityManager am = (android.view.accessibility.AccessibilityManager) ApplicationLoader.applicationContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /** The host (with port, if any) of a URL; null when it has none. */
    public static String getHostAuthority(String url) {
        if (url == null) {
            return null;
        }
        try {
            return android.net.Uri.parse(url).getAuthority();
        } catch (Exception e) {
            return null;
        }
    }

    /** Lets the window draw under the system bars. */
    public static void enableEdgeToEdge(android.view.Window window) {
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    public static void setNavigationBarColor(android.app.Dialog dialog, int color, boolean animated) {
        // Does nothing when the dialog has no window.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setNavigationBarColor(color);
        }
    }

    public static void setLightNavigationBar(android.app.Dialog dialog, boolean light) {
        if (dialog.getWindow() != null) {
            androidx.core.view.WindowCompat.getInsetsController(dialog.getWindow(), dialog.getWindow().getDecorView()).setAppearanceLightNavigationBars(light);
        }
    }

    public static float computePerceivedBrightness(int color) {
        // Weights green most and blue least and scales the sum to 0..1: white gives 1, black 0,
        // pure green about 0.715. Alpha is ignored.
        return (Color.red(color) * 0.2126f + Color.green(color) * 0.7152f + Color.blue(color) * 0.0722f) / 255f;
    }

    /**
     * Steps by 1024: 1023 gives "1023 B" and 1536 gives "1.5 KB". From 1024^3 on, the size shows
     * in GB with two decimals.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return String.format(Locale.US, "%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0f);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / 1024.0f / 1024.0f);
        }
        return String.format(Locale.US, "%.2f GB", size / 1024.0f / 1024.0f / 1024.0f);
    }

    /** From Android 13 the system itself confirms a copy, so the app shows its own notice only before. */
    public static boolean shouldShowClipboardToast() {
        return android.os.Build.VERSION.SDK_INT < 33;
    }

    public static boolean addToClipboard(CharSequence str) {
        // Any failure, such as a missing clipboard service, is logged and gives false.
        try {
            ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("label", str));
            return true;
        } catch (Exception e) {
            FileLog.e(e);
        }
        return false;
    }

    public static void setLightNavigationBar(android.app.Activity activity, boolean light) {
        if (activity != null && activity.getWindow() != null) {
            androidx.core.view.WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).setAppearanceLightNavigationBars(light);
        }
    }

    public static void setLightStatusBar(android.view.Window window, boolean light) {
        if (window != null) {
            androidx.core.view.WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
        }
    }

    public static android.graphics.Point getRealScreenSize() {
        android.util.DisplayMetrics metrics = ApplicationLoader.applicationContext.getResources().getDisplayMetrics();
        // Returns a new Point on each call, built from the current display metrics of the
        // application resources.
        return new android.graphics.Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static java.io.File getCacheDir() {
        return ApplicationLoader.applicationContext.getCacheDir();
    }

    /** Writes the bitmap into the cache's shared folder and gives its content Uri, or null. */
    public static android.net.Uri getBitmapShareUri(android.graphics.Bitmap bitmap, String fileName, android.graphics.Bitmap.CompressFormat format) {
        java.io.File dir = new java.io.File(getCacheDir(), "sharing");
        // The result of mkdirs is not checked; if the folder cannot be made, opening the stream
        // fails and null comes back.
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, fileName);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // The quality argument 87 matters only for lossy formats; a failed compress gives
            // null.
            if (!bitmap.compress(format, 87, out)) return null;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
        try {
            // The authority is the package name plus ".provider". It has to match a declared
            // FileProvider that covers this folder, or getUriForFile throws and null is returned.
            return androidx.core.content.FileProvider.getUriForFile(ApplicationLoader.applicationContext, ApplicationLoader.applicationContext.getPackageName() + ".provider", file);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /** "First Last" with the part that starts with the query (a word's start) in the blue link colour. */
    public static CharSequence generateSearchName(String name, String name2, String q) {
        // Both parts are trimmed and joined with one space; a blank part is left out.
        String full = name == null ? "" : name.trim();
        if (name2 != null && !name2.trim().isEmpty()) {
            full = full.isEmpty() ? name2.trim() : full + " " + name2.trim();
        }
        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder(full);
        if (q == null || q.isEmpty()) {
            return builder;
        }
        String lower = full.toLowerCase(java.util.Locale.ROOT);
        String query = q.toLowerCase(java.util.Locale.ROOT);
        int index = -1;
        // Takes the first occurrence at the start or right after a space. For "Dean Ann" and query
        // "an", the match at 2 follows 'e' and is passed over, and 5 is chosen.
        for (int from = 0; (from = lower.indexOf(query, from)) >= 0; from++) {
            if (from == 0 || lower.charAt(from - 1) == ' ') {
                index = from;
                break;
            }
        }
        if (index >= 0) {
            builder.setSpan(new android.text.style.ForegroundColorSpan(org.telegram.ui.ActionBar.Theme.getColor(org.telegram.ui.ActionBar.Theme.key_windowBackgroundWhiteBlueText)), index, index + query.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** The text on one line: each line break becomes a space. */
    public static String replaceNewLines(String original) {
        // Only \n is replaced; a \r stays.
        return original == null ? null : original.replace('\n', ' ');
    }

    /** The light tick a text cursor gives when it moves. */
    public static void vibrateCursor(View view) {
        if (view != null) {
            // FLAG_IGNORE_GLOBAL_SETTING asks for the tick even when the user's touch feedback
            // setting is off.
            view.performHapticFeedback(android.view.HapticFeedbackConstants.TEXT_HANDLE_MOVE, android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /** The text with each ">" as a small arrow icon (shifted by translateX/Y px); link tints it as a link. */
    public static CharSequence replaceArrows(CharSequence text, boolean link, float translateX, float translateY) {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
        // Each > gets its own span over that one character, so the character stays in the text
        // while the icon is drawn in its place.
        for (int index = android.text.TextUtils.indexOf(sb, '>'); index >= 0; index = android.text.TextUtils.indexOf(sb, '>', index + 1)) {
            org.telegram.ui.Components.ColoredImageSpan span = new org.telegram.ui.Components.ColoredImageSpan(R.drawable.arrows_select);
            span.translate(translateX, translateY);
            sb.setSpan(span, index, index + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** The system bars' and the display cutout's insets, with the keyboard's when {@code withIme}. */
    public static androidx.core.graphics.Insets getDefaultWindowInsets(androidx.core.view.WindowInsetsCompat insets, boolean withIme) {
        // getInsets over several types gives, per side, the largest of their insets; the keyboard
        // counts only when withIme is set.
        int types = androidx.core.view.WindowInsetsCompat.Type.systemBars() | androidx.core.view.WindowInsetsCompat.Type.displayCutout();
        return insets.getInsets(withIme ? types | androidx.core.view.WindowInsetsCompat.Type.ime() : types);
    }
}
