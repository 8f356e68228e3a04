/*
 * A horizontal bar with a replace button and an edit button, each an icon plus a white single-line
 * label. onMeasure gives both buttons the same width: the wider natural width, capped at half the
 * available row. It does this by rewriting their layout params just before the normal LinearLayout
 * measure pass.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public class PhotoViewerPollAttachButtons extends LinearLayout {

    public final View replaceButton;
    public final View editButton;

    public PhotoViewerPollAttachButtons(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(dp(3), dp(3), dp(3), dp(3));

        // The replace button is added first, so it comes first along the row.
        replaceButton = createButton(R.drawable.msg_replace, LocaleController.getString(R.string.ReplaceAttachedPollMedia));
        addView(replaceButton, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        editButton = createButton(R.drawable.media_button_restore, LocaleController.getString(R.string.Edit));
        addView(editButton, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one pill: a 24dp icon with an 8dp end margin, then a white 14sp label kept on one
     * line, with 25dp side padding and the shared press-scale animation.
     */
    private View createButton(int iconRes, String text) {
        Context context = getContext();
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(25), dp(7), dp(25), dp(7));

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(iconRes);
        button.addView(imageView, LayoutHelper.createLinear(24, 24, 0f, 0f, 8f, 0f));

        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setSingleLine(true);
        textView.setTextColor(Color.WHITE);
        button.addView(textView, LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ScaleStateListAnimator.apply(button);
        return button;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both children are measured here with this bar's own specs, not through their params, so
        // the width written on the last pass never limits the natural width read this time.
        View firstRow = editButton;
        View secondRow = replaceButton;
        ViewGroup.LayoutParams firstParams = firstRow.getLayoutParams();
        ViewGroup.LayoutParams secondParams = secondRow.getLayoutParams();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        int availableRowWidth = Math.max(0, widthSize - horizontalPadding);
        int rowHeight = Math.max(0, heightSize - verticalPadding);

        // Height is exact at the bar's height minus padding; width is AT_MOST the inner width, so
        // each button reports the width its content wants.
        int rowHeightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
        int rowSpec = MeasureSpec.makeMeasureSpec(availableRowWidth, MeasureSpec.AT_MOST);
        firstRow.measure(rowSpec, rowHeightSpec);
        secondRow.measure(rowSpec, rowHeightSpec);

        int firstNaturalWidth = firstRow.getMeasuredWidth();
        int secondNaturalWidth = secondRow.getMeasuredWidth();
        int equalWidth = Math.max(firstNaturalWidth, secondNaturalWidth);
        // Both buttons get the same width, capped at half of the available width.
        equalWidth = Math.min(equalWidth, availableRowWidth / 2);
        firstParams.width = equalWidth;
        secondParams.width = equalWidth;

        // The params set above make the LinearLayout pass use the shared width for both buttons.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
