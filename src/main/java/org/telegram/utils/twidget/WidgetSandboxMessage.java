/*
 * Owns the sandbox session of one widget message, along with every input a session needs: HTML,
 * theme, data, context, locale, storage, safe area, width and process key. Keeping these means a
 * fresh session can be rebuilt at any time. activate creates the session and starts it on the IO
 * executor, and unload closes it while keeping its last frame as a snapshot. frame and onFrame
 * keep that snapshot on screen until the replacement session has loaded. Session callbacks are
 * forwarded to the bound player and the Events listener, and engine deaths trigger a limited
 * number of restarts. The safe-area setters are synchronized and hand their result to the session
 * on the UI thread.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.WidgetSandboxPlayer;

// Holds one widget message's sandbox session and forwards its events to the player and listener.
public final class WidgetSandboxMessage implements WidgetSandboxSession.Listener {
    /**
     * Only the first three callbacks have to be implemented; the rest default to doing nothing,
     * except onEngineDied.
     */
    public interface Events {
        void onAction(WidgetSandboxMessage source, org.json.JSONObject event);
        void onDiagnostics(WidgetSandboxMessage source, org.json.JSONObject diagnostics);
        void onFailure(WidgetSandboxMessage source, String description);
        default void onStorageCommit(WidgetSandboxMessage source, String storage,
                                     org.json.JSONObject snapshot) {
        }
        default void onRequest(WidgetSandboxMessage source, long requestKey,
                               String method, boolean payment) {
        }
        default void onWallet(WidgetSandboxMessage source, long requestKey,
                              org.json.JSONObject request) {
        }
        default void onCopyText(WidgetSandboxMessage source, String text) {
        }
        default void onWatchPublicData(WidgetSandboxMessage source) {
        }
        default void onResized(WidgetSandboxMessage source) {
        }
        default void onEngineDied(WidgetSandboxMessage source, boolean retry) {
            // By the time this runs the message is already unloaded. An override that does not
            // call activate leaves it stopped.
            if (retry) source.activate();
        }
        default void onLoadedFrame(WidgetSandboxMessage source) {
        }
    }

    public final int index;
    public final String file;
    public final String title;
    private final Context context;
    private final String html;
    private final int cpuMultiplier;
    private boolean dark;
    private int widthPx;
    private String theme;
    /**
     * Data and context are spliced into the SDK JSON as raw text, so they must be valid JSON. The
     * defaults of {} keep that text well formed.
     */
    private String data = "{}";
    private String locale;
    private String storage;
    private String contextJson = "{}";
    /**
     * Written under the object lock but read by posted UI-thread tasks and by newSession, hence
     * volatile.
     */
    private volatile String safeArea;
    private WidgetSandboxSession session;
    /**
     * The last frame kept from a closed session, shown until a new session produces a loaded frame
     * at a matching width.
     */
    private WidgetSandboxSession.Frame snapshot;
    private WidgetSandboxPlayer player;
    private Events events;
    private boolean active;
    private boolean visible;
    private boolean paused;
    private boolean watchesPublicData;

    public boolean hasSession() { return session != null; }

    public static final int PLACEHOLDER_DP = 160;
    private int heightPx;
    private int frameWidthPx;
    private boolean anchorBottom;
    private boolean safeAreaExact;
    private boolean safeAreaOver;
    private int sessions;
    /**
     * Holds the value of sessions for which onLoadedFrame last fired, so each session reports its
     * loaded frame once. Both start at 0 and activate increments sessions before any frame, so the
     * first session can still report.
     */
    private int loadedFrameSession;
    /**
     * Restart count inside the current 60-second window that starts at engineDeathsSince.
     */
    private int engineDeaths;
    private long engineDeathsSince;
    private long processKey;

    public WidgetSandboxMessage(Context context, int index, String file, String title,
                                String html, boolean dark, int cpuMultiplier) {
        this.context = context.getApplicationContext();
        this.index = index;
        this.file = file;
        this.title = title;
        this.html = html;
        this.dark = dark;
        this.cpuMultiplier = cpuMultiplier;
    }

    private WidgetSandboxSession newSession() {
        // The short constructor is used only when no theme, locale or storage is set. Otherwise
        // the full one is used, with the theme falling back to the scheme for the dark flag.
        WidgetSandboxSession created = theme == null && locale == null && storage == null
                ? new WidgetSandboxSession(context, html, dark, cpuMultiplier)
                : new WidgetSandboxSession(context, html,
                theme != null ? theme : WidgetSandboxTheme.scheme(dark),
                cpuMultiplier, locale, storage);
        // SDK input, safe area and process key are set before activate calls start.
        created.setSdk("{\"data\":" + data + ",\"context\":" + contextJson + "}");
        created.setSafeArea(safeArea);
        created.setProcessKey(processKey);
        return created;
    }

    /**
     * Only sessions created later pick up the key; a live session is not updated.
     */
    public void setProcessKey(long key) {
        processKey = key;
    }

    public void setContext(String json) {
        if (json != null) contextJson = json;
    }

    /**
     * Null or unchanged data is ignored. Changed data is also pushed into a live session.
     */
    public void setData(String json) {
        if (json == null || json.equals(data)) return;
        data = json;
        if (session != null) session.setData(data);
    }

    // An inexact update is skipped while an exact one is held and whether anything sits
    // over the bottom edge has not changed.
    public synchronized void setSafeArea(float contentBottom, float cornerPx, boolean measured) {
        // For example, an unmeasured update while an exact value is held and content still covers
        // the bottom is dropped. A measured update is always applied.
        boolean over = contentBottom > 0;
        if (measured || !safeAreaExact || over != safeAreaOver) {
            safeAreaExact = measured;
            safeAreaOver = over;
            final String area = safeAreaJson(contentBottom, cornerPx);
            if (!area.equals(safeArea)) {
                safeArea = area;
                AndroidUtilities.runOnUIThread(() -> {
                    // The task reads the field when it runs, so a burst of updates sends the
                    // latest value.
                    if (session != null) session.setSafeArea(safeArea);
                });
            }
        }
    }

    // Device and content insets plus viewport height; always treated as exact.
    public synchronized void setPageGeometry(float deviceTop, float deviceBottom,
                                             float deviceLeft, float deviceRight,
                                             float contentTop, float contentBottom,
                                             float viewportHeightPx) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, so 3.5 is
        // always written 3.50. Device insets are written in top, right, bottom, left order.
        String area = String.format(java.util.Locale.US,
                "{\"device\":{\"top\":%.2f,\"right\":%.2f,\"bottom\":%.2f,\"left\":%.2f},"
                        + "\"content\":{\"top\":%.2f,\"right\":0,\"bottom\":%.2f,"
                        + "\"left\":0,\"cornerLeft\":0,\"cornerRight\":0},"
                        + "\"viewportHeight\":%.2f}",
                deviceTop, deviceRight, deviceBottom, deviceLeft,
                contentTop, contentBottom, viewportHeightPx);
        if (area.equals(safeArea)) return;
        safeArea = area;
        safeAreaExact = true;
        AndroidUtilities.runOnUIThread(() -> {
            if (session != null) session.setSafeArea(safeArea);
        });
    }

    /**
     * For example, (24, 8) gives bottom 24.00 and cornerRight 8.00, with every other edge 0.
     */
    static String safeAreaJson(float contentBottom, float cornerPx) {
        return String.format(java.util.Locale.US,
                "{\"top\":0,\"right\":0,\"bottom\":%.2f,\"left\":0,"
                        + "\"cornerLeft\":0,\"cornerRight\":%.2f}",
                contentBottom, cornerPx);
    }

    public void answerRequest(long requestKey, int failure, String response) {
        // Requests are dropped when no session exists.
        if (session != null) session.answerRequest(requestKey, failure, response);
    }

    // True only while a live session watches public data.
    public boolean watchesPublicData() {
        return session != null && watchesPublicData;
    }

    /**
     * Applies only to sessions created afterwards.
     */
    public void setSdk(String locale, String storage) {
        this.locale = locale;
        this.storage = storage;
    }

    public void setEvents(Events listener) {
        events = listener;
    }

    public void activate() {
        // Repeated calls while active do nothing. A disabled configuration returns without marking
        // the message active.
        if (active) return;
        if (WidgetSandboxSession.disabledByConfig()) return;
        active = true;
        // An existing session is kept rather than rebuilt.
        if (session != null) {
            session.releaseScripts();
            return;
        }
        final WidgetSandboxSession created = newSession();
        created.setListener(this);
        // Visibility is set before start so the new session begins in the right paused state.
        created.setVisible(visible && !paused);
        session = created;
        sessions++;
        final int width = widthPx;
        // The width is captured on this thread; start runs on the IO executor, and its exceptions
        // unload the session on the UI thread and are reported as a failure.
        WidgetSandboxResources.IO.execute(() -> {
            try {
                created.start(width, false);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    // Ignores the failure if the session was unloaded or replaced in the meantime.
                    if (session != created) return;
                    unload();
                    // Reports only when the session has not already recorded its own failure.
                    if (created.failure() == null) onFailure(e.toString());
                });
            }
        });
    }

    public void unload() {
        active = false;
        if (session == null) return;
        // The visible frame is captured before close so it can stand in while the next session
        // loads.
        WidgetSandboxSession.Frame frame = frame();
        if (frame != null) snapshot = frame;
        session.close();
        session = null;
        // Listeners are told that watching stopped, because the closed session can no longer
        // report it.
        if (watchesPublicData) {
            watchesPublicData = false;
            if (events != null) events.onWatchPublicData(this);
        }
    }

    // Drops the snapshot only when no session is held.
    public void dropSnapshot() {
        if (session == null) snapshot = null;
    }

    public void reload() {
        // Discarding the snapshot makes the next display come straight from a new session.
        unload();
        snapshot = null;
    }

    // Also clears the measured size and anchor.
    public void forget() {
        reload();
        heightPx = 0;
        frameWidthPx = 0;
        anchorBottom = false;
    }

    public void release() {
        // Clearing player and events stops all further forwarding from this message.
        unload();
        snapshot = null;
        player = null;
        events = null;
    }

    public WidgetSandboxSession.Frame frame() {
        WidgetSandboxSession.Frame current = session == null ? null : session.frame();
        // The live frame wins when there is no snapshot or the session has loaded.
        if (current != null && (snapshot == null || session.loaded())) return current;
        // A snapshot is preferred only while its width matches the current width.
        if (snapshot != null && Math.abs(snapshot.width - widthPx) <= 1) return snapshot;
        // For example, a 400 px snapshot is used at width 401 but not at 420. There the live frame
        // is used, or the snapshot if no live frame exists.
        return current != null ? current : snapshot;
    }

    public boolean dark() { return dark; }
    public int heightPx() { return heightPx; }
    public int frameWidthPx() { return frameWidthPx; }
    public boolean anchorBottom() { return anchorBottom; }

    public boolean hasLoadedFrame() {
        return session != null && session.hasLoadedFrame();
    }

    public boolean hasTheme() { return theme != null; }
    public boolean isActive() { return active; }

    public boolean scriptsRunning() { return session != null && session.scriptsReleased(); }
    public boolean hasSnapshot() { return snapshot != null; }

    // Count of sessions this message has created over its lifetime.
    public int sessions() { return sessions; }

    public WidgetSandboxSession session() { return session; }

    public void setWidthPx(int value) {
        // Non-positive and unchanged widths are ignored. The stored width feeds the next start and
        // the snapshot width check.
        if (value <= 0 || value == widthPx) return;
        widthPx = value;
        if (session != null) session.setWidthPx(value);
    }

    public void setDarkTheme(boolean value) {
        dark = value;
        if (session != null) session.setDarkTheme(value);
    }

    public void setTheme(String json) {
        if (json == null || json.equals(theme)) return;
        theme = json;
        // The dark flag becomes true whenever the quoted word dark appears anywhere in the theme
        // text.
        dark = json.contains("\"dark\"");
        if (session != null) session.setTheme(json);
    }

    void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        // The session runs only while the message is visible and not paused; both setters combine
        // the two flags the same way.
        if (session != null) session.setVisible(visible && !paused);
    }

    public void setVisible(boolean value) {
        visible = value;
        if (session != null) session.setVisible(visible && !paused);
    }

    public void bind(WidgetSandboxPlayer value) { player = value; }
    /**
     * Only the same player can unbind itself, so an outdated player cannot detach a newer one.
     */
    public void unbind(WidgetSandboxPlayer value) { if (player == value) player = null; }

    public void ensureDisplayList() {
        if (session != null) session.ensureDisplayList();
    }

    public void touch(int action, float x, float y, int pointerId, boolean primary,
                      boolean mouse, int modifiers, int changedButton) {
        if (session != null) session.touch(action, x, y, pointerId, primary,
                mouse, modifiers, changedButton);
    }

    public void hover(int action, float x, float y, int modifiers) {
        if (session != null) session.hover(action, x, y, modifiers);
    }

    public String failure() { return session == null ? null : session.failure(); }

    @Override
    public void onFrame(WidgetSandboxSession source) {
        // Frames from a session that is no longer current are ignored.
        if (source != session) return;
        WidgetSandboxSession.Frame value = source.frame();
        if (value == null) return;
        // While a snapshot is held, frames from a session that has not loaded yet are withheld.
        if (snapshot != null && !source.loaded()) return;
        // Once a live frame is accepted, the snapshot is no longer needed.
        snapshot = null;
        frameWidthPx = value.width;
        boolean anchored = value.anchorBottom != anchorBottom;
        anchorBottom = value.anchorBottom;
        // The height is clamped to at least 1, so a zero-height frame still counts as a measured
        // size.
        int height = Math.max(1, value.height);
        boolean resized = height != heightPx;
        heightPx = height;
        if (player != null) player.onMessageFrame(resized);
        // An anchor change alone also counts as a resize.
        if ((resized || anchored) && events != null) events.onResized(this);
        // Reports the first loaded frame of the current session.
        if (loadedFrameNow() && !resized && player != null) player.onMessageFrame(true);
    }

    private boolean loadedFrameNow() {
        // Returns true only the first time the current session has a loaded frame, and fires
        // onLoadedFrame then.
        if (loadedFrameSession == sessions || session == null || !session.hasLoadedFrame()) return false;
        loadedFrameSession = sessions;
        if (events != null) events.onLoadedFrame(this);
        return true;
    }

    @Override
    public void onGesture(boolean x, boolean y, boolean hold) {
        if (player != null) player.onGesture(x, y, hold);
    }

    @Override
    public void onRequest(long requestKey, String method, boolean payment) {
        // Without a listener the request fails at once, so the widget is not left waiting for an
        // answer.
        if (events != null) events.onRequest(this, requestKey, method, payment);
        else answerRequest(requestKey, WidgetSandboxSession.REQUEST_FAILED, null);
    }

    @Override
    public void onWallet(long requestKey, org.json.JSONObject request) {
        if (events != null) events.onWallet(this, requestKey, request);
        else answerRequest(requestKey, WidgetSandboxSession.REQUEST_FAILED, null);
    }

    @Override
    public void onCopyText(String text) {
        if (events != null) events.onCopyText(this, text);
    }

    @Override
    public void onWatchPublicData(boolean watching) {
        // Only real changes are forwarded.
        if (watchesPublicData == watching) return;
        watchesPublicData = watching;
        if (events != null) events.onWatchPublicData(this);
    }

    @Override
    public void onCursor(String cursor) {
        if (player != null) player.onCursor(cursor);
    }

    @Override
    public void onDiagnostics(org.json.JSONObject diagnostics) {
        if (events != null) events.onDiagnostics(this, diagnostics);
        // A loaded report while a snapshot is held replays the current frame.
        if (diagnostics.optBoolean("loaded") && snapshot != null && session != null) {
            onFrame(session);
        } else if (loadedFrameNow() && player != null) {
            player.onMessageFrame(true);
        }
    }

    @Override
    public void onEngineDied() {
        // Up to two restarts per minute; a further death is reported as a failure.
        long now = SystemClock.elapsedRealtime();
        // The first death after 60 seconds opens a new window. For example, deaths at 0, 10 and 20
        // seconds retry twice, then fail on the third.
        if (now - engineDeathsSince > 60_000) {
            engineDeathsSince = now;
            engineDeaths = 0;
        }
        // Retry is decided before unload clears active; that cleared flag is what lets activate
        // run again.
        final boolean retry = active && engineDeaths++ < 2;
        unload();
        if (events != null) events.onEngineDied(this, retry);
        else if (retry) activate();
        if (!retry) onFailure("Widget engine stopped");
    }

    @Override
    public void onEngineEvicted() {
        // Only a message that is still active, visible and not paused is revived.
        boolean revive = active && visible && !paused;
        unload();
        if (!revive) return;
        if (events != null) events.onEngineDied(this, true);
        else activate();
    }

    @Override
    public void onStorageCommit(String storage, org.json.JSONObject snapshot) {
        if (events != null) events.onStorageCommit(this, storage, snapshot);
    }

    @Override
    public void onAction(org.json.JSONObject event) {
        if (events != null) events.onAction(this, event);
    }

    @Override
    public void onFailure(String description) {
        // The listener is told before the player, and both are told when present.
        if (events != null) events.onFailure(this, description);
        if (player != null) player.onMessageFailure();
    }
}
