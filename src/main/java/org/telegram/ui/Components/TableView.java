/*
 * Stacks rows vertically inside a rounded, thinly stroked border. Each addRow builds a horizontal
 * row of a grey title and a darker value that share the width 40/60. The badge overload appends
 * coloured badge text to the value, reuses the plain addRow, and then makes the row it just added
 * clickable.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** A bordered two-column table: each row a grey title and its value. */
public class TableView extends LinearLayout {

    private final Theme.ResourcesProvider resourcesProvider;

    public TableView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        setOrientation(VERTICAL);
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setCornerRadius(AndroidUtilities.dp(8));
        // The mask keeps the grey's RGB and ANDs its alpha with 0x40, so an opaque grey becomes a
        // stroke at about a quarter opacity.
        border.setStroke(AndroidUtilities.dp(1), Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider) & 0x40ffffff);
        setBackground(border);
    }

    public void addRow(CharSequence title, CharSequence value) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));
        TextView titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        titleView.setText(title);
        // Zero width with weights 0.4 and 0.6 splits the row by weight, so a long title wraps
        // instead of pushing the value out.
        row.addView(titleView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 0.4f));
        TextView valueView = new TextView(getContext());
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        valueView.setText(value);
        row.addView(valueView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 0.6f));
        addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** A row whose value ends with a badge (in badgeColor, when given); tapping the row runs onBadgeClick. */
    public void addRow(CharSequence title, CharSequence value, CharSequence badge, Runnable onBadgeClick, Integer badgeColor) {
        // Without a badge the row is plain and gets no click listener, even when onBadgeClick is
        // given.
        if (badge == null) {
            addRow(title, value);
            return;
        }
        // A null value becomes empty, so the badge then follows only the two-space gap.
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder(value == null ? "" : value).append("  ");
        int start = text.length();
        text.append(badge);
        int color = badgeColor != null ? badgeColor : Theme.getColor(Theme.key_windowBackgroundWhiteBlueText2, resourcesProvider);
        // The span starts after the gap and covers only the badge.
        text.setSpan(new android.text.style.ForegroundColorSpan(color), start, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        addRow(title, text);
        if (onBadgeClick != null) {
            // The row added above is the last child, so the listener covers the whole row, not
            // only the badge.
            getChildAt(getChildCount() - 1).setOnClickListener(v -> onBadgeClick.run());
        }
    }
}
