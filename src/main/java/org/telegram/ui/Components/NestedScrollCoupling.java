/*
 * Splits vertical nested-scroll deltas between an outer and an inner scroller so the two move as
 * one surface, and asks a Host to do all scrolling and position reads. preScroll runs before the
 * source child scrolls and claims part of dy for the other scroller. postScroll runs afterwards
 * and passes consumed or leftover distance across. The host's virtual offset counts distance that
 * belonged to the inner side but was not applied there, and it is paid back first when scrolling
 * reverses.
 */
package org.telegram.ui.Components;

/** Couples nested scrolling between an outer and an inner scrolling child, tracking a shared virtual offset. */
public final class NestedScrollCoupling {
    public interface Host {
        int scrollOuter(int dy);

        int scrollInner(int dy);

        float viewportTop();

        float sharedStartTop();

        float outerStopTop();

        float innerOffset();

        int virtualOffset();

        void virtualOffset(int offset);
    }

    private final Host host;

    public NestedScrollCoupling(Host host) {
        this.host = host;
    }

    /**
     * Rounded gap a − b, floored at 0: distance(10.6f, 3f) is 8 and distance(3f, 10f) is 0.
     */
    private int distance(float a, float b) {
        return Math.max(0, Math.round(a - b));
    }

    /**
     * How far top has risen above sharedStartTop, with top clamped at outerStopTop; with start 300
     * and stop 100, top 250 gives 50 and top 40 gives 200.
     */
    private int collapse(float top) {
        return distance(host.sharedStartTop(), Math.max(host.outerStopTop(), top));
    }

    public int preScroll(boolean sourceIsOuter, int dy) {
        if (dy == 0) return 0;
        if (!sourceIsOuter) {
            if (dy > 0) {
                return host.scrollOuter(Math.min(dy, distance(host.viewportTop(), host.sharedStartTop())));
            }
            // A negative inner delta first pays back the virtual offset, and the outer scroller
            // moves back no further than it has collapsed.
            int release = Math.min(-dy, host.virtualOffset());
            if (release > 0) {
                host.virtualOffset(host.virtualOffset() - release);
                host.scrollOuter(-Math.min(release, collapse(host.viewportTop())));
            }
            return -release;
        }
        if (dy > 0) {
            return distance(host.viewportTop(), host.outerStopTop()) == 0 ? host.scrollInner(dy) : 0;
        }
        int target = collapse(host.viewportTop());
        float absolute = host.innerOffset() + host.virtualOffset();
        // An infinite sum means the inner position is unknown, so all of dy is offered; otherwise
        // the inner scroller only returns as far as the collapse target.
        int used = Float.isInfinite(absolute) ? dy : -Math.min(-dy, distance(absolute, target));
        used = host.scrollInner(used);
        // A result above dy means some distance was left, so the remainder is offered once more if
        // the inner top is still past the target.
        if (used > dy) {
            float top = host.innerOffset() + host.virtualOffset();
            if (!Float.isInfinite(top) && top > target) used += host.scrollInner(-Math.min(used - dy, distance(top, target)));
        }
        return used;
    }

    public int postScroll(boolean sourceIsOuter, int dyConsumed, int dyUnconsumed) {
        if (sourceIsOuter) {
            float top = host.viewportTop();
            // Change in collapse over this outer step; the inner scroller follows it, and whatever
            // it cannot apply is added to virtualOffset.
            int sharedConsumed = collapse(top) - collapse(top + dyConsumed);
            if (sharedConsumed > 0) {
                int applied = host.scrollInner(sharedConsumed);
                host.virtualOffset(host.virtualOffset() + sharedConsumed - applied);
            } else if (sharedConsumed < 0) {
                int absorbed = Math.min(-sharedConsumed, host.virtualOffset());
                host.virtualOffset(host.virtualOffset() - absorbed);
                host.scrollInner(sharedConsumed + absorbed);
            }
            return dyUnconsumed > 0 && distance(host.viewportTop(), host.outerStopTop()) == 0 ? host.scrollInner(dyUnconsumed) : 0;
        }
        if (dyConsumed > 0) {
            host.scrollOuter(Math.min(dyConsumed, distance(host.viewportTop(), host.outerStopTop())));
        } else if (dyConsumed < 0) {
            float absolute = host.innerOffset() + host.virtualOffset();
            if (!Float.isInfinite(absolute)) {
                int target = collapse(host.viewportTop());
                host.scrollOuter(-Math.min(-dyConsumed, distance(target, absolute)));
            }
        }
        if (dyUnconsumed > 0) {
            int applied = host.scrollOuter(Math.min(dyUnconsumed, distance(host.viewportTop(), host.outerStopTop())));
            // Distance the outer scroller takes here is added to virtualOffset, so a later
            // negative inner delta in preScroll releases it.
            host.virtualOffset(host.virtualOffset() + applied);
            return applied;
        }
        if (dyUnconsumed < 0) return host.scrollOuter(dyUnconsumed);
        return 0;
    }
}
