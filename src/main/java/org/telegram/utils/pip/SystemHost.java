/*
 * Decides which session, if any, gets the activity's system picture-in-picture window, keeps the
 * activity's PictureInPictureParams in step with it, and moves the session's video into and out of
 * that window. update() picks a candidate through findCandidate() and applies params from
 * buildParams(), skipping the platform call while a string key of those params is unchanged. An
 * enter starts in startEnter() and finishes in completeEnter(). The way back goes through
 * exitToApp(), or through closeFromSystem() and then onSessionDismissed(). attach() must run
 * first, and detach() drops the receiver, layout, media session and session references.
 */
package org.telegram.utils.pip;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.PictureInPictureUiState;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.WindowVisibilityManager;

/**
 * Activity-level keeper of the PiP window shared by every {@link PipSession} on an
 * activity. Hosts at most one system window at a time.
 */
final class SystemHost {

    /**
     * Bounds on width divided by height; buildParams replaces any content ratio outside them with
     * 45:100 or 235:100.
     */
    private static final float MIN_RATIO = 0.45f;
    private static final float MAX_RATIO = 2.35f;

    /**
     * Action broadcasts carry this action and the action id extra; the receiver ignores intents
     * with any other action.
     */
    private static final String ACTION_INTENT = "org.telegram.utils.pip.ACTION";
    private static final String EXTRA_ACTION_ID = "action_id";

    /**
     * Source of the session list and the started state, and the target of invalidateSystem() after
     * every exit.
     */
    private final PipCoordinator coordinator;
    private Activity activity;
    private SystemPipLayout layout;
    private MediaSession mediaSession;
    private WindowVisibilityManager.Controller contentVisibility;
    private boolean receiverRegistered;

    /** Session that would enter system PiP, refreshed by {@link #update()}. */
    private PipSession candidate;
    /** Session currently rendered in the system window. */
    private PipSession active;
    /**
     * Surface moved into the layout for float-backed or in-app primary sessions; startEnter sets
     * at most one of this and activeSystemView, the other stays null.
     */
    private PipTextureView activeTarget;
    private View activeSystemView;
    /**
     * True from startEnter until completeEnter or exitToApp; while set, update() does not apply
     * params to the activity.
     */
    private boolean entering;
    /**
     * Set only by completeEnter; onSessionDismissed reads it to decide whether the task must go to
     * the back.
     */
    private boolean isInPip;
    /**
     * Set when update() finds a candidate, cleared when it finds none, and that one clearing also
     * resets the activity's params.
     */
    private boolean isOwner;

    // apply deduplication
    private final Rect tmpRect = new Rect();
    /**
     * Scratch objects reused by getSourceRect to avoid allocations on each update.
     */
    private final RectF tmpRectF = new RectF();
    private final int[] tmpLocation = new int[2];
    /**
     * Source rect hint from the last buildParams call made outside the system state; lastHintValid
     * says whether it may be used.
     */
    private final Rect lastHint = new Rect();
    private final StringBuilder keyBuilder = new StringBuilder();
    /**
     * Key built beside each params object; appliedParamsKey is the key last sent to the activity,
     * and null forces the next apply.
     */
    private String paramsKey;
    private String appliedParamsKey;
    private boolean lastHintValid;
    /**
     * Reused list that the content fills with its actions; buildActions clears it before and after
     * use.
     */
    private final ArrayList<PipAction> actionsTmp = new ArrayList<>();

    SystemHost(PipCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Must be called before update or any entry method, since all of them return early while
     * activity is null.
     */
    void attach(Activity activity, WindowVisibilityManager.Controller visibility) {
        this.activity = activity;
        this.contentVisibility = visibility;
        // The new activity has no params from this host yet, so the next applyParams must not be
        // skipped as a duplicate.
        appliedParamsKey = null;

        layout = new SystemPipLayout(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layout);
    }

    void detach() {
        releaseMediaSession();
        // The receiver is only registered once buildActions produced an action, so unregistering
        // happens only in that case; failures are logged.
        if (receiverRegistered && activity != null) {
            receiverRegistered = false;
            try {
                activity.unregisterReceiver(actionReceiver);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (layout != null) {
            AndroidUtilities.removeFromParent(layout);
            layout = null;
        }
        if (contentVisibility != null) {
            contentVisibility.destroy();
            contentVisibility = null;
        }
        // Drops every session reference, so a later attach starts with no candidate and no active
        // session.
        activity = null;
        candidate = null;
        active = null;
        activeTarget = null;
        isOwner = false;
    }

    /** Whether this host currently owns the activity's single system PiP slot. */
    boolean isOwner() {
        return isOwner;
    }

    /**
     * With an active session, only its params (skipped while entering) and media session are
     * refreshed. Otherwise a new candidate is chosen and its params applied, and the media session
     * is released because none is shown outside system PiP.
     */
    void update() {
        // PictureInPictureParams needs API 26, so older releases do nothing here.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (active != null) {
            if (!entering) {
                applyParams(active);
            }
            updateMediaSession(active);
            return;
        }
        candidate = findCandidate();
        if (candidate != null) {
            isOwner = true;
            applyParams(candidate);
        } else if (isOwner) {
            isOwner = false;
            appliedParamsKey = null;
            AndroidUtilities.resetPictureInPictureParams(activity);
        }
        releaseMediaSession();
    }

    /**
     * Three passes in falling precedence, each walking the list from its end. The first returns
     * the first match it meets; the others keep the highest priority, and because the comparison
     * is strict a tie goes to the later session: with A and B both at priority 2 at indexes 0 and
     * 1, B is met first and A never replaces it.
     */
    private PipSession findCandidate() {
        // with the overlay permission granted, system PiP is not used
        if (!PipEnvironment.canUseSystemPip(activity) || PipEnvironment.canDrawOverlays(activity)) {
            return null;
        }

        ArrayList<PipSession> sessions = coordinator.getSessions();
        // a visible in-app primary wins system PiP
        for (int i = sessions.size() - 1; i >= 0; i--) {
            PipSession s = sessions.get(i);
            if (canUseSystem(s) && s.state == PipSession.STATE_PRIMARY
                    && s.content.getFloatingView() == null && s.content.isPrimaryVisible()
                    && s.content.needsPipOutsideApp()) {
                return s;
            }
        }
        // next, the highest-priority session floating inside the app window
        PipSession best = null;
        for (int i = sessions.size() - 1; i >= 0; i--) {
            PipSession s = sessions.get(i);
            if (!canUseSystem(s) || s.state != PipSession.STATE_FLOATING
                    || !s.content.needsPipOutsideApp()) {
                continue;
            }
            // A session counts as floating inside the app when its float window is neither an
            // overlay nor holding a floating view, or, without a float window, when it floats on
            // its own and not as an overlay.
            boolean outside = s.floating != null
                    ? (!s.floating.isOverlay() && !s.floating.hasFloatingView())
                    : (s.ownFloating && !s.ownFloatingOverlay);
            if (outside && (best == null || s.content.getPriority() > best.content.getPriority())) {
                best = s;
            }
        }
        if (best != null) {
            return best;
        }
        // last, in-app sessions that can enter without their UI shown
        for (int i = sessions.size() - 1; i >= 0; i--) {
            PipSession s = sessions.get(i);
            if (canUseSystem(s) && s.state == PipSession.STATE_PRIMARY
                    && s.content.canEnterWithoutUi()
                    && s.content.needsPipOutsideApp()
                    && (best == null || s.content.getPriority() > best.content.getPriority())) {
                best = s;
            }
        }
        return best;
    }

    /** Sessions with floating shape 1 never use the system window. */
    private static boolean canUseSystem(PipSession session) {
        return session.content.getFloatingShape() != 1;
    }

    /**
     * Updates the whole picture-in-picture params object.
     * Has to be called for any change to keep it accurate.
     */
    private void applyParams(PipSession session) {
        // Params are built on every call, which also refreshes paramsKey and lastHint, but they
        // reach the activity only when the key differs from the last applied one.
        PictureInPictureParams params = buildParams(session);
        if (paramsKey != null && paramsKey.equals(appliedParamsKey)) {
            return;
        }
        appliedParamsKey = paramsKey;
        AndroidUtilities.setPictureInPictureParams(activity, params);
    }

    /**
     * Builds the params and, in the same pass, their key from the aspect ratio, hint, action
     * titles and enabled flags, and the auto-enter flag.
     */
    private PictureInPictureParams buildParams(PipSession session) {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        keyBuilder.setLength(0);

        int cw = session.content.getContentWidth();
        int ch = session.content.getContentHeight();
        // Without a positive width and height no ratio is set and none enters the key. Example:
        // 1080x1920 gives 0.5625 and stays 1080/1920; 400x1200 gives 0.33 and becomes 45/100;
        // 2560x1000 gives 2.56 and becomes 235/100.
        if (cw > 0 && ch > 0) {
            float ratio = (float) cw / ch;
            Rational rational;
            if (ratio < MIN_RATIO) {
                rational = new Rational(45, 100);
            } else if (ratio > MAX_RATIO) {
                rational = new Rational(235, 100);
            } else {
                rational = new Rational(cw, ch);
            }
            builder.setAspectRatio(rational);
            keyBuilder.append(rational);
        }

        // source rect hint while not in system PiP, last known rect otherwise
        if (session.state != PipSession.STATE_SYSTEM) {
            // After startEnter sets the system state this is no longer run, so the hint keeps the
            // rect found just before the enter.
            lastHintValid = getSourceRect(session, lastHint);
        }
        if (lastHintValid) {
            builder.setSourceRectHint(lastHint);
            keyBuilder.append('|').append(lastHint.toShortString());
        }

        ArrayList<RemoteAction> actions = buildActions(session);
        builder.setActions(actions);
        for (int i = 0; i < actions.size(); i++) {
            RemoteAction remoteAction = actions.get(i);
            // Icons and pending intents are not in the key, so only a change of title or enabled
            // flag makes applyParams send new actions.
            keyBuilder.append('|').append(remoteAction.getTitle()).append(remoteAction.isEnabled());
        }

        // auto-enter is enabled only while not in system PiP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean autoEnter = PipEnvironment.useAutoEnter() && session.state != PipSession.STATE_SYSTEM;
            builder.setAutoEnterEnabled(autoEnter);
            keyBuilder.append('|').append(autoEnter);
        }

        paramsKey = keyBuilder.toString();
        return builder.build();
    }

    /**
     * The content may return at most the activity's allowed number of actions. Each action's id is
     * both the broadcast request code and its extra, so distinct ids get distinct pending intents,
     * and FLAG_UPDATE_CURRENT refreshes their extras.
     */
    private ArrayList<RemoteAction> buildActions(PipSession session) {
        ArrayList<RemoteAction> res = new ArrayList<>();
        actionsTmp.clear();
        session.content.getSystemActions(actionsTmp, activity.getMaxNumPictureInPictureActions());
        for (int i = 0; i < actionsTmp.size(); i++) {
            PipAction action = actionsTmp.get(i);
            Intent intent = new Intent(ACTION_INTENT);
            // Limits delivery to this app's own package.
            intent.setPackage(activity.getPackageName());
            intent.putExtra(EXTRA_ACTION_ID, action.id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, action.id, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteAction remoteAction = new RemoteAction(
                    Icon.createWithResource(activity, action.iconRes),
                    action.title, action.title, pendingIntent);
            remoteAction.setEnabled(action.enabled);
            res.add(remoteAction);
        }
        actionsTmp.clear();
        // The receiver is registered once, the first time an action exists, and stays until
        // detach().
        if (!res.isEmpty() && !receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter(ACTION_INTENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered as not exported, so only broadcasts from
                // this app reach it.
                activity.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(actionReceiver, filter);
            }
        }
        return res;
    }

    // --- entering ---

    /** Enters system PiP right away with the given session. */
    boolean enterNow(PipSession session) {
        // Refuses when another session is already active, so only one session uses the system
        // window at a time.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || active != null || !PipEnvironment.canUseSystemPip(activity)
                || !canUseSystem(session)) {
            return false;
        }
        // Params are built before startEnter switches the session to the system state, so the hint
        // still reflects its on-screen position.
        PictureInPictureParams params = buildParams(session);
        startEnter(session);
        try {
            if (activity.enterPictureInPictureMode(params)) {
                return true;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        // A refused or failed request undoes startEnter and gives playback back to the app.
        exitToApp();
        return false;
    }

    /**
     * Writes on-screen rect of the session's video into {@code out}, in decor coordinates.
     */
    private boolean getSourceRect(PipSession session, Rect out) {
        // Returns false when no usable hint exists: no activity, an empty rect, no overlap with
        // the decor view, or a clipped rect whose ratio differs from the source by 2% or more.
        if (activity == null) {
            return false;
        }
        if (session.isFloating()) {
            session.floating.getRect(tmpRectF);
            tmpRectF.round(out);
        } else {
            session.content.getPrimaryVideoRect(out);
        }
        if (out.isEmpty()) {
            return false;
        }
        // convert screen coordinates to decor coordinates
        View decor = activity.getWindow().getDecorView();
        decor.getLocationOnScreen(tmpLocation);
        // Example: a video at screen (0,300)-(1080,908) with the decor view at screen (0,100)
        // becomes (0,200)-(1080,808).
        out.offset(-tmpLocation[0], -tmpLocation[1]);

        // the clipped hint has to keep the source ratio
        float srcRatio = (float) out.width() / out.height();
        // Example: (-540,100)-(540,708) has ratio 1.78; clipped to (0,100)-(540,708) it has 0.89,
        // off by about 50%, so the hint is rejected.
        if (!out.intersect(0, 0, decor.getWidth(), decor.getHeight())) {
            return false;
        }
        float clippedRatio = (float) out.width() / out.height();
        return Math.abs(clippedRatio / srcRatio - 1f) < 0.02f;
    }

    /** Creates a {@link MediaSession} so the system PiP window shows transport controls for the session's player. */
    private void updateMediaSession(PipSession session) {
        // The same player keeps the current session; a different or missing player releases it
        // first.
        Player player = session != null ? session.content.getMediaSessionPlayer() : null;
        if (player == null) {
            releaseMediaSession();
            return;
        }
        if (mediaSession != null && mediaSession.getPlayer() == player) {
            return;
        }
        releaseMediaSession();
        try {
            // If building fails, the error is logged and mediaSession stays null until the next
            // call.
            mediaSession = new MediaSession.Builder(activity, player)
                    .setId("utils-pip-media-session")
                    .build();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    /** Explicit entry when auto-enter is not used. */
    void onUserLeaveHint() {
        // Used only when auto-enter is off; update() refreshes the candidate and applies its
        // params before the request.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || PipEnvironment.useAutoEnter() || active != null) {
            return;
        }
        update();
        if (candidate == null) {
            return;
        }
        // Built before startEnter for the same reason as in enterNow, and the enter is undone if
        // the request is refused or throws.
        PictureInPictureParams params = buildParams(candidate);
        startEnter(candidate);
        try {
            if (!activity.enterPictureInPictureMode(params)) {
                exitToApp();
            }
        } catch (Exception e) {
            FileLog.e(e);
            exitToApp();
        }
    }

    /** Starts the enter when the activity auto-entered PiP. */
    void onPause() {
        // With auto-enter the system enters PiP by itself, so the handoff starts here if it has
        // not started yet.
        if (activity != null && PipEnvironment.useAutoEnter() && active == null
                && candidate != null && AndroidUtilities.isInPictureInPictureMode(activity)) {
            startEnter(candidate);
        }
    }

    void onResume() {
        // detects cases when the system closes the host
        if (active != null && activity != null && !AndroidUtilities.isInPictureInPictureMode(activity)) {
            exitToApp();
        }
    }

    void onStop() {
    }

    void onPictureInPictureUiStateChanged(Object state) {
        // On API 35 and later this signal can start the handoff before the mode change is
        // reported; other values are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && state instanceof PictureInPictureUiState
                && ((PictureInPictureUiState) state).isTransitioningToPip()
                && active == null && candidate != null) {
            startEnter(candidate);
        }
    }

    void onPictureInPictureModeChanged(boolean inPip) {
        // startEnter may still leave active null when the layout or activity is gone, and then
        // nothing more is done.
        if (active == null) {
            // the enter may not have been started yet
            if (inPip && candidate != null) {
                startEnter(candidate);
            }
            if (active == null) {
                return;
            }
        }
        if (inPip) {
            completeEnter();
        } else if (coordinator.isActivityStarted()) {
            exitToApp();
        } else {
            // the activity is not started, so the window was closed
            closeFromSystem();
        }
    }

    /**
     * The hint is computed before the state changes, and the state before the enter is saved so
     * exitToApp can restore it.
     */
    private void startEnter(PipSession session) {
        if (layout == null || activity == null) {
            return;
        }
        PipCoordinator.log("system: start enter, from state " + session.state);
        Rect hint = new Rect();
        if (!getSourceRect(session, hint)) {
            hint.setEmpty();
        }

        active = session;
        candidate = null;
        entering = true;
        session.stateBeforeSystem = session.state;

        // Only sessions without a float window are asked for a system view; the content may still
        // return null.
        View systemView = session.floating == null
                ? session.content.createSystemView(activity) : null;

        // without a hint the system view stays invisible and the content visible until the enter completes
        boolean hideBeforeAnimation = systemView != null && hint.isEmpty();
        // With a hint the content is hidden now; without one completeEnter hides it.
        if (contentVisibility != null && !hideBeforeAnimation) {
            contentVisibility.setHidden(true);
        }

        PipTextureView surface = null;
        if (systemView != null) {
            // content draws itself, activity window stays a dumb surface
            if (hideBeforeAnimation) {
                systemView.setVisibility(View.INVISIBLE);
            }
            layout.setTarget(systemView, hint);
            session.content.onSystemEnter(systemView);
        } else if (session.state == PipSession.STATE_FLOATING && session.floating != null) {
            // float-backed session, one surface shared between windows
            surface = session.floating.detachForSystem();
            layout.setTarget(surface, hint);
        } else {
            // in-app primary, a fresh surface gets a handoff from the content
            surface = new PipTextureView(activity);
            layout.setTarget(surface, hint);
            session.content.releasePrimary(surface);
        }
        // Keeps the layout above the decor view's other children.
        layout.bringToFront();

        activeTarget = surface;
        activeSystemView = systemView;
        // Set last: from here buildParams keeps the stored hint and auto-enter is turned off in
        // new params.
        session.state = PipSession.STATE_SYSTEM;
        updateMediaSession(session);
    }

    /** The window is in PiP: finishes the enter. */
    private void completeEnter() {
        PipCoordinator.log("system: complete enter");
        isInPip = true;

        // onSystemEntered is called only for the first completion after startEnter, while entering
        // is still true.
        if (entering && active != null && activeSystemView != null) {
            active.content.onSystemEntered(activeSystemView);
        }

        // params are not applied while entering, so apply them now
        if (entering) {
            entering = false;
            if (active != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applyParams(active);
            }
        }
        // Runs on every completion, which also covers the case where startEnter left the content
        // visible.
        if (contentVisibility != null) {
            contentVisibility.setHidden(true);
        }
        if (activeSystemView != null) {
            activeSystemView.setVisibility(View.VISIBLE);
        }
        if (layout != null) {
            layout.requestLayout();
        }
    }

    // --- exit ---

    /** The system window closed and playback comes back to the app. */
    private void exitToApp() {
        // Fields are cleared before the content callbacks and invalidateSystem, so anything those
        // trigger finds no active session.
        PipSession session = active;
        PipTextureView surface = activeTarget;
        View systemView = activeSystemView;
        PipCoordinator.log("system: exit to app");

        Bitmap lastFrame = null;
        // The last frame is copied only for in-app primary sessions on a texture surface, since
        // float-backed sessions keep their surface; a failed copy is logged and leaves it null.
        if (session != null && systemView == null && surface != null && session.stateBeforeSystem != PipSession.STATE_FLOATING
                && surface.isAvailable()) {
            try {
                lastFrame = surface.getBitmap();
            } catch (Throwable e) {
                FileLog.e(e);
            }
        }

        active = null;
        activeTarget = null;
        activeSystemView = null;
        isInPip = false;
        entering = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
        if (layout != null) {
            layout.setTarget(null, null);
        }

        // A session that drew its own view gets its earlier state back and releases that view.
        if (session != null && systemView != null) {
            session.state = session.stateBeforeSystem;
            session.content.onSystemExit(systemView);
            session.content.releaseSystemView(systemView);
            coordinator.invalidateSystem();
            return;
        }
        if (session != null && surface != null) {
            if (session.stateBeforeSystem == PipSession.STATE_FLOATING && session.floating != null) {
                session.state = PipSession.STATE_FLOATING;
                session.floating.attachAfterSystem(surface);
            } else {
                session.state = PipSession.STATE_PRIMARY;
                // If the surface has no texture, API 26 and later supply a fresh detached one;
                // below that restorePrimary is skipped.
                SurfaceTexture surfaceTexture = surface.takeSurfaceTexture();
                if (surfaceTexture == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    surfaceTexture = new SurfaceTexture(false);
                }
                if (surfaceTexture != null) {
                    session.content.restorePrimary(surfaceTexture, lastFrame);
                }
            }
            coordinator.invalidateSystem();
            return;
        }
        // Reached when there was no session or no surface, so the coordinator is invalidated on
        // every path.
        coordinator.invalidateSystem();
    }

    /** The user closed the system window itself, the whole PiP session goes away. */
    private void closeFromSystem() {
        // active stays set here, because dismiss() leads to onSessionDismissed, which releases it.
        PipCoordinator.log("system: closed by the user");
        isInPip = false;
        entering = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
        // the host state is released in onSessionDismissed()
        if (active != null) {
            active.dismiss();
        }
    }

    /** A session dismissed, releases whatever this host holds for it. */
    void onSessionDismissed(PipSession session, int fromState) {
        // Called for any dismissed session; only the active one leads to releasing host resources.
        if (session == candidate) {
            candidate = null;
        }
        if (session != active) {
            return;
        }
        PipTextureView surface = activeTarget;
        View systemView = activeSystemView;
        active = null;
        activeTarget = null;
        activeSystemView = null;
        if (layout != null) {
            layout.setTarget(null, null);
        }
        if (surface != null) {
            // The surface is not handed back to the content on dismiss, so its texture is released
            // here.
            surface.releaseSurfaceTexture();
        }
        if (systemView != null) {
            session.content.releaseSystemView(systemView);
        }
        // dismissed while the window is in PiP, move the task to the back
        if (activity != null && isInPip && AndroidUtilities.isInPictureInPictureMode(activity)) {
            activity.moveTaskToBack(false);
        }
        // Cleared only after the check above, which needs the old value.
        isInPip = false;
        if (contentVisibility != null) {
            contentVisibility.setHidden(false);
        }
    }

    /**
     * Sends the action id, or -1 if the extra is missing, to the active session, else to the
     * candidate.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_INTENT.equals(intent.getAction())) {
                return;
            }
            // falls back to the candidate when no session is active
            PipSession target = active != null ? active : candidate;
            if (target != null) {
                target.content.onSystemAction(intent.getIntExtra(EXTRA_ACTION_ID, -1));
            }
        }
    };
}
