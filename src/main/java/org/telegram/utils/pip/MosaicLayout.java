package org.telegram.utils.pip;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks the rows / columns decomposition of a visual-content mosaic which keeps every item
 * (nearly) uncropped while using the given container space efficiently.
 */
public final class MosaicLayout {
    private MosaicLayout() {}

    /** Item aspect value meaning "ratio unknown". */
    public static final float UNKNOWN = 0f;

    /** Bounds of intra-row sizing around the natural (equal-height) size. */
    static final float FLEX = 1.22f;

    /**
     * Cost weights used by Evaluator: compactness of a floating container, crop penalty (linear
     * plus squared), tile area away from an equal share, area spread beyond a 1.5 ratio, and
     * change of container aspect.
     */
    static final float COMPACT_WEIGHT = 0.4f;
    static final float CROP_SQUARE_WEIGHT = 1.5f;
    static final float AREA_WEIGHT = 0.3f;
    static final float AREA_RATIO_LIMIT = 1.5f;
    static final float AREA_LIMIT_WEIGHT = 8.0f;
    static final float ASPECT_CHANGE_WEIGHT = 0.08f;

    /** Cost per item moved away from the stable order. */
    static final float ORDER_WEIGHT = 0.05f;

    /** Weight of items with unknown aspect, which are assumed to be square. */
    static final float UNKNOWN_WEIGHT = 0.3f;
    /**
     * Up to 8 items every composition is tried (2^(n-1), at most 128); beyond that only balanced
     * row counts are tried.
     */
    static final int MAX_FULL_ENUMERATION = 8;

    /**
     * Number of steps of the row-height blend between natural (equal-height) rows and rows
     * sized by their item count.
     */
    static final int BLEND_STEPS = 8;

    /**
     * Finds the best rows / columns decomposition of the given items into the container.
     *
     * @param aspects     w / h ratios, {@link #UNKNOWN} for unknown, empty for no items.
     * @param minAspect   container w / h bounds; equal values mean the container aspect is fixed,
     *                    otherwise it floats within the bounds.
     * @param previousRank ranks of the previous layout (from the previous result order), or
     *                    {@code null} for no layout-stability tie-breaking.
     * @param previousAspect container aspect to animate from ({@link #UNKNOWN} if none).
     */
    public static Result layout (float[] aspects, float minAspect, float maxAspect, int[] previousRank, float previousAspect) {
        return layout(aspects, null, minAspect, maxAspect, previousRank, previousAspect);
    }

    /**
     * @param cropWeights per-item importance of not being cropped;
     *                    {@code null} treats all items equally important. Unknown-ratio items
     *                    are not weighted.
     */
    public static Result layout (float[] aspects, float[] cropWeights, float minAspect, float maxAspect, int[] previousRank, float previousAspect) {
        int itemCount = aspects.length;
        Result best = new Result();

        if (itemCount == 0) {
            // No items: the previous aspect, or 1 if none, clamped to the bounds.
            best.aspect = clamp(previousAspect > 0f ? previousAspect : 1f, minAspect, maxAspect);
            best.rects = new float[0];
            best.order = new int[0];
            best.counts = new int[0];
            return best;
        }
        // Any finite candidate cost beats this, so the first such evaluation is saved.
        best.cost = Float.MAX_VALUE;

        // Candidate orders: the stable one plus the two size-sorted ones.
        int[] stable = stableOrder(previousRank, itemCount);
        int[][] orders = candidateOrders(aspects, stable);
        int[][] compositions = compositions(itemCount);

        float[] inverted = new float[itemCount];

        for (int i = 0; i < itemCount; i++) {
            // Unknown stays 0 after inversion, so columns mode still treats it as unknown.
            inverted[i] = aspects[i] > 0f ? 1f / aspects[i] : 0f;
        }

        float[] weights = new float[itemCount];
        for (int i = 0; i < itemCount; i++) {
            weights[i] = cropWeights != null ? cropWeights[i] : 1f;
        }

        Evaluator rowsMode = new Evaluator(aspects, weights, minAspect, maxAspect, previousAspect);
        // Columns are rows of the transposed problem: item aspects invert and the bounds swap;
        // e.g. bounds 1..2 become 0.5..1.
        Evaluator columnsMode = new Evaluator(inverted, weights, 1f / maxAspect, 1f / minAspect, previousAspect > 0f ? 1f / previousAspect : 0f);

        for (int[] order : orders) {
            // Each item away from its stable position costs 0.05; e.g. swapping two items adds
            // 0.1.
            float orderCost = movedCount(order, stable) * ORDER_WEIGHT;

            for (int[] counts : compositions) {
                rowsMode.evaluate(order, counts, orderCost, best, false);

                // A single transposed line equals rows of one item each, which rows mode already
                // covers.
                if (counts.length > 1) {
                    columnsMode.evaluate(order, counts, orderCost, best, true);
                }
            }
        }

        return best;
    }

    /** Items sorted by their previous rank; unranked items come last, ties are broken by index. */
    private static int[] stableOrder (int[] previousRank, int itemCount) {
        Integer[] items = new Integer[itemCount];
        for (int i = 0; i < itemCount; i++) {
            items[i] = i;
        }

        if (previousRank != null) {
            Arrays.sort(items, (a, b) -> {
                // A negative rank means unranked; mapping it to MAX_VALUE sorts it last.
                int rankA = previousRank[a] >= 0 ? previousRank[a] : Integer.MAX_VALUE;
                int rankB = previousRank[b] >= 0 ? previousRank[b] : Integer.MAX_VALUE;
                return rankA != rankB ? Integer.compare(rankA, rankB) : Integer.compare(a, b);
            });
        }

        int[] order = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            order[i] = items[i];
        }
        return order;
    }

    /**
     * The stable order plus the two size-sorted ones (ascending and descending by log aspect).
     */
    private static int[][] candidateOrders (float[] aspects, int[] stable) {
        int itemCount = stable.length;
        if (itemCount <= 1) {
            return new int[][]{stable};
        }

        Integer[] items = new Integer[itemCount];
        for (int i = 0; i < itemCount; i++) {
            items[i] = stable[i];
        }

        // Object sort is stable, so equal aspects keep the stable order; unknown aspects sort as
        // log 0, like squares.
        Arrays.sort(items, (a, b) -> Float.compare(logAspect(aspects[a]), logAspect(aspects[b])));

        int[] ascending = new int[itemCount];
        int[] descending = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            ascending[i] = items[i];
            descending[itemCount - 1 - i] = items[i];
        }

        // Skip sorted orders identical to the stable one.
        if (Arrays.equals(ascending, stable)) {
            return new int[][]{stable, descending};
        }
        if (Arrays.equals(descending, stable)) {
            return new int[][]{stable, ascending};
        }
        return new int[][]{stable, ascending, descending};
    }

    private static float logAspect (float aspect) {
        return aspect > 0 ? (float) Math.log(aspect) : 0f;
    }

    private static int movedCount (int[] order, int[] stable) {
        int moved = 0;
        for (int i = 0; i < order.length; i++) {
            if (order[i] != stable[i]) moved++;
        }
        return moved;
    }

    /** All ways to split {@code n} ordered items into consecutive non-empty rows. */
    static int[][] compositions (int n) {
        if (n <= MAX_FULL_ENUMERATION) {
            // Each of the n-1 gaps is a possible break, and bit i breaks after item i; e.g. n=3,
            // mask 2 gives [2, 1]. n is at least 1, since layout returns early for no items.
            int count = 1 << (n - 1);
            int[][] all = new int[count][];

            for (int mask = 0; mask < count; mask++) {
                int[] buffer = new int[Integer.bitCount(mask) + 1];
                int row = 0;
                int size = 1;

                for (int i = 0; i < n - 1; i++) {
                    if ((mask & (1 << i)) != 0) {
                        buffer[row++] = size;
                        size = 1;
                    } else {
                        size++;
                    }
                }
                buffer[row] = size;
                all[mask] = buffer;
            }
            return all;
        }

        ArrayList<int[]> result = new ArrayList<>();
        for (int rows = 1; rows <= n; rows++) {
            // Balanced splits with the remainder at the front or back; e.g. n=10, rows=3 gives
            // [4,3,3] and [3,3,4].
            int base = n / rows, remainder = n % rows;

            int[] front = new int[rows];
            int[] back = new int[rows];
            for (int r = 0; r < rows; r++) {
                front[r] = base + (r < remainder ? 1 : 0);
                back[r] = base + (r >= rows - remainder ? 1 : 0);
            }
            result.add(front);
            if (remainder != 0) {
                result.add(back);
            }
        }

        return result.toArray(new int[0][]);
    }

    /** Result of a single layout evaluation; {@link #rects} coordinates are in [0, 1] per axis. */
    public static final class Result {
        public boolean columns;
        public int[] order;
        public int[] counts;
        public float aspect;
        public float[] rects; // 4 entries per item: left, top, right, bottom
        public float cost;

        @Override
        public String toString() {
            return (columns ? "columns " : "rows ") + Arrays.toString(counts) + " aspect=" + aspect + " cost=" + cost + " order=" + Arrays.toString(order);
        }
    }

    private static float clamp (float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Scores row segmentations along the content ↔ equal mode blend path. */
    private static final class Evaluator {
        final float[] candidates = new float[3];
        final float[] aspects;
        final float[] weights;
        final float minAspect;
        final float maxAspect;
        final float previousAspect;
        /**
         * When false, the container aspect is fixed at minAspect.
         */
        final boolean free;

        // Per-evaluation scratch, sized once per evaluator and reused.
        final float[] share;
        final float[] rowNatural;
        final float[] rowHeight;

        Evaluator (float[] aspects, float[] weights, float minAspect, float maxAspect, float previousAspect) {
            this.aspects = aspects;
            this.weights = weights;
            this.minAspect = minAspect;
            this.maxAspect = maxAspect;
            this.previousAspect = previousAspect;
            this.free = maxAspect > minAspect;
            this.share = new float[aspects.length];
            this.rowNatural = new float[aspects.length];
            this.rowHeight = new float[aspects.length];
        }

        void evaluate (int[] order, int[] counts, float baseCost, Result best, boolean transposed) {
            int itemCount = order.length;
            int rows = counts.length;

            // Natural (equal-height) row heights.
            float naturalSum = 0f;

            int index = 0;

            for (int r = 0; r < rows; r++) {
                // For width 1 a row's height is 1 / its aspect. This also fills share for the row,
                // which every later step reads, so it must run first.
                rowNatural[r] = 1f / rowShares(order, index, counts[r]);
                naturalSum += rowNatural[r];
                index += counts[r];
            }

            for (int k = 0; k <= BLEND_STEPS; k++) {
                float mode = k / (float) BLEND_STEPS; // 0 = content mode, 1 = equal mode

                // Blend in log-height space.
                float heightSum = 0f;

                for (int r = 0; r < rows; r++) {
                    float natural = rowNatural[r] / naturalSum;
                    float equal = counts[r] / (float) itemCount;

                    // Geometric interpolation; e.g. natural 0.6 and equal 0.4 at mode 0.5 give
                    // about 0.49 before renormalizing.
                    rowHeight[r] = (float) (Math.pow(natural, 1f - mode) * Math.pow(equal, mode));
                    heightSum += rowHeight[r];
                }

                for (int r = 0; r < rows; r++) {
                    rowHeight[r] /= heightSum;
                }

                // Free-container aspect candidates: the best container aspect plus the
                // previous aspect when it is within bounds.
                int candidateCount = 0;

                if (free) {
                    candidates[candidateCount++] = clamp(bestContainerAspect(order, counts), minAspect, maxAspect);

                    if (previousAspect >= minAspect && previousAspect <= maxAspect) {
                        candidates[candidateCount++] = previousAspect;
                    }
                } else {
                    candidates[candidateCount++] = minAspect;
                }

                for (int c = 0; c < candidateCount; c++) {
                    float aspect = candidates[c];
                    float cost = baseCost + containerCost(aspect) + tilesCost(order, counts, aspect);

                    // A gain of more than 1e-5 is required, so near-ties keep the earlier
                    // candidate; the stable order and rows mode are tried first.
                    if (cost < best.cost - 1e-5f) {
                        save(best, cost, order, counts, aspect, transposed);
                    }
                }
            }
        }

        /**
         * Writes the normalized item shares of a row starting at {@code from} and returns the
         * row's aspect.
         */
        private float rowShares (int[] order, int from, int size) {
            // Geometric mean of the known aspects.
            double logSum = 0.0;
            int known = 0;

            for (int i = 0; i < size; i++) {
                float aspect = aspects[order[from + i]];

                if (aspect > 0f) {
                    logSum += Math.log(aspect);
                    known++;
                }
            }

            // With no known aspects the row is treated as squares.
            float naturalAspect = known > 0 ? (float) Math.exp(logSum / known) : 1f;
            float total = 0f;

            for (int i = 0; i < size; i++) {
                float aspect = aspects[order[from + i]];
                // Width shares stay within a factor 1.22 of the natural width, so extreme items
                // get cropped instead of dominating the row; unknown items take the natural width.
                float w = aspect > 0f ? clamp(aspect / naturalAspect, 1f / FLEX, FLEX) : 1f;

                share[from + i] = w;
                total += w;
            }

            for (int i = 0; i < size; i++) {
                share[from + i] /= total;
            }

            // Row aspect is the sum of the widths at height 1; e.g. aspects 1 and 4 give natural
            // 2, weights 0.82 and 1.22, and an aspect of about 4.08.
            return naturalAspect * total;
        }

        /**
         * Weighted geometric mean of the container aspects that would leave each item uncropped.
         * Unknown items are assumed square and weighted by {@link #UNKNOWN_WEIGHT}.
         */
        private float bestContainerAspect (int[] order, int[] counts) {
            double log = 0.0;
            double weightSum = 0.0;
            int index = 0;

            for (int r = 0; r < counts.length; r++) {
                for (int i = 0; i < counts[r]; i++) {
                    float aspect = aspects[order[index]];

                    float weight = aspect > 0f ? weights[order[index]] : UNKNOWN_WEIGHT;
                    // Tile aspect is share * A / height; solving it equal to the item aspect gives
                    // this container aspect A.
                    log += weight * Math.log((aspect > 0f ? aspect : 1f) * rowHeight[r] / share[index]);
                    weightSum += weight;
                    index++;
                }
            }

            return (float) Math.exp(log / weightSum);
        }

        private float containerCost (float aspect) {
            float cost = 0f;
            float logAspect = (float) Math.log(aspect);

            if (previousAspect > 0f) {
                // Linear in log distance, so doubling or halving the aspect costs the same.
                cost += Math.abs(logAspect - (float) Math.log(previousAspect)) * ASPECT_CHANGE_WEIGHT;
            }

            if (free) {
                // Quadratic in log aspect: zero at a square container, growing either way.
                cost += COMPACT_WEIGHT * logAspect * logAspect;
            }

            return cost;
        }

        private float tilesCost (int[] order, int[] counts, float aspect) {
            int itemCount = order.length;
            float cost = 0f;
            float smallest = Float.MAX_VALUE;
            float largest = 0f;
            int index = 0;

            for (int r = 0; r < counts.length; r++) {
                float height = rowHeight[r];

                for (int i = 0; i < counts[r]; i++) {
                    float area = share[index] * height;
                    smallest = Math.min(smallest, area);
                    largest = Math.max(largest, area);

                    float aspect0 = aspects[order[index]];
                    float tileAspect = share[index] * aspect / height;

                    if (aspect0 > 0f) {
                        // 0 when uncropped, approaching 1 as the crop grows; e.g. aspect 2 in a
                        // square tile gives 0.5 and costs weight * 0.875.
                        float ratio = 1f - Math.min(aspect0, tileAspect) / Math.max(aspect0, tileAspect);
                        cost += weights[order[index]] * (ratio + CROP_SQUARE_WEIGHT * ratio * ratio);
                    } else {
                        cost += (1f - Math.min(1f, tileAspect) / Math.max(1f, tileAspect)) * UNKNOWN_WEIGHT;
                    }

                    // Zero when the tile gets exactly 1/n of the container.
                    float areaRatio = (float) Math.log(itemCount * area);

                    cost += AREA_WEIGHT * areaRatio * areaRatio;
                    index++;
                }
            }

            // Only spreads above 1.5 add cost; e.g. a spread of 3 adds 8 * ln 2, about 5.5.
            float excess = (float) Math.log((largest / smallest) / AREA_RATIO_LIMIT);

            if (excess > 0f) {
                cost += AREA_LIMIT_WEIGHT * excess;
            }

            return cost;
        }

        private void save (Result best, float cost, int[] order, int[] counts, float aspect, boolean transposed) {
            int itemCount = order.length;

            best.cost = cost;
            best.columns = transposed;
            best.order = order.clone();
            best.counts = counts.clone();
            // Transposed results convert back to the real container aspect.
            best.aspect = transposed ? 1f / aspect : aspect;
            best.rects = new float[itemCount * 4];

            // The last row / item snaps to 1 so rounding can never leave a sub-pixel gap.
            int index = 0;
            float y0 = 0f;

            for (int r = 0; r < counts.length; r++) {
                float y1 = r == counts.length - 1 ? 1f : y0 + rowHeight[r];
                float x0 = 0f;

                for (int i = 0; i < counts[r]; i++) {
                    float x1 = i == counts[r] - 1 ? 1f : x0 + share[index];
                    int item = order[index];

                    if (transposed) {
                        // Transposed: row and item axes swap into x and y.
                        best.rects[item * 4] = y0;
                        best.rects[item * 4 + 1] = x0;
                        best.rects[item * 4 + 2] = y1;
                        best.rects[item * 4 + 3] = x1;
                    } else {
                        best.rects[item * 4] = x0;
                        best.rects[item * 4 + 1] = y0;
                        best.rects[item * 4 + 2] = x1;
                        best.rects[item * 4 + 3] = y1;
                    }
                    x0 = x1;
                    index++;
                }
                y0 = y1;
            }
        }
    }
}
