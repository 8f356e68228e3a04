package org.telegram.utils.pip;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.WindowVisibilityManager;

/**
 * Central manager of picture-in-picture presentations.
 *
 * <p>One coordinator per process (see {@link #getInstance()}); it follows the
 * lifecycle of the hosting activity. Each minimizable content registers a
 * {@link PipSession}; floating sessions of the same shape replace each other.
 *
 * <p>A session can be presented as a compact floating window
 * ({@link FloatingHost}) or in the system Picture-in-Picture mode
 * ({@link SystemHost}).
 */
public final class PipCoordinator {
	static final String TAG = "PIP_DEBUG";

	private static PipCoordinator instance;

	/**
	 * Created lazily on the first call and then kept for the rest of the process.
	 */
	public static PipCoordinator getInstance() {
		if (instance == null) {
			instance = new PipCoordinator();
		}
		return instance;
	}

	private PipCoordinator() {}

	static void log(String s) {
		Log.d(TAG, "[utils.pip] " + s);
	}

	private final ArrayList<PipSession> sessions = new ArrayList<>();
	private Activity activity;
	private boolean activityStarted;
	private boolean activityResumed;
	private final ArrayList<Runnable> onResumeActions = new ArrayList<>();

	private final SystemHost systemHost = new SystemHost(this);

	public PipSession register(PipContent content) {
		PipSession session = new PipSession(this, content);
		sessions.add(session);
		log("register " + content);
		invalidateSystem();
		return session;
	}

	/**
	 * The session currently presented as a compact floating window, or null.
	 */
	public PipSession findFloating() {
		for (int i = 0; i < sessions.size(); ++i) {
			PipSession s = sessions.get(i);
			if (s.isFloating()) {
				return s;
			}
		}
		return null;
	}

	Activity getActivity() {
		return activity;
	}

	ArrayList<PipSession> getSessions() {
		return sessions;
	}

	boolean isActivityStarted() {
		return activityStarted;
	}

	void dismissOtherFloating(PipSession except) {
		// Iterates backwards because dismiss() removes the session from this list through
		// onSessionDismissed.
		for (int i = sessions.size() - 1; i >= 0; --i) {
			PipSession s = sessions.get(i);
			// Only sessions with the same floating shape replace each other. The caller itself is
			// skipped, so it can be floating already.
			if (s != except && s.isFloating() && s.content.getFloatingShape() == except.content.getFloatingShape()) {
				s.dismiss();
			}
		}
	}

	void onSessionDismissed(PipSession session, int prevState) {
		log("dismissed, prevState=" + prevState);
		sessions.remove(session);
		systemHost.onSessionDismissed(session, prevState);
		invalidateSystem();
	}

	boolean enterSystemPip(PipSession session) {
		return systemHost.enterNow(session);
	}

	/**
	 * Refreshes the system presentation. Call whenever anything affecting
	 * pip availability changes.
	 */
	void invalidateSystem() {
		systemHost.update();
	}

	/**
	 * Runs the action immediately if the app is in foreground and not
	 * pip-ized, otherwise queues it until the activity resumes and brings the
	 * application to foreground if needed.
	 */
	void runWhenAppResumed(Runnable action) {
		// Runs now only if the activity is attached, resumed and not in system PiP. In every other
		// case the action is queued for onActivityResume.
		if (activityResumed && activity != null && !AndroidUtilities.isInPictureInPictureMode(activity)) {
			action.run();
			return;
		}
		this.onResumeActions.add(action);
		// A started but paused activity is already on screen and will resume by itself. Only a
		// stopped one is relaunched. FLAG_ACTIVITY_NEW_TASK is required because the application
		// context is not an Activity.
		if (activity != null && !activityStarted) {
			// The app's UI is not visible - bring it forward using the
			// hosting activity's own class.
			try {
				Intent intent = new Intent(ApplicationLoader.applicationContext, activity.getClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ApplicationLoader.applicationContext.startActivity(intent);
			} catch (Exception e) {
				FileLog.e(e);
			}
		}
	}

	/**
	 * Attaches the hosting activity and starts watching pip-related
	 * permissions.
	 */
	public void onActivityCreate(Activity activity, WindowVisibilityManager.Controller contentVisibility) {
		// When a new activity replaces the old one, the system host is detached from the old one
		// before it is attached to the new one.
		if (this.activity != null && this.activity != activity) {
			systemHost.detach();
		}
		this.activity = activity;
		this.activityStarted = false;
		this.activityResumed = false;
		systemHost.attach(activity, contentVisibility);
		// PipEnvironment registers only one listener per process. Later calls keep the first
		// callback, which is fine because it points at this singleton.
		PipEnvironment.startWatching(ApplicationLoader.applicationContext, this::onPermissionsChanged);
	}

	/**
	 * Reaction to "Display over other apps"/pip permission being granted or
	 * revoked: floating windows re-check their window type.
	 */
	private void onPermissionsChanged() {
		for (int i = 0; i < sessions.size(); ++i) {
			PipSession s = sessions.get(i);
			if (s.floating != null && s.state == PipSession.STATE_FLOATING) {
				s.floating.checkWindowType();
			}
		}
		invalidateSystem();
	}

	public void onActivityStart(Activity activity) {
		if (activity != this.activity) {
			return;
		}
		this.activityStarted = true;
		// The app became visible: notify non-overlay floating windows.
		for (int i = 0; i < sessions.size(); ++i) {
			PipSession session = sessions.get(i);
			if (session.state == PipSession.STATE_FLOATING && session.floating != null) {
				if (!session.floating.isOverlay()) {
					session.floating.onAppShown();
				}
			}
		}
	}

	public void onActivityResume(Activity activity) {
		if (activity != this.activity) {
			return;
		}
		this.activityResumed = true;
		systemHost.onResume();
		for (int i = 0; i < sessions.size(); ++i) {
			PipSession session = sessions.get(i);
			if (session.floating != null && session.state == PipSession.STATE_FLOATING) {
				session.floating.checkWindowType();
			}
		}
		if (!onResumeActions.isEmpty()) {
			// Copies and clears the queue before running it. An action that queues another action
			// then cannot modify the list being iterated.
			ArrayList<Runnable> actions = new ArrayList<>(onResumeActions);
			onResumeActions.clear();
			for (Runnable action : actions) {
				action.run();
			}
		}
		// Refreshes the system PiP state after the queued actions, so it reflects their effects.
		invalidateSystem();
	}

	public void onActivityPause(Activity activity) {
		if (activity != this.activity) {
			return;
		}
		this.activityResumed = false;
		systemHost.onPause();
		// The app is being hidden: notify non-overlay floating windows.
		for (int i = 0; i < sessions.size(); ++i) {
			PipSession session = sessions.get(i);
			if (session.state == PipSession.STATE_FLOATING && session.floating != null && !session.floating.isOverlay()) {
				session.floating.onAppHidden();
			}
		}
	}

	public void onActivityStop(Activity activity) {
		if (activity != this.activity) {
			return;
		}
		this.activityStarted = false;
		systemHost.onStop();
		// Pause contents of non-overlay floating windows that should not keep
		// playing while the app is hidden.
		for (int i = 0; i < sessions.size(); ++i) {
			PipSession session = sessions.get(i);
			if (session.state == PipSession.STATE_FLOATING && session.floating != null) {
				// Overlay windows stay visible over other apps, so only non-overlay windows pause
				// contents that ask for it.
				if (!session.floating.isOverlay() && session.content.pausesWhenAppHidden()) {
					session.content.pause();
					session.invalidate();
				}
			}
		}
	}

	public void onActivityDestroy(Activity activity) {
		if (this.activity != activity) {
			return;
		}
		// Backwards for the same reason as dismissOtherFloating: each dismiss removes an entry
		// from the list.
		for (int i = sessions.size() - 1; i >= 0; --i) {
			sessions.get(i).dismiss();
		}
		systemHost.detach();
		this.activity = null;
		// Queued actions are dropped with the activity. They are never carried over to a later
		// activity.
		this.onResumeActions.clear();
	}

	/**
	 * Called when the user is about to switch away from the activity.
	 */
	public void onUserLeaveHint() {
		systemHost.onUserLeaveHint();
	}

	/**
	 * Called when the system asks the activity to enter Picture-in-Picture;
	 * handled the same way as {@link #onUserLeaveHint()}.
	 */
	public void onPictureInPictureRequested() {
		systemHost.onUserLeaveHint();
	}

	/**
	 * Called on the activity's Activity.onPictureInPictureModeChanged
	 * callback.
	 */
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		systemHost.onPictureInPictureModeChanged(isInPictureInPictureMode);
	}

	/**
	 * Called on the activity's Activity.onPictureInPictureUiStateChanged
	 * callback with the reported UI state.
	 */
	public void onPictureInPictureUiStateChanged(Object pipState) {
		systemHost.onPictureInPictureUiStateChanged(pipState);
	}

	/**
	 * Forwards configuration changes to floating windows, unless the activity
	 * is in Picture-in-Picture mode.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// In system PiP the configuration describes the PiP window, so floating windows do not
		// receive it.
		if (activity != null && AndroidUtilities.isInPictureInPictureMode(activity)) {
			return;
		}
		for (int i = 0; i < sessions.size(); ++i) {
			PipSession session = sessions.get(i);
			if (session.floating != null) {
				session.floating.onConfigurationChanged();
			}
		}
	}

	/**
	 * Checks if the given view belongs to a floating Pip window.
	 */
	public static boolean isFloatingWindow(View view) {
		return FloatingHost.isWindowRoot(view);
	}
}
