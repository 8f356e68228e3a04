/*
 * Runs one widget document in an engine session and bridges it to the UI thread. start() creates
 * the engine session off the main thread, then publishes its id on the main thread and replays
 * width, theme and safe-area changes made in the meantime. Ticks go out through a Choreographer
 * callback, and atomic flags track whether a tick is in flight, the document is dirty, a frame is
 * wanted or an animation is due. The worker answers through onWorkerState, onWorkerFrame and
 * onWorkerSignal; frames and diagnostics are handed over under publicationLock and delivered to
 * the Listener by publishPending on the main thread. Requests, links, clipboard and wallet calls
 * pass a WidgetGate check before reaching the listener, and close() cancels pending work and
 * destroys the engine session on the IO executor.
 */
package org.telegram.utils.twidget;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.ForegroundDetector;

public final class WidgetSandboxSession {
	/** UI-thread client of a session. */
	public interface Listener {
		/**
		 * Called from publishPending on the main thread once the new frame is already current and
		 * the timing fields are updated.
		 */
		void onFrame(WidgetSandboxSession session);

		/**
		 * Receives the text of the exception that made start() fail, posted to the main thread.
		 */
		void onFailure(String error);

		/**
		 * The default reports the same text that engineGone stores in failure.
		 */
		default void onEngineDied() { onFailure("Widget engine stopped"); }

		/** Handled like a dead engine unless overridden. */
		default void onEngineEvicted() { onEngineDied(); }

		/**
		 * Receives the message of the latest kind 4 signal, delivered in the same main-thread post
		 * as frames.
		 */
		void onDiagnostics(JSONObject state);

		default void onCursor(String value) {
		}

		/**
		 * Reached only for requests the gate allowed; each must be answered through answerRequest
		 * with the same id and one of the REQUEST_ codes.
		 */
		default void onRequest(long id, String data, boolean indirect) {
		}

		default void onWallet(long id, JSONObject call) {
		}

		default void onCopyText(String value) {
		}

		default void onWatchPublicData(boolean enabled) {
		}

		default void onAction(JSONObject action) {
		}

		/**
		 * Only the areas "local" and "session" arrive here, and this keeps being called after
		 * close() because the storage listener is not cleared.
		 */
		default void onStorageCommit(String area, JSONObject values) {
		}

		/**
		 * Flags come from the kind 3 message; a missing key counts as false.
		 */
		void onGesture(boolean x, boolean y, boolean hold);
	}

	/** Immutable frame published by the worker: the document node, its animated layers and timings. */
	public static final class Frame {
		public final WidgetFrameNode node;
		public final Layer[] layers;
		public final double clockOffset;
		public final int width, height;
		/**
		 * Layout and record timings, copied into layoutMs and recordMs when the frame is
		 * published.
		 */
		final float layout, record;
		public final int passes, builds, ops;
		public final WidgetText text;
		/**
		 * loaded is the session's rendered flag at the time the worker produced the frame;
		 * anchorBottom is the resizeAnchor value last seen.
		 */
		final boolean loaded, anchorBottom;

		Frame(WidgetFrameNode node, Layer[] layers, double clockOffset, int width, int height, float layout,
				float record, int passes, int builds, int ops, WidgetText text,
				boolean loaded, boolean anchorBottom) {
			this.text = text;
			this.loaded = loaded;
			this.anchorBottom = anchorBottom;
			this.node = node;
			this.layers = layers;
			this.clockOffset = clockOffset;
			this.width = width;
			this.height = height;
			this.layout = layout;
			this.record = record;
			this.passes = passes;
			this.builds = builds;
			this.ops = ops;
		}

		/**
		 * True only when the root node and every layer node report recorded; otherwise
		 * ensureDisplayList asks the engine for a repaint.
		 */
		public boolean recorded() {
			if (!node.recorded()) return false;
			for (var layer : layers) {
				if (!layer.node.recorded()) return false;
			}
			return true;
		}
	}

	/** Immutable animated layer: its node, clip, clip radii and keyframe track. */
	public static final class Layer {
		public final WidgetFrameNode node;
		public final float[] clip, clipRadii, keys;
		public final double start, duration;
		public final boolean repeat;

		Layer(WidgetFrameNode node, float[] clip, float[] clipRadii, double start, double duration, boolean repeat,
				float[] keys) {
			this.node = node;
			this.clip = clip;
			this.clipRadii = clipRadii;
			this.start = start;
			this.duration = duration;
			this.repeat = repeat;
			this.keys = keys;
		}
	}

	/**
	 * Failure codes for answerRequest; only REQUEST_ANSWERED counts as a success for the gate, and
	 * requests the gate refuses are answered with REQUEST_FAILED by the session itself.
	 */
	public static final int REQUEST_ANSWERED = 0;
	public static final int REQUEST_TIMEOUT = 1;
	public static final int REQUEST_RATE_LIMITED = 2;
	public static final int REQUEST_FAILED = 3;
	public static final int REQUEST_REJECTED = 4;
	public static final int REQUEST_BAD_REQUEST = 5;

	/** State bits the worker passes to onWorkerState. */
	static final int STATE_FRAME_WANTED = 1;
	/**
	 * Several bits can arrive in one call, and onWorkerState handles each set bit on its own.
	 */
	static final int STATE_DIRTY = 2;
	static final int STATE_TICK_DONE = 4;
	static final int STATE_SCHEDULE = 8;

	/** True when an activated account has widgets switched off by the app config. */
	public static boolean disabledByConfig() {
		// Checks account slots 0 to 3; one activated account with the flag set is enough to
		// disable widgets for every session.
		for (int account = 0; account < 4; account++) {
			if (UserConfig.getInstance(account).isClientActivated()
					&& AppGlobalConfig.getInstance(account).widgetsDisabled.get()) {
				return true;
			}
		}
		return false;
	}

	private final Context context;
	private final String html;
	/** The resolved scheme JSON. */
	private String theme;
	private boolean dark;
	/**
	 * Checked in the constructor to lie in 1..4 and passed unchanged to engine.create.
	 */
	private final int cpuMultiplier;
	private final String locale;
	private final String storage;
	/**
	 * Converts pixels to the density-independent units the engine works in, e.g. widthPx 1080 at
	 * density 2.625 is sent as about 411.4.
	 */
	final float density;
	private int widthPx;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final WidgetSandboxBackend backend = new WidgetSandboxBackend(this);
	private final WidgetEngine engine = WidgetEngine.current();
	/** Origin of the clock passed to the engine with every tick. */
	private final long clockOrigin = System.nanoTime();
	/**
	 * dirty, frameWanted and animationDue are set by onWorkerState or animationWake and consumed
	 * when a tick is sent; tickInFlight allows one unanswered tick and is cleared by
	 * STATE_TICK_DONE or when the engine goes away; animating is true while the worker's last
	 * schedule delay was zero.
	 */
	private final AtomicBoolean dirty = new AtomicBoolean(), tickInFlight = new AtomicBoolean(),
			frameWanted = new AtomicBoolean(), animating = new AtomicBoolean(), animationDue = new AtomicBoolean();
	/**
	 * Replaced as a whole by setSdk rather than changed in place.
	 */
	private volatile WidgetGate gate = new WidgetGate(null);
	/** The SDK JSON handed to the engine at create. */
	private volatile String sdk = "{}";
	/** Set for a profile surface, which allows a taller height. */
	private volatile boolean page;
	/**
	 * Engine session id: 0 until the main-thread post in start runs, and 0 again after close or
	 * engine death; every engine call checks it first.
	 */
	private volatile long session;
	private volatile String safeArea;
	/**
	 * Pixel height of the last worker frame, used to check the height the worker reports as
	 * rendered.
	 */
	private volatile int lastFrameHeight;
	private boolean engineReported;
	/**
	 * renderedHeight is set once a rendered report matches the clamped height of a frame already
	 * received; framed marks that at least one frame has arrived.
	 */
	private volatile boolean visible, renderedHeight, loaded, rendered, framed, closed;
	private boolean frameScheduled, tickWatched;
	private long tickSentAt;
	/** Time of the last tick that asked for a frame, used to pace frame requests. */
	private long frameSentAt;
	/**
	 * The watchdog wakes every 5 s and reports a hang once a visible tick has gone unanswered for
	 * more than 15 s, so the report lands 15 to 20 s after the tick.
	 */
	private static final long TICK_TIMEOUT_MS = 15_000L, TICK_CHECK_MS = 5_000L;
	private static boolean foregroundWatched;
	private final Runnable publish, wake, animationWake, frameRequested;
	private final AtomicBoolean schedulePosted = new AtomicBoolean();
	/**
	 * Latest delay from the worker; the posted runnable reads it when it runs, so several updates
	 * before then collapse into the last one.
	 */
	private volatile float scheduleDelay;
	public float layoutMs, recordMs;
	/**
	 * Statistics of the last published frame; records counts published frames.
	 */
	public int layoutPasses, nativeBuilds, displayOps, records;

	/** The Choreographer callback: sends one tick to the engine per vsync. */
	private final Choreographer.FrameCallback frameCallback = nanos -> {
		// Clearing frameScheduled first lets scheduleFrame post again; the compareAndSet skips the
		// tick while an earlier one is still unanswered.
		frameScheduled = false;
		var id = session;
		if (closed || id == 0 || !tickInFlight.compareAndSet(false, true)) return;
		// visible is checked first and short-circuits, so animationDue and frameWanted keep their
		// values while hidden; the non-short-circuit | consumes animationDue even when animating
		// is already true.
		var animate = visible && (animationDue.getAndSet(false) | animating.get());
		var paint = visible && frameWanted.getAndSet(false);
		if (paint) frameSentAt = nanos;
		watchTick();
		// The clock is in milliseconds since clockOrigin, e.g. nanos 2_500_000 past the origin
		// sends 2.5; dirty is consumed even when nothing is painted.
		engine.tick(id, (nanos - clockOrigin) / 1_000_000f, paint, animate, dirty.getAndSet(false));
	};

	/** Watchdog: a visible tick that gets no answer within the timeout reports the engine as hung. */
	private final Runnable tickWatch = () -> {
		// Re-arms itself every TICK_CHECK_MS until the tick completes; it never reports while
		// hidden or while WidgetEngine.limits is set, and setVisible(true) restarts the timing.
		tickWatched = false;
		var id = session;
		if (closed || id == 0 || !tickInFlight.get()) return;
		if (visible && WidgetEngine.limits == null
				&& android.os.SystemClock.uptimeMillis() - tickSentAt > TICK_TIMEOUT_MS) {
			engine.hung(id);
		} else {
			tickWatched = true;
			main.postDelayed(this.tickWatch, TICK_CHECK_MS);
		}
	};

	public WidgetSandboxSession(Context context, String html, String theme, int cpuMultiplier, String locale,
			String storage) {
		// Multipliers outside 1..4 are rejected before any field is set.
		if (cpuMultiplier < 1 || cpuMultiplier > 4) throw new IllegalArgumentException("CPU multiplier must be 1..4");
		publish = this::publishPending;
		wake = this::scheduleFrame;
		// Run after the positive delay from onWorkerState; marks an animation step as due, so the
		// next tick animates even when animating is false.
		animationWake = () -> {
			animationDue.set(true);
			scheduleFrame();
		};
		frameRequested = () -> {
			// ticks for a requested frame at most once per ~0.9 display interval
			var id = session;
			var now = System.nanoTime();
			// At 60 Hz refresh is 16_666_666 ns, so frame ticks are at least 14_999_999 ns apart;
			// rates below 30 are treated as 30, which gives about 30 ms.
			var refresh = (long) (1_000_000_000.0 / Math.max(30f, AndroidUtilities.screenRefreshRate));
			if (closed || id == 0 || !visible || !frameWanted.get() || now - frameSentAt < refresh * 9 / 10
					|| !tickInFlight.compareAndSet(false, true)) {
				// Any refusal falls back to scheduleFrame, which posts a vsync callback only if a
				// tick is still warranted.
				scheduleFrame();
				return;
			}
			frameWanted.set(false);
			frameSentAt = now;
			watchTick();
			// Asks for paint only, without animating and without consuming dirty.
			engine.tick(id, (now - clockOrigin) / 1_000_000f, true, false, false);
		};
		this.context = context.getApplicationContext();
		this.html = html;
		this.theme = theme;
		// Dark is decided by whether the scheme JSON contains the quoted word dark anywhere.
		dark = theme.contains("\"dark\"");
		this.cpuMultiplier = cpuMultiplier;
		this.locale = locale != null ? locale : "en-US";
		this.storage = storage != null ? storage : "{}";
		density = context.getResources().getDisplayMetrics().density;
	}

	public WidgetSandboxSession(Context context, String html, boolean dark, int cpuMultiplier) {
		this(context, html, WidgetSandboxTheme.scheme(dark), cpuMultiplier, null, null);
	}

	/** The isolated engine is always used outside private debug builds. */
	public static void setInProcessEngine(boolean on) {
		// The engine runs in process only when asked and the build is a private debug one; in
		// every other case isolated stays true.
		WidgetEngine.isolated = !on || !BuildVars.DEBUG_PRIVATE_VERSION;
	}

	public static void expectSession() {
		if (WidgetEngine.isolated && !disabledByConfig()) {
			WidgetRemoteEngine.INSTANCE.expect();
		}
	}

	public static void setDebugProcesses(int max, boolean forked) {
		if (!BuildVars.DEBUG_PRIVATE_VERSION) return;
		WidgetRemoteEngine.debugMaxProcesses = max;
		WidgetRemoteEngine.debugForked = forked;
	}

	public static void setDebugNoFilter(boolean on) {
		if (!BuildVars.DEBUG_PRIVATE_VERSION) return;
		WidgetRemoteEngine.INSTANCE.debugNoFilter(on);
	}

	/** Starts the isolated engine ahead of time while the app is in the foreground, except on low-RAM devices. */
	public static void prewarmEngine(Context context) {
		if (!WidgetEngine.isolated || disabledByConfig()) return;
		var am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Low-RAM devices get neither the prewarm nor the foreground listener.
		if (am == null || am.isLowRamDevice()) return;
		var foreground = ForegroundDetector.getInstance();
		// A missing foreground detector is treated as being in the foreground.
		if (foreground == null || foreground.isForeground()) {
			try {
				WidgetRemoteEngine.INSTANCE.prewarm(context);
			} catch (Exception e) {
				FileLog.e(e);
			}
		}
		// Registered at most once per process through the static flag; coming to the foreground
		// prewarms again on the global queue, and going to the background calls background() on
		// the remote engine.
		if (!foregroundWatched && foreground != null) {
			foregroundWatched = true;
			foreground.addListener(new ForegroundDetector.Listener() {
				@Override
				public void onBecameForeground() {
					Utilities.globalQueue.postRunnable(() -> prewarmEngine(context));
				}

				@Override
				public void onBecameBackground() {
					WidgetRemoteEngine.INSTANCE.background();
				}
			});
		}
	}

	/** Process key: (account slot + 1) << 56 ^ botId, or 0 without a bot. */
	volatile long processKey;

	public void setProcessKey(long key) {
		processKey = key;
	}

	/**
	 * E.g. account 0 and botId 5 give (1 << 56) ^ 5 = 72057594037927941; while botId stays below
	 * 2^56, the account slot lives in the top byte, so the same bot in different accounts gets
	 * different keys.
	 */
	public static long processKey(int account, long botId) {
		return botId == 0 ? 0 : ((long) (account + 1) << 56) ^ botId;
	}

	boolean shown() {
		return visible && !closed;
	}

	long engineSession() {
		return session;
	}

	public String dump() {
		// Reads both volatile fields once; returns null until a display list is stored, and writes
		// a missing composition as JSON null.
		var list = lastList;
		var commit = lastComposition;
		if (list == null) return null;
		return "{\"list\":" + WidgetDisplayList.toJson(list) + ",\"composition\":"
				+ (commit == null ? "null" : new String(commit, StandardCharsets.UTF_8)) + "}";
	}

	private void watchTick() {
		// tickSentAt is refreshed on every tick, but a watchdog is posted only if none is pending.
		tickSentAt = SystemClock.uptimeMillis();
		if (tickWatched) return;
		tickWatched = true;
		main.postDelayed(tickWatch, TICK_CHECK_MS);
	}

	public void setSdk(String json) {
		if (json == null) return;
		// The raw JSON is kept even when parsing fails; the gate then falls back to a policy built
		// from null, and page is left as it was.
		sdk = json;
		try {
			var context = new JSONObject(json).optJSONObject("context");
			// page raises the cap used in the rendered-height check from 600 dp to 4000 dp.
			page = context != null && "profile".equals(context.optString("surface"));
			gate = new WidgetGate(context);
		} catch (Exception e) {
			gate = new WidgetGate(null);
		}
	}

	void setSafeArea(String area) {
		// Unchanged areas are not resent; without a session the area is only stored, and start
		// either folds it into the SDK JSON or resends it.
		if (closed || area == null || area.equals(safeArea)) return;
		safeArea = area;
		var id = session;
		if (id != 0) engine.safeArea(id, area.getBytes(StandardCharsets.UTF_8));
	}

	void setData(String data) {
		var id = session;
		// Dropped without a session; data must not be null, since getBytes is called on it.
		if (!closed && id != 0) engine.data(id, data.getBytes(StandardCharsets.UTF_8));
	}

	void answerRequest(long request, int failure, String result) {
		// The gate learns the outcome even when the session is already closed.
		gate.answered(failure == REQUEST_ANSWERED);
		var id = session;
		if (!closed && id != 0) {
			engine.answerRequest(id, request, failure, result == null ? null : result.getBytes(StandardCharsets.UTF_8));
		}
	}

	// latest serialized display list and composition, kept for dump()
	volatile byte[] lastList, lastComposition;
	volatile long bootStartedAt, bootCreatedAt, bootFirstFrameAt, bootLoadedAt;
	/** The last diagnostics snapshot published by the worker. */
	public JSONObject diagnostics = new JSONObject();
	private volatile Utilities.Callback<String> attackListener;
	private volatile Utilities.Callback2<Integer, String> stressListener;
	private volatile Utilities.Callback<float[]> workListener;
	// worker timings, completed with the record timings in onRecorded
	private float[] nativeWork;

	void setAttackListener(Utilities.Callback<String> listener) {
		attackListener = listener;
	}

	void setStressListener(Utilities.Callback2<Integer, String> listener) {
		stressListener = listener;
	}

	void setWorkListener(Utilities.Callback<float[]> listener) {
		workListener = listener;
	}

	/**
	 * Completes the timings from the last kind 18 signal with the layout and record times and
	 * hands them on once; nativeWork is cleared first, so a second call without new timings does
	 * nothing.
	 */
	void onRecorded(float layout, float record) {
		var listener = workListener;
		var work = nativeWork;
		nativeWork = null;
		if (listener == null || work == null) return;
		work[4] = layout;
		work[5] = record;
		listener.run(work);
	}

	private volatile Utilities.Callback<String> conformanceListener;

	void setConformanceListener(Utilities.Callback<String> listener) {
		conformanceListener = listener;
	}

	private Listener listener;
	private Frame pending, current;
	private JSONObject pendingDiagnostics;

	/** Sets the listener; a non-null one also becomes the storage listener, which outlives close(). */
	public void setListener(Listener listener) {
		this.listener = listener;
		if (listener != null) storageListener = listener;
	}

	public void releaseScripts() {
		// The main-thread post in start also sets this flag once the session exists.
		scriptsReleased = true;
	}

	private boolean scriptsReleased;

	public boolean scriptsReleased() {
		return scriptsReleased;
	}

	private volatile boolean anchorBottom;

	public boolean loaded() {
		return loaded;
	}

	/** A frame exists that is loaded or matches the rendered height. */
	public boolean hasLoadedFrame() {
		return current != null && (current.loaded || renderedHeight);
	}

	public void setWidthPx(int value) {
		// Zero or negative widths are ignored; the engine gets the width in density units when a
		// session exists, and start replays a width changed during create.
		if (value > 0 && value != widthPx && !closed) {
			widthPx = value;
			var id = session;
			if (id != 0) engine.width(id, value / density);
		}
	}

	public int widthPx() {
		return widthPx;
	}

	public void setDarkTheme(boolean value) {
		if (dark != value && !closed) setTheme(WidgetSandboxTheme.scheme(value));
	}

	public void setTheme(String value) {
		// null or identical schemes are ignored; without a session the new theme waits for start
		// to compare it with the one it created with.
		if (closed || value == null || value.equals(theme)) return;
		theme = value;
		dark = value.contains("\"dark\"");
		var id = session;
		if (id != 0) engine.theme(id, value.getBytes(StandardCharsets.UTF_8));
	}

	public void setVisible(boolean value) {
		if (closed || visible == value) return;
		visible = value;
		// Restarting tickSentAt keeps time spent hidden from counting toward the watchdog timeout.
		if (value) tickSentAt = android.os.SystemClock.uptimeMillis();
		var id = session;
		if (id != 0) engine.visible(id, value);
		// Hiding sends no tick, while showing posts one if anything is pending.
		if (value) scheduleFrame();
	}

	public String failure() {
		return failure;
	}

	private String failure;

	Frame frame() {
		return current;
	}

	/** Asks the engine to repaint unless the current frame fits the width and is recorded. */
	void ensureDisplayList() {
		// repaintPending blocks repeated repaint requests until publishPending clears it on a
		// published or dropped frame.
		if (closed || session == 0 || repaintPending) return;
		var frame = current;
		if (frame != null && frameMatchesWidth(frame) && frame.recorded()) return;
		repaintPending = true;
		engine.repaint(session);
	}

	void touch(int type, float x, float y, int pointer, boolean primary) {
		touch(type, x, y, pointer, primary, false, 0, 0);
	}

	void touch(int type, float x, float y, int pointer, boolean primary, boolean mouse, int buttons, int button) {
		// A type 0 press is reported to the gate while visible, even before the session exists or
		// after close.
		if (type == 0 && visible) gate.press();
		var id = session;
		if (closed || id == 0) return;
		engine.touch(id, type, x, y, pointer, primary, mouse, buttons, button);
	}

	void hover(int phase, float x, float y, int buttons) {
		var id = session;
		if (closed || id == 0) return;
		engine.hover(id, phase, x, y, buttons);
	}

	private boolean frameMatchesWidth(Frame frame) {
		// widthPx 0 accepts any width; otherwise 1 px of slack is allowed, e.g. widthPx 1080
		// accepts frames 1079 to 1081 wide.
		return widthPx == 0 || Math.abs(frame.width - widthPx) <= 1;
	}

	private void scheduleFrame() {
		// Posts at most one vsync callback and never while a tick is unanswered; dirty alone
		// warrants a tick even when hidden, while frame demand and animation need the session to
		// be visible.
		if (closed || session == 0 || frameScheduled) return;
		if (tickInFlight.get()) return;
		if (!dirty.get() && (!visible || !frameWanted.get() && !animating.get() && !animationDue.get())) return;
		frameScheduled = true;
		Choreographer.getInstance().postFrameCallback(frameCallback);
	}

	/** Worker signals other than frames; listener calls are posted to the main thread. */
	void onWorkerSignal(int kind, String value) {
		// Storage commits (kind 8) and kind 10 are handled even after close; every other kind is
		// dropped once closed.
		if (kind == 8) {
			// The static storageCommit check runs before parsing, and areas other than local and
			// session are ignored.
			if (!WidgetGate.storageCommit(value)) return;
			try {
				var message = new JSONObject(value);
				var area = message.optString("area");
				var values = message.optJSONObject("values");
				if (!"local".equals(area) && !"session".equals(area)) return;
				// commits arriving before the post runs are delivered together, the latest per area
				boolean posted;
				// Only the call that finds the map empty posts the flush, e.g. commits to local,
				// session and local again before it runs deliver two entries, with the newer local
				// values.
				synchronized (pendingCommits) {
					posted = pendingCommits.isEmpty();
					pendingCommits.put(area, values == null ? new JSONObject() : values);
				}
				if (posted) main.post(() -> {
					HashMap<String, JSONObject> batch;
					synchronized (pendingCommits) {
						batch = new HashMap<>(pendingCommits);
						pendingCommits.clear();
					}
					// storageListener survives close, so commits still reach the last listener
					// set.
					if (storageListener == null) return;
					for (var entry : batch.entrySet()) {
						storageListener.onStorageCommit(entry.getKey(), entry.getValue());
					}
				});
			} catch (Exception ignored) {}
			return;
		}
		if (kind == 10) {
			var callback = attackListener;
			if (callback != null) callback.run(value);
			return;
		}
		if (closed) return;
		if (kind == 12 || kind == 19) {
			String data = null;
			long id;
			JSONObject call = null;
			boolean indirect = false;
			// A value without an id, without data for kind 12 or without a call object for kind 19
			// is dropped with no answer.
			try {
				var json = new JSONObject(value);
				id = json.getLong("id");
				if (kind == 19) call = json.getJSONObject("call");
				else {
					data = json.getString("data");
					indirect = json.optBoolean("wallet");
				}
			} catch (Exception ignored) {
				return;
			}
			// a request the gate refuses is answered as failed right away
			var allowed = kind == 19 ? gate.walletCall(call.toString(), visible)
					: gate.request(data, indirect, visible);
			if (!allowed) {
				var id0 = session;
				if (id0 != 0) engine.answerRequest(id0, id, REQUEST_FAILED, null);
				return;
			}
			var request = data;
			var walletCall = call;
			var indirectRequest = indirect;
			// The captured copies go to the main thread, where closed and the listener are checked
			// again.
			main.post(() -> {
				if (closed || listener == null) return;
				if (kind == 19) listener.onWallet(id, walletCall);
				else listener.onRequest(id, request, indirectRequest);
			});
			return;
		}
		if (kind == 13 || kind == 14) {
			if (kind == 13) {
				// Copy text needs both the static text check and a privileged gate at the current
				// visibility; kind 14 passes with no gate check, and "1" means enabled.
				if (!WidgetGate.copyText(value) || !gate.privileged(visible)) return;
			}
			main.post(() -> {
				if (closed || listener == null) return;
				if (kind == 13) listener.onCopyText(value);
				else listener.onWatchPublicData("1".equals(value));
			});
			return;
		}
		if (kind == 11) {
			main.post(() -> {
				if (closed || listener == null) return;
				listener.onCursor(value);
			});
			return;
		}
		if (kind == 18) {
			try {
				var p = new JSONObject(value);
				// Missing keys become NaN through optDouble, except validate and hop, which
				// default to -1; slots 4 and 5 stay 0 until onRecorded, and only the latest set is
				// kept.
				var e = new float[11];
				e[0] = (float) p.optDouble("receive");
				e[1] = (float) p.optDouble("animate");
				e[2] = (float) p.optDouble("paint");
				e[3] = (float) p.optDouble("serialize");
				// e[4..5] are filled in by onRecorded
				e[6] = (float) p.optDouble("ticks");
				e[7] = (float) p.optDouble("framesSent");
				e[8] = (float) p.optDouble("opsLatency");
				e[9] = (float) p.optDouble("validate", -1.0);
				e[10] = (float) p.optDouble("hop", -1.0);
				nativeWork = e;
			} catch (Exception ignored) {}
			return;
		}
		if (kind == 5) {
			JSONObject action;
			try {
				action = new JSONObject(value);
			} catch (Exception e) {
				return;
			}
			var type = action.optString("kind");
			// only links, haptics and "ready" pass, each under the gate's policy
			boolean allowed;
			if ("openLink".equals(type) || "openTelegramLink".equals(type)) {
				// Links need both the static URL check and a privileged gate; any kind other than
				// openLink, openTelegramLink, haptic or ready is dropped.
				allowed = WidgetGate.link(action.optString("url"), "openTelegramLink".equals(type)) && gate.privileged(visible);
			} else if ("haptic".equals(type)) {
				allowed = gate.haptic(visible);
			} else {
				allowed = "ready".equals(type);
			}
			if (!allowed) return;
			main.post(() -> {
				if (closed || listener == null) return;
				listener.onAction(action);
			});
			return;
		}
		if (kind == 16 || kind == 17) {
			var callback = stressListener;
			// Called directly on the calling thread, unlike the conformance callback, which is
			// posted to the main thread.
			if (callback != null) callback.run(kind, value);
			return;
		}
		if (kind == 9) {
			var callback = conformanceListener;
			if (callback != null) main.post(() -> callback.run(value));
			return;
		}
		if (kind == 3) {
			boolean x, y, hold;
			try {
				var rect = new JSONObject(value);
				x = rect.optBoolean("x");
				y = rect.optBoolean("y");
				hold = rect.optBoolean("hold");
			} catch (Exception e) {
				return;
			}
			main.post(() -> {
				if (closed || listener == null) return;
				listener.onGesture(x, y, hold);
			});
			return;
		}
		if (kind == 4) {
			try {
				var message = new JSONObject(value);
				// loaded only ever turns true here.
				if (message.optBoolean("loaded")) loaded = true;
				// The engine and boot strings are logged once per session.
				if (!engineReported && message.has("engine")) {
					engineReported = true;
					if (BuildVars.LOGS_ENABLED) {
						FileLog.d("widget engine: " + message.optString("engine") + ", " + message.optString("boot"));
					}
				}
				// Updated on every message; frames created afterwards carry the new value.
				anchorBottom = "bottom".equals(message.optString("resizeAnchor"));
				if (message.optBoolean("rendered") && !rendered) {
					// the height only counts once a frame of the same (clamped) height has arrived
					var height = message.optDouble("height", -1.0);
					// E.g. lastFrameHeight 300 px at density 2 gives 150 dp, within 50..600, so a
					// reported 150.4 matches; a 2000 px frame on a non-profile surface is capped
					// to 600, so a reported 1000 does not match.
					var cap = Math.min(page ? 4000f : 600f, Math.max(50f, lastFrameHeight / density));
					if (framed && height > 0 && Math.abs(cap - height) <= 1) {
						renderedHeight = true;
						if (bootLoadedAt == 0) bootLoadedAt = android.os.SystemClock.uptimeMillis();
					}
					// rendered is latched on the first report, so the height check runs only once,
					// and frames created later read it as their loaded flag.
					rendered = true;
				}
				// Diagnostics replace any unpublished ones and share the main-thread post used for
				// frames.
				synchronized (publicationLock) {
					if (closed) return;
					pendingDiagnostics = message;
					schedulePublicationLocked();
				}
			} catch (Exception ignored) {}
		}
	}

	/** Folds the worker's state bits: schedule delay, tick completion, dirty and frame demand. */
	void onWorkerState(int bits, float delay) {
		if (closed) return;
		// delay == delay rules out NaN
		if ((bits & STATE_SCHEDULE) != 0 && delay == delay) {
			// A delay of exactly zero means continuous animation; a positive delay wakes after
			// ceil(delay) ms, capped at 3.6E6 ms, e.g. 250.3 gives 251; a negative one only
			// cancels the pending wake.
			animating.set(delay == 0f);
			scheduleDelay = delay;
			// schedulePosted allows only one such post to be outstanding.
			if (schedulePosted.compareAndSet(false, true)) main.post(() -> {
				schedulePosted.set(false);
				var wanted = scheduleDelay;
				if (closed) return;
				main.removeCallbacks(animationWake);
				if (wanted > 0f) main.postDelayed(animationWake, (long) Math.ceil(Math.min(wanted, 3.6E06F)));
				else if (wanted == 0f) scheduleFrame();
			});
		}
		if ((bits & STATE_TICK_DONE) != 0) tickInFlight.set(false);
		if ((bits & STATE_DIRTY) != 0) dirty.set(true);
		// Removing before posting keeps at most one wake queued for both bits.
		if ((bits & (STATE_DIRTY | STATE_TICK_DONE)) != 0) {
			main.removeCallbacks(wake);
			main.post(wake);
		}
		if ((bits & STATE_FRAME_WANTED) != 0) {
			frameWanted.set(true);
			// frameRequested decides whether to tick at once or fall back to scheduleFrame.
			main.post(frameRequested);
		}
	}

	/** Worker publication of a frame; only the latest unpublished frame is kept. */
	void onWorkerFrame(WidgetFrameNode node, Layer[] layers, double clockOffset, int width, int height,
			float layout, float record, int passes, int builds, int ops, WidgetText text) {
		// loaded is read from rendered before taking the lock; the boot timestamps stop changing
		// once bootLoadedAt is set.
		var loaded = rendered;
		if (bootLoadedAt == 0) {
			var now = android.os.SystemClock.uptimeMillis();
			if (bootFirstFrameAt == 0) bootFirstFrameAt = now;
			if (loaded) bootLoadedAt = now;
		}
		synchronized (publicationLock) {
			if (closed) {
				// After close the node is discarded at once, since nothing will publish it.
				node.discard();
				return;
			}
			// a superseded frame is dropped
			if (pending != null) pending.node.discard();
			var anchor = anchorBottom;
			pending = new Frame(node, layers, clockOffset, width, height, layout, record, passes, builds, ops,
					text, loaded, anchor);
			schedulePublicationLocked();
		}
		// Stored after the frame is queued, for the rendered-height check in kind 4 signals.
		lastFrameHeight = height;
		framed = true;
	}

	private void schedulePublicationLocked() {
		// Must be called while holding publicationLock; publishPending clears the flag under the
		// same lock, so frames and diagnostics arriving before it runs share one post.
		if (publicationScheduled) return;
		publicationScheduled = true;
		main.post(publish);
	}

	private void publishPending() {
		Frame frame;
		JSONObject diagnostic;
		synchronized (publicationLock) {
			frame = pending;
			pending = null;
			diagnostic = pendingDiagnostics;
			pendingDiagnostics = null;
			publicationScheduled = false;
		}
		// A frame taken after close is discarded rather than shown.
		if (closed) {
			if (frame != null) frame.node.discard();
			return;
		}
		// a frame laid out for another width is dropped
		if (frame != null && !frameMatchesWidth(frame)) {
			frame.node.discard();
			frame = null;
			// Clearing repaintPending lets ensureDisplayList ask again for the current width.
			repaintPending = false;
		}
		if (frame != null) {
			current = frame;
			repaintPending = false;
			layoutMs = frame.layout;
			recordMs = frame.record;
			layoutPasses = frame.passes;
			nativeBuilds = frame.builds;
			displayOps = frame.ops;
			records++;
			// The listener runs after current and the statistics are updated, so it can read them.
			if (listener != null) listener.onFrame(this);
		}
		if (diagnostic != null) {
			diagnostics = diagnostic;
			if (listener != null) listener.onDiagnostics(diagnostic);
		}
	}

	/** Creates the engine session off the UI thread; the session is published on the main thread. */
	public void start(int slatePx, boolean queue) throws Exception {
		// Must run off the main thread and fails if any account disables widgets; widthPx takes
		// slatePx only if setWidthPx has not already set it.
		if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Start WidgetSandboxSession off UI");
		if (disabledByConfig()) throw new IllegalStateException("Widgets are disabled by the app config");
		if (widthPx == 0) widthPx = slatePx;
		bootStartedAt = android.os.SystemClock.uptimeMillis();
		Trace.beginSection("WidgetSandbox:Create");
		var id = 0L;
		try {
			// A close before create returns without creating anything.
			if (closed) return;
			var createdSafeArea = safeArea;
			var sdk = this.sdk;
			if (createdSafeArea != null) {
				// the safe areas known at create ride in the SDK JSON
				var area = new JSONObject(createdSafeArea);
				var json = new JSONObject(sdk);
				if (area.has("content")) {
					json.put("contentSafeArea", area.optJSONObject("content"));
					json.put("safeArea", area.optJSONObject("device"));
					json.put("viewportHeight", area.optDouble("viewportHeight", 0.0));
				} else {
					json.put("contentSafeArea", area);
				}
				sdk = json.toString();
			}
			var th = theme;
			id = engine.create(context, html, th, slatePx / density, density, cpuMultiplier,
					locale, storage, sdk, LocaleController.getString(R.string.WidgetStopped), visible, backend);
			bootCreatedAt = SystemClock.uptimeMillis();
			long kept = id;
			main.post(() -> {
				// A close during create destroys the new session instead of publishing it.
				if (closed) {
					destroyInBackground(kept);
					return;
				}
				session = kept;
				// catch up with changes made while the engine was being created
				if (widthPx != slatePx && widthPx > 0) engine.width(kept, widthPx / density);
				if (!theme.equals(th)) engine.theme(kept, theme.getBytes(StandardCharsets.UTF_8));
				if (safeArea != null && !safeArea.equals(createdSafeArea))
					engine.safeArea(kept, safeArea.getBytes(StandardCharsets.UTF_8));
				scriptsReleased = true;
				// Visibility is always resent, since it may have changed after create read it.
				engine.visible(kept, visible);
				scheduleFrame();
			});
		} catch (Exception e) {
			// A session created before the failure is destroyed, the failure text is posted to the
			// listener, and the exception is rethrown to the caller.
			if (id != 0) destroyInBackground(id);
			main.post(() -> {
				failure = e.toString();
				if (!closed && listener != null) listener.onFailure(failure);
			});
			throw e;
		} finally {
			Trace.endSection();
		}
	}

	public void close() {
		// Idempotent; clears the listener and the pending main-thread callbacks, discards an
		// unpublished frame and destroys the engine session off the main thread, but leaves the
		// storage listener in place.
		if (closed) return;
		closed = true;
		listener = null;
		main.removeCallbacks(wake);
		main.removeCallbacks(publish);
		main.removeCallbacks(animationWake);
		main.removeCallbacks(tickWatch);
		if (frameScheduled) Choreographer.getInstance().removeFrameCallback(frameCallback);
		frameScheduled = false;
		synchronized (publicationLock) {
			if (pending != null) pending.node.discard();
			pending = null;
			pendingDiagnostics = null;
		}
		var id = session;
		// session is zeroed before the destroy, so calls made afterwards skip the engine.
		session = 0;
		if (id != 0) destroyInBackground(id);
	}

	public boolean closed() {
		return closed;
	}

	void onEngineDied() {
		engineGone(false);
	}

	void onEngineEvicted() {
		engineGone(true);
	}

	private void engineGone(boolean evicted) {
		main.post(() -> {
			// Ignored after close or once the session is already cleared, so the listener hears
			// about the loss once per session.
			if (closed || session == 0) return;
			session = 0;
			// no answer will come for a tick the dead engine held
			tickInFlight.set(false);
			// failure is set even when no listener is attached.
			failure = "Widget engine stopped";
			if (listener == null) return;
			if (evicted) listener.onEngineEvicted();
			else listener.onEngineDied();
		});
	}

	private void destroyInBackground(long id) {
		// Destruction runs on the IO executor, so the calling thread does not wait on the engine.
		WidgetSandboxResources.IO.execute(() -> {
			Trace.beginSection("WidgetSandbox:Destroy");
			try {
				engine.destroy(id);
			} finally {
				Trace.endSection();
			}
		});
	}

	/**
	 * Guarded by its own monitor, separately from publicationLock.
	 */
	private final HashMap<String, JSONObject> pendingCommits = new HashMap<>();
	private Listener storageListener;
	/**
	 * Guarded by publicationLock together with pending and pendingDiagnostics.
	 */
	private boolean publicationScheduled;
	private final Object publicationLock = new Object();
	/**
	 * Set by ensureDisplayList and cleared whenever publishPending takes a frame, whether it is
	 * shown or dropped.
	 */
	private boolean repaintPending;
}
