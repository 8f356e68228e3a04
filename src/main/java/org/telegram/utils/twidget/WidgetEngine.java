/*
 * Defines the operations that drive a widget session, each keyed by the long handle create
 * returns, and picks an implementation in current(): the remote engine while isolated is true,
 * otherwise LOCAL. LOCAL runs in this process and forwards each call to WidgetSandboxNative. The
 * static conformance, attackScan and limits settings are shared volatile state that LOCAL pushes
 * into the native layer on every create, so they must be set before a session is created to affect
 * it.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/** Local and isolated widget-engine boundary. */
abstract class WidgetEngine {
    /**
     * Volatile so a change on one thread is seen by the next current() call on another; starts as
     * true, selecting the remote engine.
     */
    static volatile boolean isolated = true;
    static volatile boolean conformance;
    static volatile boolean attackScan;
    /**
     * Limits as JSON bytes, passed to native unchanged; null until limits() is called.
     */
    static volatile byte[] limits;

    static WidgetEngine current() {
        // Evaluated on every call rather than cached.
        return isolated ? WidgetRemoteEngine.INSTANCE : LOCAL;
    }

    static void conformance(boolean enabled) {
        conformance = enabled;
    }

    static void attackScan(boolean enabled) {
        attackScan = enabled;
    }

    static void limits(byte[] json) {
        limits = json;
    }

    /**
     * Strings cross the native boundary as UTF-8 byte arrays; a null value throws
     * NullPointerException here.
     */
    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Starts a session and returns the handle that every other method takes until destroy.
     */
    abstract long create(
            Context context,
            String html,
            String theme,
            float width,
            float density,
            int cpuMultiplier,
            String locale,
            String storage,
            String sdk,
            String stoppedLabel,
            boolean visible,
            WidgetSandboxBackend backend
    ) throws Exception;

    abstract void destroy(long session);

    abstract void visible(long session, boolean visible);

    abstract void theme(long session, byte[] theme);

    abstract void width(long session, float width);

    abstract void data(long session, byte[] data);

    abstract void safeArea(long session, byte[] area);

    abstract void answerRequest(long session, long request, int failure, byte[] result);

    abstract void repaint(long session);

    abstract void tick(
            long session,
            float timeMs,
            boolean frame,
            boolean animate,
            boolean paint
    );

    abstract void touch(
            long session,
            int action,
            float x,
            float y,
            int pointer,
            boolean primary,
            boolean mouse,
            int modifiers,
            int button
    );

    abstract void hover(long session, int action, float x, float y, int modifiers);

    /** Called when a session stops responding; does nothing by default. */
    void hung(long session) {}

    /**
     * In-process engine: every method except create passes its arguments unchanged to the matching
     * WidgetSandboxNative call.
     */
    static final WidgetEngine LOCAL = new WidgetEngine() {
        @Override
        long create(
                Context context,
                String html,
                String theme,
                float width,
                float density,
                int cpuMultiplier,
                String locale,
                String storage,
                String sdk,
                String stoppedLabel,
                boolean visible,
                WidgetSandboxBackend backend
        ) throws Exception {
            // Fails with a readable error before any native call when the library is not
            // available.
            if (!WidgetSandboxNative.available()) {
                throw new IllegalStateException("libtwidget is missing");
            }
            // Pushed on every create, so each new session picks up the latest static settings.
            WidgetSandboxNative.conformance(conformance);
            WidgetSandboxNative.attackScan(attackScan);
            WidgetSandboxNative.limits(limits);
            // Resources are prepared on disk first; their directory path goes to native as UTF-8.
            String directory = WidgetSandboxResources.prepare(context).getAbsolutePath();
            return WidgetSandboxNative.create(
                    utf8(directory),
                    utf8(html),
                    utf8(theme),
                    width,
                    density,
                    cpuMultiplier,
                    utf8(locale),
                    utf8(storage),
                    utf8(sdk),
                    utf8(stoppedLabel),
                    visible,
                    backend
            );
        }

        @Override
        void destroy(long session) {
            WidgetSandboxNative.destroy(session);
        }

        @Override
        void visible(long session, boolean visible) {
            WidgetSandboxNative.visible(session, visible);
        }

        @Override
        void theme(long session, byte[] theme) {
            WidgetSandboxNative.theme(session, theme);
        }

        @Override
        void width(long session, float width) {
            WidgetSandboxNative.width(session, width);
        }

        @Override
        void data(long session, byte[] data) {
            WidgetSandboxNative.data(session, data);
        }

        @Override
        void safeArea(long session, byte[] area) {
            WidgetSandboxNative.safeArea(session, area);
        }

        @Override
        void answerRequest(long session, long request, int failure, byte[] result) {
            WidgetSandboxNative.answerRequest(session, request, failure, result);
        }

        @Override
        void repaint(long session) {
            WidgetSandboxNative.repaint(session);
        }

        @Override
        void tick(
                long session,
                float timeMs,
                boolean frame,
                boolean animate,
                boolean paint
        ) {
            WidgetSandboxNative.tick(
                    session,
                    timeMs,
                    frame,
                    animate,
                    paint
            );
        }

        @Override
        void touch(
                long session,
                int action,
                float x,
                float y,
                int pointer,
                boolean primary,
                boolean mouse,
                int modifiers,
                int button
        ) {
            WidgetSandboxNative.touch(
                    session,
                    action,
                    x,
                    y,
                    pointer,
                    primary,
                    mouse,
                    modifiers,
                    button
            );
        }

        @Override
        void hover(long session, int action, float x, float y, int modifiers) {
            WidgetSandboxNative.hover(session, action, x, y, modifiers);
        }
    };
}
