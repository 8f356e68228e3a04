/*
 * Checks that GalleryDiff.compute produces the expected insert and remove runs between two
 * date-ordered item lists, and that applying the diff to the old list yields exactly the new one.
 * Only the middle item is shared by both lists.
 */
package org.telegram.utils.gallery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class GalleryDiffTest {

    private static GalleryItem p(int id, long date) {
        return new GalleryItem(id, 1, false, date, "/p" + id, 0, 0, 1, 1, 1);
    }

    @Test
    public void diffTurnsTheOldListIntoTheNewOne() {
        GalleryItem[] from = {p(5, 300), p(4, 200), p(3, 100)};
        GalleryItem[] to = {p(6, 350), from[1], p(2, 50)};
        GalleryDiff diff = GalleryDiff.compute(from, to);
        assertEquals("GalleryDiff[I0x1, R1x1, R2x1, I2x1]", diff.toString());
        List<GalleryItem> applied = diff.applyTo(Arrays.asList(from), Arrays.asList(to));
        assertEquals(Arrays.asList(to), applied);
    }
}
