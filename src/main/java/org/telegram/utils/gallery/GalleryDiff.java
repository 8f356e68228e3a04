/*
 * Builds and replays an edit script between two GalleryItem arrays sorted by
 * GalleryItem.compareOrder. compute walks both arrays in one merge pass, and Builder coalesces
 * adjacent single-item steps into (type, position, count) triples. Each position assumes all
 * earlier ops are already applied, in order. dispatch replays the ops to a Receiver, and applyTo
 * rebuilds the target list from the source list the same way.
 */
package org.telegram.utils.gallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GalleryDiff {

    public static final int REMOVE = 0;
    public static final int INSERT = 1;
    public static final int CHANGE = 2;

    // Triples of (type, position, count)
    private final int[] ops;
    /**
     * Only the first opCount triples are valid, because ops keeps Builder's spare capacity.
     */
    private final int opCount;
    /**
     * Item totals per type, counted before coalescing, so they equal the sums of the counts of
     * each type.
     */
    public final int removed;
    public final int inserted;
    public final int changed;

    private GalleryDiff(int[] ops, int opCount, int removed, int inserted, int changed) {
        this.ops = ops;
        this.opCount = opCount;
        this.removed = removed;
        this.inserted = inserted;
        this.changed = changed;
    }

    public int size() {
        return opCount;
    }

    public boolean isEmpty() {
        return opCount == 0;
    }

    /**
     * index must be below size(); this and the next two getters read the triple at index * 3.
     */
    public int type(int index) {
        return ops[index * 3];
    }

    public int position(int index) {
        return ops[index * 3 + 1];
    }

    public int count(int index) {
        return ops[index * 3 + 2];
    }

    public interface Receiver {
        void onRemoved(int position, int count);

        void onInserted(int position, int count);

        void onChanged(int position, int count);
    }

    public void dispatch(Receiver receiver) {
        for (int i = 0; i < opCount; i++) {
            int type = ops[i * 3];
            int position = ops[i * 3 + 1];
            int count = ops[i * 3 + 2];
            switch (type) {
                case REMOVE:
                    receiver.onRemoved(position, count);
                    break;
                case INSERT:
                    receiver.onInserted(position, count);
                    break;
                case CHANGE:
                    receiver.onChanged(position, count);
                    break;
            }
        }
    }

    /**
     * Shifts every position by offset, for example to account for rows shown before the items.
     * With offset 1, INSERT at 0 is reported at 1.
     */
    public void dispatch(Receiver receiver, int offset) {
        for (int i = 0; i < opCount; i++) {
            int type = ops[i * 3];
            int position = ops[i * 3 + 1] + offset;
            int count = ops[i * 3 + 2];
            switch (type) {
                case REMOVE:
                    receiver.onRemoved(position, count);
                    break;
                case INSERT:
                    receiver.onInserted(position, count);
                    break;
                case CHANGE:
                    receiver.onChanged(position, count);
                    break;
            }
        }
    }

    /**
     * Both arrays must be in compareOrder without duplicates. Because removals and insertions are
     * emitted at j, j is always the index in the partly edited list. For example, from [A,B,C] to
     * [A,C,D] gives REMOVE 1x1 (B), then C matches, then INSERT 2x1 (D).
     */
    public static GalleryDiff compute(GalleryItem[] from, GalleryItem[] to) {
        Builder builder = new Builder();
        int i = 0;
        int j = 0;
        while (i < from.length || j < to.length) {
            if (i < from.length && j < to.length) {
                GalleryItem a = from[i];
                GalleryItem b = to[j];
                // Same instance means nothing to compare; GalleryMerge reuses unchanged instances
                // so this hit is common.
                if (a == b) {
                    i++;
                    j++;
                    continue;
                }
                int cmp = GalleryItem.compareOrder(a, b);
                // Equal order means the same date, type and id, so this is the same row; a CHANGE
                // is emitted only if other fields differ.
                if (cmp == 0) {
                    if (!a.sameContent(b)) {
                        builder.add(CHANGE, j, 1);
                    }
                    i++;
                    j++;
                } else if (cmp < 0) {
                    // a sorts before b, so a is missing from the target.
                    builder.add(REMOVE, j, 1);
                    i++;
                } else {
                    builder.add(INSERT, j, 1);
                    j++;
                }
            } else if (i < from.length) {
                // Everything left in from is gone; all of it is removed at j in one op.
                builder.add(REMOVE, j, from.length - i);
                i = from.length;
            } else {
                builder.add(INSERT, j, to.length - j);
                j = to.length;
            }
        }
        return builder.build();
    }

    /**
     * from must be the list the diff was computed from. Inserted and changed elements are copied
     * from to at the same index, because positions are target indices once earlier ops are
     * applied.
     */
    public <T> ArrayList<T> applyTo(List<T> from, List<T> to) {
        ArrayList<T> result = new ArrayList<>(from);
        int grow = 0;
        for (int i = 0; i < opCount; i++) {
            int type = ops[i * 3];
            int position = ops[i * 3 + 1];
            int count = ops[i * 3 + 2];
            switch (type) {
                case REMOVE:
                    for (int n = 0; n < count; n++) {
                        result.remove(position);
                    }
                    break;
                case INSERT:
                    for (int n = 0; n < count; n++) {
                        result.add(position + n, to.get(position + n));
                    }
                    grow += count;
                    break;
                case CHANGE:
                    for (int n = 0; n < count; n++) {
                        result.set(position + n, to.get(position + n));
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("GalleryDiff[");
        for (int i = 0; i < opCount; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            // Type 0, 1, 2 maps to R, I, C, so the example above prints GalleryDiff[R1x1, I2x1].
            builder.append("RIC".charAt(ops[i * 3])).append(ops[i * 3 + 1]).append('x').append(ops[i * 3 + 2]);
        }
        return builder.append(']').toString();
    }

    private static final class Builder {
        /**
         * Room for 8 triples, doubled whenever a new triple would not fit.
         */
        int[] ops = new int[24];
        int count;
        int removed;
        int inserted;
        int changed;

        void add(int type, int position, int n) {
            switch (type) {
                case REMOVE:
                    removed += n;
                    break;
                case INSERT:
                    inserted += n;
                    break;
                case CHANGE:
                    changed += n;
                    break;
            }
            // Coalesce with the previous op when it continues the same run
            if (count > 0) {
                int last = (count - 1) * 3;
                if (ops[last] == type) {
                    // Consecutive removals share one position because each removal shifts the next
                    // item into it. REMOVE 3x1 followed by REMOVE 3x1 becomes 3x2.
                    if (type == REMOVE && ops[last + 1] == position) {
                        ops[last + 2] += n;
                        return;
                    }
                    // Inserts and changes extend a run when the new position follows it. INSERT
                    // 2x1 followed by INSERT 3x1 becomes 2x2.
                    if (type != REMOVE && ops[last + 1] + ops[last + 2] == position) {
                        ops[last + 2] += n;
                        return;
                    }
                }
            }
            if ((count + 1) * 3 > ops.length) {
                ops = Arrays.copyOf(ops, ops.length * 2);
            }
            ops[count * 3] = type;
            ops[count * 3 + 1] = position;
            ops[count * 3 + 2] = n;
            count++;
        }

        /**
         * The array is shared untrimmed, and opCount bounds every read.
         */
        GalleryDiff build() {
            return new GalleryDiff(ops, count, removed, inserted, changed);
        }
    }
}
