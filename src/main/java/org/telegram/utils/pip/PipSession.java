package org.telegram.utils.pip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import org.telegram.messenger.Utilities;

/**
 * Binding between a {@link PipContent} and its pip presentations: the
 * compact floating window and/or the system PIP mode.
 * <p>
 * A content may manage its own floating window itself - then it notifies the
 * session through {@link #setOwnFloating(boolean, boolean)}.
 */
public final class PipSession {
	public static final int STATE_PRIMARY = 0;
	public static final int STATE_FLOATING = 1;
	/** {@link #stateBeforeSystem} hosts the state the session will restore to. */
	public static final int STATE_SYSTEM = 2;
	public static final int STATE_DISMISSED = 3;

	public final PipContent content;
	final PipCoordinator coordinator;

	int state = STATE_PRIMARY;
	/**
	 * Presentation the session will restore to after leaving system pip mode
	 * (always {@link #STATE_PRIMARY} or {@link #STATE_FLOATING}).
	 */
	int stateBeforeSystem = STATE_PRIMARY;

	/** The floating host, or null when the session has no floating window of its own. */
	FloatingHost floating;

	boolean dismissedByUser;

	boolean ownFloating;
	boolean ownFloatingOverlay;

	PipSession(PipCoordinator coordinator, PipContent content) {
		this.coordinator = coordinator;
		this.content = content;
	}

	public int getState() {
		return state;
	}

	/**
	 * True while the session has a floating window and is floating, or is in
	 * system pip mode and will return to floating.
	 */
	public boolean isFloating() {
		// && binds tighter than ||. A session in system PiP counts as floating only when it will
		// return to floating.
		return floating != null && (state == STATE_FLOATING || state == STATE_SYSTEM && stateBeforeSystem == STATE_FLOATING);
	}

	/**
	 * Called by contents managing a floating window themselves. While the
	 * session is in system pip mode, the new state takes effect once it
	 * leaves that mode.
	 */
	public void setOwnFloating(boolean floating, boolean overlay) {
		if (state == STATE_DISMISSED) {
			return;
		}
		this.ownFloating = floating;
		this.ownFloatingOverlay = overlay;
		if (state == STATE_SYSTEM) {
			// While in system PiP, only the restore target changes. The state itself stays
			// STATE_SYSTEM.
			stateBeforeSystem = floating ? STATE_FLOATING : STATE_PRIMARY;
		} else {
			state = floating ? STATE_FLOATING : STATE_PRIMARY;
		}
		coordinator.invalidateSystem();
	}

	public boolean isAlive() {
		return state != STATE_DISMISSED;
	}

	// region floating presentation

	/**
	 * Shows the floating window, dismissing other floating sessions of the
	 * same shape.
	 *
	 * @param placeholder optional bitmap to show until the content renders
	 * @return the texture view to render the content into
	 */
	public PipTextureView startFloating(Activity activity, Bitmap placeholder, boolean animateAppear) {
		// Only a primary session may start floating. Calling this while floating, in system PiP or
		// dismissed throws.
		if (state != STATE_PRIMARY) {
			throw new IllegalStateException("startFloating in state " + state);
		}
		// Other floating windows of the same shape are dismissed before this window is shown, so
		// the two never appear together.
		coordinator.dismissOtherFloating(this);
		floating = new FloatingHost(this, activity);
		PipTextureView tv = floating.show(placeholder, animateAppear);
		state = STATE_FLOATING;
		coordinator.invalidateSystem();
		return tv;
	}

	/**
	 * Rect of the floating window; returns false if there is none.
	 */
	public boolean getFloatingRect(RectF out) {
		if (floating == null) {
			return false;
		}
		floating.getRect(out);
		return true;
	}

	/**
	 * Most recent frame of the floating content.
	 */
	public Bitmap getFloatingFrame() {
		return floating != null ? floating.getCurrentFrame() : null;
	}

	/**
	 * The default floating window rect for the content of the given size.
	 */
	public static void getFloatingTargetRect(int width, int height, RectF out) {
		FloatingHost.getTargetRect(width, height, out);
	}

	/**
	 * The default corner radius of the floating window.
	 */
	public static float getFloatingCornerRadius() {
		return FloatingHost.getCornerRadius();
	}

	/**
	 * Calls {@link PipContent#onExpandRequested()}, bringing the app to
	 * foreground first when needed.
	 */
	public void expand() {
		if (state != STATE_FLOATING) {
			return;
		}
		coordinator.runWhenAppResumed(() -> {
			// The state is checked again because the action may run much later, after the session
			// was expanded or dismissed.
			if (state == STATE_FLOATING) {
				content.onExpandRequested();
			}
		});
	}

	/**
	 * Removes the floating window and returns the session to the primary
	 * state, handing the surface texture to {@code consumeTexture}.
	 */
	public void completeExpand(Utilities.Callback<SurfaceTexture> consumeTexture) {
		if (state != STATE_FLOATING || floating == null) {
			return;
		}
		// The field and state are cleared before removal, so callbacks during removeForExpand see
		// a primary session with no window.
		FloatingHost floating = this.floating;
		this.floating = null;
		state = STATE_PRIMARY;
		floating.removeForExpand(consumeTexture);
		coordinator.invalidateSystem();
	}

	// endregion

	/**
	 * Terminates the session, closing the floating window if there is one.
	 */
	public void dismiss() {
		dismiss(true, false);
	}

	void dismissByUser(boolean animated) {
		dismiss(animated, true);
	}

	/** True when the session was dismissed by the user. */
	public boolean isDismissedByUser() {
		return dismissedByUser;
	}

	private void dismiss(boolean animated, boolean byUser) {
		if (state == STATE_DISMISSED) {
			return;
		}
		int fromState = state;
		// Marks the session dismissed first, so re-entrant dismiss or release calls return early.
		state = STATE_DISMISSED;
		dismissedByUser = byUser;
		if (floating != null) {
			FloatingHost floating = this.floating;
			this.floating = null;
			// Animates only if the window was actually floating. When there is a window, the
			// content is notified through the window's completion callback instead of directly.
			floating.dismiss(animated && fromState == STATE_FLOATING, content::onDismissed);
			coordinator.onSessionDismissed(this, fromState);
		} else {
			content.onDismissed();
			coordinator.onSessionDismissed(this, fromState);
		}
	}

	/**
	 * Ends the session: a non-primary session is dismissed, a primary one is
	 * unregistered without notifying the content.
	 */
	public void release() {
		if (state == STATE_DISMISSED) {
			return;
		}
		if (state != STATE_PRIMARY) {
			dismiss();
			return;
		}
		// A primary session is unregistered without calling content.onDismissed.
		state = STATE_DISMISSED;
		coordinator.onSessionDismissed(this, STATE_PRIMARY);
	}

	// region system presentation

	/**
	 * Enters the system pip mode for the session; returns whether it did.
	 */
	public boolean enterSystemPip() {
		// A dismissed session never enters system PiP. Otherwise the system host decides.
		return state != STATE_DISMISSED && coordinator.enterSystemPip(this);
	}

	// endregion

	/**
	 * Hides or shows the floating window.
	 */
	public void setFloatingHidden(boolean hidden) {
		if (floating != null) {
			floating.setHidden(hidden);
		}
	}

	// region content events

	/**
	 * Should be called when the content changes its state - to re-adjust
	 * the floating window and the system pip parameters.
	 */
	public void invalidate() {
		if (floating != null) {
			floating.invalidateState();
		}
		coordinator.invalidateSystem();
	}

	/** Called when the content's video has reached its end. */
	public void onVideoCompleted() {
		if (floating != null) {
			floating.onVideoCompleted();
		}
		coordinator.invalidateSystem();
	}

	/**
	 * Called when rewinding starts.
	 */
	public void onRewindStart(boolean forward) {
		if (floating != null) {
			floating.onRewindStart(forward);
		}
	}

	/** Called while rewinding with the current progress. */
	public void onRewindProgress(long timeDiff, float progress, boolean byBackSeek) {
		if (floating != null) {
			floating.onRewindProgress(progress, byBackSeek);
		}
	}

	/** Called when rewinding is canceled. */
	public void onRewindCanceled() {
		if (floating != null) {
			floating.onRewindCanceled();
		}
	}

	// endregion
}
