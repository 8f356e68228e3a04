package org.telegram.utils.glass;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.utils.glass.positions.GlassPositionsArray;
import org.telegram.utils.glass.source.GlassSourceColor;

/**
 * One per screen. Keeps the screen's glass drawables and the sources they read in step: before
 * each frame it refreshes the colour sources, moves every drawable's source offset to where its
 * view is, tells the listener what changed (so the capture can be redone) and re-records the
 * display lists that need it.
 * <p>
 * Positions are in window coordinates; the capture root is expected at the window's origin, as a
 * screen's content view is.
 */
public class GlassEngine {

    /** The content under the glass changed: capture again at the same positions. */
    public static final int INVALIDATE_CONTENT = 1;
    /** A drawable moved or changed size. */
    public static final int INVALIDATE_POSITIONS = 2;
    /** Drawables were added, or their visibility or display-list need changed. */
    public static final int INVALIDATE_DRAWABLES = 4;

    public interface ThemedColorDelegate {
        int getThemedColor();
    }

    public interface GlassInvalidationListener {
        void onGlassInvalidated(int invalidateFlags);
    }

    /**
     * Blur needs RenderEffect (API 31), liquid glass a runtime shader (API 33). Nothing in the app
     * changes them yet, so the generation stays at its first value; drawables poll it all the same.
     */
    private static final GlassSettings currentSettings = new GlassSettings(Build.VERSION.SDK_INT >= 31, Build.VERSION.SDK_INT >= 33);
    private static final int settingsGenerationId = 1;

    /** Never null. */
    public static GlassSettings getCurrentGlassSettings() {
        return currentSettings;
    }

    public static int getGlassSettingsGenerationId() {
        return settingsGenerationId;
    }

    private static final class Registered {
        final View view;
        final GlassDrawable drawable;
        boolean visible;

        Registered(View view, GlassDrawable drawable) {
            this.view = view;
            this.drawable = drawable;
        }
    }

    private static final class ColorSource {
        final GlassSourceColor source;
        final ThemedColorDelegate delegate;

        ColorSource(GlassSourceColor source, ThemedColorDelegate delegate) {
            this.source = source;
            this.delegate = delegate;
        }
    }

    private final ArrayList<Registered> drawables = new ArrayList<>();
    private final ArrayList<ColorSource> colorSources = new ArrayList<>();
    private final ArrayList<View> scrolledViews = new ArrayList<>();
    private GlassInvalidationListener listener;

    private int pendingFlags = INVALIDATE_CONTENT | INVALIDATE_POSITIONS | INVALIDATE_DRAWABLES;
    private int scrollOffsetX, scrollOffsetY;
    private final GlassCaptureSignature contentSignature = new GlassCaptureSignature();
    private final GlassCaptureSignature positionsSignature = new GlassCaptureSignature();
    private final int[] location = new int[2];
    private final Rect tmpRect = new Rect();

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        update();
        return true;
    };

    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            listen(v);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            v.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            for (Registered r : drawables) {
                if (r.view != v && r.view.isAttachedToWindow()) listen(r.view);
            }
            for (View s : scrolledViews) {
                if (s != v && s.isAttachedToWindow()) listen(s);
            }
        }
    };

    public void setGlassInvalidationListener(GlassInvalidationListener listener) {
        this.listener = listener;
    }

    public void addColorSource(GlassSourceColor source, ThemedColorDelegate delegate) {
        colorSources.add(new ColorSource(source, delegate));
    }

    public void addScrolledView(View view) {
        if (!scrolledViews.contains(view)) {
            scrolledViews.add(view);
            listen(view);
            pendingFlags |= INVALIDATE_CONTENT;
        }
    }

    public void registerDrawable(View view, GlassDrawable drawable) {
        for (Registered r : drawables) {
            if (r.drawable == drawable && r.view == view) return;
        }
        drawables.add(new Registered(view, drawable));
        drawable.setGlassSettings(currentSettings);
        listen(view);
        pendingFlags |= INVALIDATE_DRAWABLES;
    }

    private void listen(View view) {
        // A detached view's observer is merged into the window's one when it attaches.
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.removeOnPreDrawListener(preDrawListener);
        observer.addOnPreDrawListener(preDrawListener);
        view.removeOnAttachStateChangeListener(attachListener);
        view.addOnAttachStateChangeListener(attachListener);
    }

    /** The content under the glass changed: the next frame captures it again. */
    public void invalidate() {
        pendingFlags |= INVALIDATE_CONTENT;
        for (Registered r : drawables) {
            r.view.invalidate();
        }
    }

    public int getScrollOffsetX() {
        return scrollOffsetX;
    }

    public int getScrollOffsetY() {
        return scrollOffsetY;
    }

    /**
     * True while a scrolled view shows an end of its content, where a downsampled capture would
     * smear the edge.
     */
    public boolean hasScrollEdges() {
        for (View v : scrolledViews) {
            if (v.isShown() && (!v.canScrollVertically(-1) || !v.canScrollVertically(1))) {
                return true;
            }
        }
        return false;
    }

    public GlassPositionsArray getAllVisibleDrawablesWithDisplayListPositionsMerged() {
        GlassPositionsArray array = new GlassPositionsArray();
        for (Registered r : drawables) {
            if (!r.visible || !r.drawable.shouldHaveDisplayList()) continue;
            array.addMerged(positionOf(r));
        }
        return array;
    }

    private RectF positionOf(Registered r) {
        GlassDrawable d = r.drawable;
        if (!d.getReservedBounds(tmpRect)) {
            d.getBoundsWithPaddingInset(tmpRect);
        }
        RectF rect = new RectF(tmpRect);
        rect.inset(-d.getOutsetX(), -d.getOutsetY());
        rect.offset(d.getSourceOffsetX(), d.getSourceOffsetY());
        return rect;
    }

    private void readScrollOffsets() {
        int x = 0, y = 0;
        for (View v : scrolledViews) {
            if (v instanceof RecyclerView) {
                x += ((RecyclerView) v).computeHorizontalScrollOffset();
                y += ((RecyclerView) v).computeVerticalScrollOffset();
            } else {
                x += v.getScrollX();
                y += v.getScrollY();
            }
        }
        scrollOffsetX = x;
        scrollOffsetY = y;
        // the scroll and the scrolled views' own moves (translation, size, visibility) change what is captured
        contentSignature.begin();
        contentSignature.add(x);
        contentSignature.add(y);
        for (View v : scrolledViews) {
            contentSignature.add(v);
        }
        if (contentSignature.end()) {
            pendingFlags |= INVALIDATE_CONTENT;
        }
    }

    /** Runs before each frame. */
    void update() {
        for (ColorSource c : colorSources) {
            int color = c.delegate.getThemedColor();
            if (c.source.getColor() != color) {
                c.source.setColor(color);
                pendingFlags |= INVALIDATE_CONTENT;
                for (Registered r : drawables) {
                    r.drawable.updateColors();
                }
            }
        }
        readScrollOffsets();

        positionsSignature.begin();
        for (Registered r : drawables) {
            r.drawable.setGlassSettings(currentSettings);
            boolean visible = r.view.isAttachedToWindow() && r.view.isShown() && !r.drawable.getBounds().isEmpty();
            if (visible != r.visible) {
                r.visible = visible;
                pendingFlags |= INVALIDATE_DRAWABLES;
            }
            if (!visible) continue;
            r.view.getLocationInWindow(location);
            r.drawable.setSourceOffset(location[0] - r.view.getScrollX(), location[1] - r.view.getScrollY());
            if (r.drawable.shouldHaveDisplayList()) {
                RectF position = positionOf(r);
                positionsSignature.add(position.left);
                positionsSignature.add(position.top);
                positionsSignature.add(position.right);
                positionsSignature.add(position.bottom);
            }
        }
        if (positionsSignature.end()) {
            pendingFlags |= INVALIDATE_POSITIONS;
        }

        final int flags = pendingFlags;
        pendingFlags = 0;
        if (flags != 0 && listener != null) {
            listener.onGlassInvalidated(flags);
        }
        for (Registered r : drawables) {
            if (!r.visible || !r.drawable.shouldHaveDisplayList()) continue;
            if (flags != 0 || r.drawable.isInvalidated() || !r.drawable.hasDisplayList()) {
                r.drawable.buildDisplayList();
                r.view.invalidate();
            }
        }
    }
}
