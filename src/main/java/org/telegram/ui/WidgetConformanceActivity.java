package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.utils.twidget.WidgetAttackRunner;
import org.telegram.utils.twidget.WidgetBootRunner;
import org.telegram.utils.twidget.WidgetConformanceRunner;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxSession;
import org.telegram.utils.twidget.WidgetStressRunner;

/**
 * Debug-only screen that runs the widget conformance, attack, stress, boot, hostile-client or pool
 * suites, chosen by intent extras. The suite runs on a worker thread and each result line is
 * appended to an on-screen {@link TextView}. Only available in {@link BuildVars#DEBUG_PRIVATE_VERSION}
 * builds; otherwise the activity finishes immediately.
 */
public final class WidgetConformanceActivity extends Activity {

	private static final String TAG = "WidgetConformance";

	private TextView log;
	private Thread worker;
	private LinearLayout root;
	private ScrollView scroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Initializes the application first, so the account singletons used below are ready when
		// this screen is opened directly by an intent.
		ApplicationLoader.postInitApplication();
		super.onCreate(savedInstanceState);
		// In non-debug builds the activity finishes before any extra is read, so no action or
		// suite ever runs.
		if (!BuildVars.DEBUG_PRIVATE_VERSION) {
			finish();
			return;
		}
		// Clearing heights and profile actions are one-shot: they finish without building the log
		// view or starting a worker.
		if (clearHeights(getIntent())) {
			finish();
			return;
		}
		// Profile actions: no suite run.
		if (openProfile(getIntent())) {
			finish();
			return;
		}
		// The log view is created only on this path, and onNewIntent treats a null log as "no run
		// screen".
		log = new TextView(this);
		start(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The clear-heights and profile actions always run. A suite intent that arrives while a
		// worker is still alive is dropped, not queued, so only one suite runs at a time.
		super.onNewIntent(intent);
		// Reuse the live screen for a new run once the previous worker has finished.
		if (!clearHeights(intent) && !openProfile(intent) && log != null && (worker == null || !worker.isAlive())) start(intent);
	}

	/** {@code clearHeights}: wipe the persisted widget heights of every activated account.
	 * Returns true when it handled the intent. */
	private static boolean clearHeights(Intent intent) {
		if (!intent.getBooleanExtra("clearHeights", false)) return false;
		// Checks account slots 0 to 3 and skips slots whose client is not activated.
		for (int a = 0; a < 4; a++)
			if (UserConfig.getInstance(a).isClientActivated()) MessagesStorage.getInstance(a).clearWidgetHeights();
		Log.i(TAG, "widget heights cleared");
		return true;
	}

	/** Profile actions: set the debug profile for a bot without running a suite, then open that bot's
	 * widget profile, either directly or through its chat header ({@code fromChat}). Args: {@code profile},
	 * {@code bot} (a user id) or {@code botUsername} (resolved through the local cache).
	 * Returns true when it handled the intent. */
	private boolean openProfile(Intent intent) {
		String path = intent.getStringExtra("profile");
		if (path == null) return false;
		long bot = intent.getLongExtra("bot", 0);
		String username = intent.getStringExtra("botUsername");
		// An explicit bot id takes precedence. The username is looked up only in the local cache,
		// so a name not found there, or one that is not a user, leaves bot at 0.
		if (bot == 0 && username != null) {
			TLObject o = MessagesController.getInstance(UserConfig.selectedAccount).getUserOrChat(username);
			if (o instanceof TLRPC.User) bot = ((TLRPC.User) o).id;
		}
		// If the debug profile can't be set, the intent still counts as handled, so no suite
		// starts.
		if (!WidgetProfileDebug.set(this, path, bot)) return true;
		final long botId = bot;
		boolean openChat = intent.getBooleanExtra("fromChat", false);
		// The action runs 300 ms later on the UI thread and needs a fragment already on the stack;
		// otherwise it only logs.
		AndroidUtilities.runOnUIThread(() -> {
			BaseFragment last = LaunchActivity.getSafeLastFragment();
			if (last == null) { Log.e(TAG, "profile: open the app first"); return; }
			if (openChat) {
				Bundle args = new Bundle();
				args.putLong("user_id", botId);
				ChatActivity chat = new ChatActivity(args);
				last.presentFragment(chat);
				// Open the bot's profile from its chat header.
				AndroidUtilities.runOnUIThread(() -> { if (chat.getAvatarContainer() != null) chat.getAvatarContainer().openProfile(false); }, 900);
			} else last.presentFragment(BotProfileWidgetActivity.profileOf(UserConfig.selectedAccount, botId));
		}, 300);
		return true;
	}

	private void start(Intent intent) {
		// The view tree is built on the first run only. Later runs reuse it and just replace the
		// log text.
		if (scroll == null) {
		// Dense monospace log in a scroll view.
		log.setTypeface(android.graphics.Typeface.MONOSPACE);
		log.setTextSize(11);
		int pad = AndroidUtilities.dp(12);
		log.setPadding(pad, pad, pad, pad);
		scroll = new ScrollView(this);
		scroll.addView(log);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFE6EBEE);
		// A height of 0 with weight 1 makes the scroll view fill the root.
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		}

		// Sandbox session options for this run.
		WidgetSandboxSession.setInProcessEngine(intent.getBooleanExtra("inProcess", false));
		// Defaults: processes -1, zygote true.
		WidgetSandboxSession.setDebugProcesses(intent.getIntExtra("processes", -1), intent.getBooleanExtra("zygote", true));
		WidgetSandboxSession.setDebugNoFilter(intent.getBooleanExtra("noFilter", false));

		int width = intent.getIntExtra("width", 390);
		boolean dark = intent.getBooleanExtra("dark", false);
		String only = intent.getStringExtra("filter");
		boolean attacks = intent.getBooleanExtra("attacks", false);
		boolean stress = intent.getBooleanExtra("stress", false);
		String pass = intent.getStringExtra("pass");
		log.setText((stress ? "stress · " + (pass != null ? pass : "measure")
				: attacks ? "attacks" : "conformance · width " + width + " · " + (dark ? "dark" : "light"))
				+ (only != null ? " · " + only : "") + "\n");

		// scroll.post defers the scroll to the bottom until the appended line has been laid out.
		WidgetConformanceRunner.Progress progress = line -> {
			log.append(line + "\n");
			scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
		};
		// The refresh rate is pinned whenever stress is set, even when the boot flag selects the
		// boot run below.
		if (stress) {
			// Stress runs measure at the panel's highest refresh rate.
			pinRefreshRate();
		}
		boolean hostile = intent.getBooleanExtra("hostileClient", false) && BuildVars.DEBUG_PRIVATE_VERSION;
		Runnable job;
		// Precedence when several flags are set: boot, hostileClient, pool, stress, attacks, and
		// otherwise conformance.
		if (intent.getBooleanExtra("boot", false)) {
			// Boot-latency run: -e filter <taskId> -e count N [-e gapMs M] [-e burst B] [-e cold true]
			// [-e holdMs H] [-e expectMs E]. Checked before stress so the boot flag wins.
			job = new WidgetBootRunner(this, only, intent.getIntExtra("count", 10), intent.getIntExtra("gapMs", 1500),
					intent.getIntExtra("burst", 1), intent.getBooleanExtra("cold", false), progress)
					.setExpect(intent.getIntExtra("expectMs", -1)).setHold(intent.getIntExtra("holdMs", 0))::run;
		} else if (hostile) {
			// Hostile-client pass (debug builds only).
			job = WidgetConformanceRunner.hostileClientCheck(this, progress);
		} else if (intent.getBooleanExtra("pool", false) && BuildVars.DEBUG_PRIVATE_VERSION) {
			// Pooled-process check (debug builds only).
			job = WidgetConformanceRunner.poolCheck(this, progress);
		} else if (stress) {
			job = new WidgetStressRunner(this, root, pass, only, intent.getIntExtra("measureMs", 0),
					intent.getStringExtra("deviceClass"), progress).setDrag(intent.getBooleanExtra("drag", false))::run;
		} else if (attacks) {
			job = new WidgetAttackRunner(this, only, progress)::run;
		} else {
			job = new WidgetConformanceRunner(this, width, dark, only, progress)::run;
		}
		// Keeps the screen on for the run. The flag is cleared on the UI thread after the job
		// returns.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		worker = new Thread(() -> {
			job.run();
			runOnUiThread(() -> getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		}, "WidgetConformance");
		worker.start();
	}

	/** Pins the display mode with the highest refresh rate at the current physical resolution and,
	 * on API 35+, requests that frame rate for the content. */
	@SuppressWarnings("deprecation")
	private void pinRefreshRate() {
		// Only modes with the current physical resolution are considered. The search starts from
		// the current mode, so the rate never drops, and the strict > keeps the first of equal
		// rates.
		android.view.Display display = getWindowManager().getDefaultDisplay();
		android.view.Display.Mode current = display.getMode();
		android.view.Display.Mode best = current;
		for (android.view.Display.Mode m : display.getSupportedModes())
			if (m.getPhysicalWidth() == current.getPhysicalWidth()
					&& m.getPhysicalHeight() == current.getPhysicalHeight()
					&& m.getRefreshRate() > best.getRefreshRate()) best = m;
		android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.preferredDisplayModeId = best.getModeId();
		attrs.preferredRefreshRate = best.getRefreshRate();
		getWindow().setAttributes(attrs);
		// setRequestedFrameRate exists only from API 35.
		if (Build.VERSION.SDK_INT >= 35 && root != null) {
			root.setRequestedFrameRate(best.getRefreshRate());
		}
	}

	@Override
	protected void onDestroy() {
		// This only signals the worker; the thread is not joined before the activity is torn down.
		if (worker != null) worker.interrupt();
		super.onDestroy();
	}
}
