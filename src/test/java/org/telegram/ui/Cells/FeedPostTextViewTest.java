package org.telegram.ui.Cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

import java.util.ArrayList;

/** The copy control of a code block in a feed post, and posts that may not be copied. */
@RunWith(RobolectricTestRunner.class)
public class FeedPostTextViewTest {

    /**
     * Renders "print(1)" as a python pre block in a 1000 px wide FeedPostTextView and taps the
     * header row at its trailing end. Returns the clipboard text afterwards. The clipboard is
     * seeded with "before" first, so getting "before" back means the tap copied nothing.
     */
    private static String tapCopy(Context context, boolean noforwards) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "before"));
        SpannableStringBuilder text = new SpannableStringBuilder("print(1)");
        TLRPC.TL_messageEntityPre pre = new TLRPC.TL_messageEntityPre();
        pre.offset = 0;
        pre.length = text.length();
        pre.language = "python";
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        entities.add(pre);
        // Turns the pre entity into the spans that render the text as a code block with a header.
        MessageObject.addEntitiesToText(text, entities, false, true, false, false);

        FeedPostTextView view = new FeedPostTextView(context, null);
        view.setPostText(text, noforwards);
        // A parent is attached before measuring.
        new android.widget.FrameLayout(context).addView(view);
        // Exactly 1000 px wide with unspecified height, so the view takes the height of its
        // content.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 1000, view.getMeasuredHeight());
        // The bitmap height is at least 1 px, because createBitmap rejects a zero height.
        view.draw(new Canvas(Bitmap.createBitmap(1000, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888)));
        // the header row above the code, at its trailing end
        float x = view.getTotalPaddingLeft() + view.getLayout().getWidth() - AndroidUtilities.dp(20);
        float y = view.getTotalPaddingTop() + AndroidUtilities.dp(14);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void codeIsCopiedUnlessThePostMayNotBeCopied() {
        Context context = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Copying is allowed here, so the clipboard now holds the code.
        assertEquals("print(1)", tapCopy(context, false));
        // With noforwards set, the tap must leave the seeded "before" in place.
        assertEquals("before", tapCopy(context, true));
    }
}
