/*
 * Loads the native "twidget" library once, when the class is first used, and declares the native
 * entry points that drive a widget sandbox. available() reports whether that load succeeded, and
 * callers must check it before calling any native method. create builds a sandbox instance and
 * returns a long handle, which most of the other per-widget calls take as their first argument
 * until destroy is called with it.
 */
package org.telegram.utils.twidget;

final class WidgetSandboxNative {
    /**
     * Computed once during class initialization, so a failed load is not retried later in the
     * process.
     */
    private static final boolean LOADED = load();

    private static boolean load() {
        // Catching Throwable turns UnsatisfiedLinkError or SecurityException into false, so a
        // failed load does not make class initialization fail.
        try {
            System.loadLibrary("twidget");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean available() {
        return LOADED;
    }

    private WidgetSandboxNative() {}

    static native void prepare(byte[] resources);
    static native void registerResources(byte[] names, byte[] types, byte[] paths, byte[] classes);
    static native long create(byte[] html, byte[] css, byte[] script, float density, float width,
                              int roundedNames, byte[] theme, byte[] capabilities, byte[] accounts,
                              byte[] cachedResources, boolean freshWidget, Object session);
    static native void answerRequest(long handle, long scopedHandle, int status, byte[] body);
    static native void destroy(long handle);
    static native void width(long handle, float width);
    static native void touch(long handle, int action, float x, float y, int pointerId, boolean primary, boolean focusSelection, int modifiers, int chooserHandle);
    static native void tick(long handle, float seconds, boolean appActive, boolean screenVisible, boolean capturingKeys);
    static native void visible(long handle, boolean visible);
    static native void hover(long handle, int action, float x, float y, int pointerId);
    static native void repaint(long handle);
    static native void theme(long handle, byte[] json);
    static native void safeArea(long handle, byte[] json);
    static native void data(long handle, byte[] messages);
    static native int reserveThreads(int count);
    static native void limits(byte[] limits);
    static native void conformance(boolean enabled);
    static native void attackScan(boolean enabled);
}
