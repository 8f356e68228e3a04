// Stands in for me.vkryl.android.animator.ListAnimator (the messenger X utility library, served by
// no package registry); written from the callers in this project.
package me.vkryl.android.animator;

import android.graphics.RectF;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.vkryl.core.lambda.Destroyable;

/**
 * Lays a list of measurable items out in a row and animates changes: new items fade in, removed
 * items fade out in place (and are destroyed when gone), kept items slide to their new position.
 */
public class ListAnimator<T extends ListAnimator.Measurable> implements Iterable<ListAnimator.Entry<T>>, FactorAnimator.Target {

    public interface Measurable {
        int getWidth();

        int getHeight();
    }

    public interface Callback {
        void onItemsChanged(ListAnimator<?> animator);
    }

    public static final class Entry<T> {
        public final T item;
        private float fromLeft, toLeft, left;
        private float fromVisibility, toVisibility, visibility;
        private final RectF rect = new RectF();

        Entry(T item) {
            this.item = item;
        }

        public float getVisibility() {
            return visibility;
        }

        public RectF getRectF() {
            Measurable m = (Measurable) item;
            rect.set(left, 0, left + m.getWidth(), m.getHeight());
            return rect;
        }

        void apply(float fraction) {
            left = fromLeft + (toLeft - fromLeft) * fraction;
            visibility = fromVisibility + (toVisibility - fromVisibility) * fraction;
        }
    }

    public static final class Metadata {
        private float fromWidth, toWidth, totalWidth;
        private float fromVisibility, toVisibility, totalVisibility;

        public float getTotalWidth() {
            return totalWidth;
        }

        public float getTotalVisibility() {
            return totalVisibility;
        }

        void apply(float fraction) {
            totalWidth = fromWidth + (toWidth - fromWidth) * fraction;
            totalVisibility = fromVisibility + (toVisibility - fromVisibility) * fraction;
        }
    }

    private final Callback callback;
    private final FactorAnimator animator;
    private final ArrayList<Entry<T>> entries = new ArrayList<>();
    private final Metadata metadata = new Metadata();

    public ListAnimator(Callback callback, Interpolator interpolator, long duration) {
        this.callback = callback;
        this.animator = new FactorAnimator(0, this, interpolator, duration);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    private Entry<T> find(T item) {
        for (Entry<T> entry : entries) {
            if (entry.item.equals(item)) {
                return entry;
            }
        }
        return null;
    }

    public void reset(List<T> items, boolean animated) {
        animator.cancel();
        // Every entry starts from where it is drawn now.
        for (Entry<T> entry : entries) {
            entry.fromLeft = entry.left;
            entry.fromVisibility = entry.visibility;
            entry.toVisibility = 0f;
            entry.toLeft = entry.left;
        }
        metadata.fromWidth = metadata.totalWidth;
        metadata.fromVisibility = metadata.totalVisibility;

        ArrayList<Entry<T>> ordered = new ArrayList<>(items.size());
        float x = 0;
        for (T item : items) {
            Entry<T> entry = find(item);
            if (entry == null) {
                entry = new Entry<>(item);
                entry.fromLeft = entry.left = x;
                entry.fromVisibility = entry.visibility = 0f;
            }
            entry.toLeft = x;
            entry.toVisibility = 1f;
            ordered.add(entry);
            x += item.getWidth();
        }
        // Items that left the list keep their place and fade out after the kept ones.
        for (Entry<T> entry : entries) {
            if (entry.toVisibility == 0f && !ordered.contains(entry)) {
                ordered.add(entry);
            }
        }
        entries.clear();
        entries.addAll(ordered);
        metadata.toWidth = x;
        metadata.toVisibility = items.isEmpty() ? 0f : 1f;

        if (animated) {
            animator.forceFactor(0f);
            animator.animateTo(1f);
        } else {
            finish();
        }
    }

    private void finish() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry<T> entry = entries.get(i);
            entry.apply(1f);
            if (entry.toVisibility == 0f) {
                entries.remove(i);
                if (entry.item instanceof Destroyable) {
                    ((Destroyable) entry.item).performDestroy();
                }
            }
        }
        metadata.apply(1f);
    }

    @Override
    public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
        for (Entry<T> entry : entries) {
            entry.apply(factor);
        }
        metadata.apply(factor);
        callback.onItemsChanged(this);
    }

    @Override
    public void onFactorChangeFinished(int id, float finalFactor, FactorAnimator callee) {
        finish();
        callback.onItemsChanged(this);
    }

    @NonNull
    @Override
    public Iterator<Entry<T>> iterator() {
        return entries.iterator();
    }
}
