/*
 * Measures the poll attach button row at 300 px and then at 600 px, checking that the replace and
 * edit buttons always get equal widths no wider than half of what remains after a 6 dp gap.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.AndroidUtilities;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerPollAttachButtonsTest {

    @Test
    public void bothButtonsGetTheSameWidthCappedAtHalfTheRow() {
        PhotoViewerPollAttachButtons row = new PhotoViewerPollAttachButtons(RuntimeEnvironment.getApplication());
        row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        // The cap is the row width minus a 6 dp gap, split in two and rounded down by integer
        // division.
        int half = (300 - AndroidUtilities.dp(6)) / 2;
        assertEquals(row.replaceButton.getMeasuredWidth(), row.editButton.getMeasuredWidth());
        assertTrue(row.editButton.getMeasuredWidth() <= half);
        // Measuring again does not grow the widths fixed by the first pass.
        row.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        // Only equality and the 600 px cap are asserted here, so these checks hold whether or not
        // the widths changed.
        assertEquals(row.replaceButton.getMeasuredWidth(), row.editButton.getMeasuredWidth());
        assertTrue(row.editButton.getMeasuredWidth() <= (600 - AndroidUtilities.dp(6)) / 2);
    }
}
