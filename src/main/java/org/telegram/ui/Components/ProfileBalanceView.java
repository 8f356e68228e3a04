/*
 * Draws a one-line balance row of label, coin icon, bold amount and chevron on the base drawn by
 * its superclass, ProfileMusicView, whose inherited textColor and hasProfileColor it uses.
 * setBalance turns nanograms into a decimal string through GramWallet, regroups it with US
 * separators, rebuilds the amount text and accessibility description, and redraws. getContentWidth
 * shrinks label and amount to fit the space given. drawContent then lays the parts out left to
 * right by translating the canvas, and lifts everything by ejectProgress.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GramWallet;

public class ProfileBalanceView extends ProfileMusicView {
    private final Drawable gramIcon;
    private final Drawable gramColorIcon;
    private final Text label;
    private Text amount;
    private final Paint chevronPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chevron = new Path();
    /**
     * Comma grouping and up to nine decimals with trailing zeros dropped, e.g. 1234.5 becomes
     * "1,234.5" and 2.000 becomes "2".
     */
    private final DecimalFormat balanceFormat = new DecimalFormat("#,##0.#########", new DecimalFormatSymbols(Locale.US));
    /**
     * Each unit lifts the content by dp(20) in drawContent.
     */
    private float ejectProgress;

    public ProfileBalanceView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);

        gramIcon = context.getResources().getDrawable(R.drawable.profile_balance_gram).mutate();
        gramColorIcon = context.getResources().getDrawable(R.drawable.profile_balance_gram_color).mutate();
        label = new Text(LocaleController.getString(R.string.StarsBalance) + ":", 11);
        chevronPaint.setStyle(Paint.Style.STROKE);
        chevronPaint.setStrokeCap(Paint.Cap.ROUND);
        chevronPaint.setStrokeJoin(Paint.Join.ROUND);
        chevronPaint.setStrokeWidth(dpf2(1.16f));
        // A ">" shape centred on the origin, dpf2(3.16) wide and dpf2(6.66) tall, so drawing it
        // only needs a translate.
        chevron.moveTo(0, -dpf2(3.33f));
        chevron.lineTo(dpf2(3.16f), 0);
        chevron.lineTo(0, dpf2(3.33f));
        // Builds amount at once, since getContentWidth and drawContent read it without a null
        // check.
        setBalance(0);
    }

    public void setBalance(long balanceNanograms) {
        // BigDecimal needs a plain decimal string from formatGramsBalance; its constructor throws
        // on anything else.
        String value = balanceFormat.format(new BigDecimal(GramWallet.formatGramsBalance(balanceNanograms, false)));
        amount = new Text(value, 11, AndroidUtilities.bold());
        setContentDescription(LocaleController.getString(R.string.StarsBalance) + ": " + value);
        invalidate();
    }

    public void setEjectProgress(float progress) {
        if (ejectProgress == progress) return;
        ejectProgress = progress;
        invalidate();
    }

    @Override
    protected float getContentWidth(float maxWidth) {
        // Resets both texts to full width so each measurement starts from the untruncated string.
        label.ellipsize(-1);
        amount.ellipsize(-1);

        // Space left for the two texts after dp(43) is taken off for the icon, gaps and chevron.
        float svgWidth = Math.max(0, maxWidth - dp(27 + 16));
        // Label is truncated first using amount's full width, then amount uses label's new width;
        // e.g. space 100, amount 60, label 70 gives label 40 and amount 60.
        label.ellipsize(Math.max(0, svgWidth - amount.getWidth()));
        amount.ellipsize(Math.max(0, svgWidth - label.getWidth()));

        // dp(27) matches drawContent's layout: gap 4, icon 13, gap 2, and 8 for the chevron and
        // its gap.
        return label.getWidth() + dp(4 + 13 + 2 + 8) + amount.getWidth();
    }

    @Override
    protected void drawContent(Canvas canvas, float alpha) {
        float centerY = getHeight() / 2f;
        // Drawn higher as ejectProgress grows; all later translations build on this one.
        canvas.translate(0, -dp(20) * ejectProgress);

        label.draw(canvas, 0, centerY, textColor, alpha * .85f);
        canvas.translate(label.getWidth() + dp(4), 0);

        // The colored icon is used when a profile color is set or the row sits on the profile
        // photo.
        Drawable svg = hasProfileColor || isOnProfilePhoto() ? gramColorIcon : gramIcon;
        int svgSize = dp(13);
        svg.setBounds(0, (int) centerY - svgSize / 2, svgSize, (int) centerY - svgSize / 2 + svgSize);
        svg.setAlpha((int) (255 * alpha));
        svg.draw(canvas);

        canvas.translate(dp(2) + svgSize, 0);
        amount.draw(canvas, 0, centerY, textColor, alpha);
        // Also moves the origin down to centerY, so the chevron path, centred on y = 0, lines up
        // with the text.
        canvas.translate(amount.getWidth() + dpf2(4.8f), centerY);
        chevronPaint.setColor(Theme.multAlpha(textColor, alpha * .85f));
        canvas.drawPath(chevron, chevronPaint);
    }
}
