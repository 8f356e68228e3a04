/*
 * Drives the shared PipCoordinator through a Robolectric activity with the picture-in-picture
 * feature switched on, checking floating sessions and system picture-in-picture. setUp passes the
 * coordinator the activity's create, start and resume in that order, and tearDown its destroy, so
 * each test begins with the coordinator bound to a fresh HostActivity. A stub PipContent reports
 * fixed sizes and one action and counts dismissals and restores, which the tests read after
 * letting the main looper run. The last test swaps in LaunchActivity to show that it forwards its
 * own lifecycle and mode changes.
 */
package org.telegram.utils.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.util.Rational;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.utils.WindowVisibilityManager;
import org.telegram.ui.LaunchActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PipCoordinatorTest {

    /**
     * Keeps the last params the coordinator pushes in a field without calling super, and uses a
     * plain FrameLayout as content so the tests can read its visibility.
     */
    public static class HostActivity extends Activity {
        PictureInPictureParams params;
        FrameLayout content;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            content = new FrameLayout(this);
            setContentView(content);
        }

        @Override
        public void setPictureInPictureParams(PictureInPictureParams params) {
            this.params = params;
        }
    }

    /**
     * Fixed 300x200 primary rect, 1500x1000 content size, one pause action and needsPipOutsideApp
     * true; dismissed and restored count callbacks, and primaryVisible is set per test.
     */
    static class Content implements PipContent {
        int dismissed;
        int restored;
        boolean primaryVisible;

        @Override public boolean isPrimaryVisible() { return primaryVisible; }
        @Override public void getPrimaryVideoRect(Rect out) { out.set(0, 0, 300, 200); }
        @Override public void getSystemActions(List<PipAction> out, int maxActions) { out.add(new PipAction(1, android.R.drawable.ic_media_pause, "Pause", true)); }
        @Override public void onExpandRequested() {}
        @Override public void onDismissed() { dismissed++; }
        @Override public void play() {}
        @Override public void pause() {}
        @Override public void seekTo(long position) {}
        @Override public long getCurrentPosition() { return 0; }
        @Override public long getDuration() { return 0; }
        @Override public boolean isPlaying() { return true; }
        @Override public boolean isCompleted() { return false; }
        @Override public int getContentWidth() { return 1500; }
        @Override public int getContentHeight() { return 1000; }
        @Override public float getBufferedProgress() { return 0; }
        @Override public boolean needsPipOutsideApp() { return true; }
        @Override public void releasePrimary(PipTextureView view) {}
        @Override public void restorePrimary(SurfaceTexture surfaceTexture) { restored++; }
    }

    private HostActivity activity;
    /**
     * One instance serves every test, which is why tearDown must detach each activity before the
     * next setUp.
     */
    private final PipCoordinator coordinator = PipCoordinator.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // The controller is built over activity.content, the view whose visibility the second test
        // checks.
        coordinator.onActivityCreate(activity, new WindowVisibilityManager(activity.content).createController());
        coordinator.onActivityStart(activity);
        coordinator.onActivityResume(activity);
    }

    @After
    public void tearDown() {
        coordinator.onActivityDestroy(activity);
    }

    @Test
    public void floatingSessionsOfOneShapeReplaceEachOtherAndDismissOnce() {
        Content first = new Content();
        PipSession session = coordinator.register(first);
        // A null return here would mean the first session never started floating.
        assertNotNull(session.startFloating(activity, null, false));
        assertEquals(PipSession.STATE_FLOATING, session.getState());
        assertTrue(session.isFloating());

        Content second = new Content();
        PipSession other = coordinator.register(second);
        // A second session of the same shape takes the floating slot from the first instead of
        // sitting beside it.
        other.startFloating(activity, null, false);
        // Dismissal callbacks are counted only after a second of queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(1, first.dismissed);
        assertFalse(session.isAlive());
        assertSame(other, coordinator.findFloating());

        other.dismiss();
        // The second dismiss must not reach onDismissed again, as the count of 1 below shows.
        other.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(1, second.dismissed);
        assertNull(coordinator.findFloating());
    }

    @Test
    public void visiblePrimaryGetsSystemPipParamsAndHidesTheAppWhileInPip() {
        Content content = new Content();
        content.primaryVisible = true;
        PipSession session = coordinator.register(content);
        // Registering a session whose primary is visible already pushes params; the aspect comes
        // from the 1500x1000 content size, not the 300x200 rect, and Rational reduces both sides
        // to 3:2 for the comparison.
        assertEquals(new Rational(1500, 1000), activity.params.getAspectRatio());
        assertEquals(1, activity.params.getActions().size());

        assertTrue(session.enterSystemPip());
        // The test plays the system's part by reporting the mode change by hand.
        coordinator.onPictureInPictureModeChanged(true);
        assertEquals(PipSession.STATE_SYSTEM, session.getState());
        assertEquals(View.INVISIBLE, activity.content.getVisibility());

        // Leaving picture-in-picture returns the session to STATE_PRIMARY, shows the content again
        // and hands the surface back through restorePrimary exactly once.
        coordinator.onPictureInPictureModeChanged(false);
        assertEquals(PipSession.STATE_PRIMARY, session.getState());
        assertEquals(View.VISIBLE, activity.content.getVisibility());
        assertEquals(1, content.restored);
    }

    @Test
    public void launchActivityPassesItsLifecycleToTheCoordinator() {
        // The HostActivity from setUp is detached first so that LaunchActivity becomes the
        // coordinator's activity.
        coordinator.onActivityDestroy(activity);
        org.robolectric.android.controller.ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity launch = controller.get();
        shadowOf(launch.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        Content content = new Content();
        content.primaryVisible = true;
        PipSession session = coordinator.register(content);
        assertTrue(session.enterSystemPip());
        // Called on the activity rather than the coordinator, so the state change below shows
        // LaunchActivity forwards it.
        launch.onPictureInPictureModeChanged(true, launch.getResources().getConfiguration());
        // The first child of android.R.id.content is the app's own root view, the one expected to
        // be hidden.
        View appContent = ((android.view.ViewGroup) launch.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PipSession.STATE_SYSTEM, session.getState());
        assertEquals(View.INVISIBLE, appContent.getVisibility());
        // Destroying LaunchActivity and building a new HostActivity leaves tearDown a live
        // activity to detach.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }
}
