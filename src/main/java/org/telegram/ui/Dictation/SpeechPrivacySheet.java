/*
 * Builds and shows a bottom sheet about speech-to-text privacy, a "learn more" link with a
 * trailing arrow, and the animated hero drawn at the top of the sheet. The sheet is a vertical
 * column: the hero, a title and subtitle, three icon rows made by hint(), and a button that
 * dismisses the sheet. Hero derives every frame from the uptime clock and calls invalidate at the
 * end of onDraw, so it keeps animating. Each frame draws bars and scrolling text into an offscreen
 * layer and fades that layer at its edges with a gradient mask, then paints blobs, flying dots,
 * the disc and the mic on top. hash gives each dot fixed pseudo-random traits that stay the same
 * from frame to frame.
 */
package org.telegram.ui.Dictation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BlobDrawable;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * "How speech-to-text works" bottom sheet and the animated hero shown at its top: a solid mic disc
 * with bars on its left that split into dots and melt away, demo text scrolling just right of the
 * disc and fading out at the right edge, and dots flying from the bars around the disc to the text.
 * Two blobs pulse behind the disc.
 */
public class SpeechPrivacySheet {

    /**
     * Uses the featured-stickers add-button colour as the accent.
     */
    public static void show(Context context, Theme.ResourcesProvider resourcesProvider) {
        show(context, resourcesProvider, Theme.key_featuredStickers_addButton);
    }

    public static void show(Context context, Theme.ResourcesProvider resourcesProvider, int accentKey) {
        // A one-element holder, because the button's lambda needs an effectively final reference
        // and the sheet is created only after the button exists.
        final BottomSheet[] sheet = new BottomSheet[1];
        LinearLayout linearLayout = new LinearLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the column at 400dp. On a 1080px-wide screen at density 3, dp(400) is 1200,
                // so the full 1080 is used; wider screens get exactly 400dp, centred by the
                // wrapper.
                final int w = Math.min(AndroidUtilities.dp(400), MeasureSpec.getSize(widthMeasureSpec));
                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The hero is 120dp tall, with 16dp above it and 10dp below.
        linearLayout.addView(new Hero(context, resourcesProvider, accentKey), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 120, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 10));

        final TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(LocaleController.getString(R.string.SpeechToTextPrivacyTitle));
        linearLayout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 9));

        final TextView subtitle = new TextView(context);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitle.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setText(LocaleController.getString(R.string.SpeechToTextPrivacySubtitle));
        linearLayout.addView(subtitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 0, 32, 25));

        final int iconColor = Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider);
        linearLayout.addView(hint(context, resourcesProvider, R.drawable.speech_privacy_lock, iconColor,
                LocaleController.getString(R.string.SpeechToTextPrivacyFully),
                LocaleController.getString(R.string.SpeechToTextPrivacyFullyText)), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 32, 0, 32, 16));
        linearLayout.addView(hint(context, resourcesProvider, R.drawable.speech_privacy_cube, iconColor,
                LocaleController.getString(R.string.SpeechToTextPrivacyModels),
                LocaleController.getString(R.string.SpeechToTextPrivacyModelsText)), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 32, 0, 32, 16));
        linearLayout.addView(hint(context, resourcesProvider, R.drawable.speech_privacy_download, iconColor,
                LocaleController.getString(R.string.SpeechToTextPrivacyLanguages),
                LocaleController.getString(R.string.SpeechToTextPrivacyLanguagesText)), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 32, 0, 32, 16));

        final ButtonWithCounterView button = new ButtonWithCounterView(context, resourcesProvider).setRound();
        button.setText(StarGiftSheet.replaceUnderstood(LocaleController.getString(R.string.Understood)), false);
        button.setOnClickListener(v -> {
            // The sheet is assigned before show returns, so a click always finds it; the null
            // check only covers a click that arrives earlier.
            if (sheet[0] != null) sheet[0].dismiss();
        });
        linearLayout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 14, 18, 14, 0));

        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        // Builds and shows the sheet in one chain, with the wrapper pinned to the top and centred
        // horizontally.
        sheet[0] = new BottomSheet.Builder(context, false, resourcesProvider).setCustomView(wrapper, Gravity.TOP | Gravity.CENTER_HORIZONTAL).show();
        sheet[0].fixNavigationBarKey(Theme.key_dialogBackground);
    }

    /**
     * Returns the localized link text as one clickable run ending in an arrow icon, where any tap
     * on it runs click.
     */
    public static CharSequence learnMore(Runnable click) {
        // click is passed to the single-tag replacement; the ClickableSpan objects collected below
        // come from this step.
        SpannableStringBuilder learnMore = AndroidUtilities.replaceSingleTag(LocaleController.getString(R.string.SpeechToTextLearnMoreLink), Theme.key_windowBackgroundWhiteBlueText4, 0, click);
        // A one-character placeholder that carries the arrow image span, so the arrow takes the
        // place of ">" in the text.
        final SpannableString arrow = new SpannableString(">");
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.msg_arrowright);
        span.setColorKey(Theme.key_windowBackgroundWhiteBlueText4);
        span.setSize(AndroidUtilities.dp(18));
        span.setWidth(AndroidUtilities.dp(11));
        // Narrows the arrow to 11dp and shifts it 5dp left so it sits close to the preceding word.
        span.setTranslateX(-AndroidUtilities.dp(5));
        arrow.setSpan(span, 0, arrow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Swaps the ">" in the link text for the arrow-carrying span.
        SpannableStringBuilder result = AndroidUtilities.replaceCharSequence(">", learnMore, arrow);
        // stretch the link spans so the arrow is clickable too
        ClickableSpan[] os = result.getSpans(0, result.length(), ClickableSpan.class);
        for (int i = 0; i < os.length; ++i) {
            ClickableSpan c = os[i];
            int s = result.getSpanStart(c);
            // This holds the span's flags, not its end, so the span is reattached with the same
            // flags.
            int e = result.getSpanFlags(c);
            result.removeSpan(c);
            // Moves each link's end to the end of the whole text. For example, a link on 0..10
            // with the arrow at 11 becomes 0..12.
            result.setSpan(c, s, result.length(), e);
        }
        return result;
    }

    /**
     * Builds one info row: a 24dp tinted icon 8dp below the top-left corner, and beside it a
     * column indented 41dp with a bold name above a grey description. Both texts are 14dp, set in
     * pixels from dp, so their size follows screen density and not the user's font scale.
     */
    private static FrameLayout hint(Context context, Theme.ResourcesProvider resourcesProvider, int icon, int iconColor, CharSequence name, CharSequence description) {
        FrameLayout layout = new FrameLayout(context);
        ImageView imageView = new ImageView(context);
        // SRC_IN repaints only the icon's opaque pixels with iconColor, keeping its shape.
        imageView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        imageView.setImageResource(icon);
        layout.addView(imageView, LayoutHelper.createFrame(24, 24, Gravity.TOP | Gravity.LEFT, 0, 8, 0, 0));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView nameView = new TextView(context);
        nameView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        nameView.setTypeface(AndroidUtilities.bold());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtilities.dp(14));
        nameView.setText(name);
        linearLayout.addView(nameView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2.6f, 0, 0));

        TextView descriptionView = new TextView(context);
        descriptionView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AndroidUtilities.dp(14));
        descriptionView.setText(description);
        linearLayout.addView(descriptionView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2.6f, 0, 0));

        layout.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 41, 0, 0, 0));
        return layout;
    }

    /**
     * A self-animating view: a filled accent disc with a white mic sits at the centre. Bars whose
     * heights follow envelope() stream in from the left edge and bend around the disc, while text
     * scrolls right of it and dots fly from the bars around the disc to the text. All motion is a
     * function of the uptime clock, and the view redraws itself each frame.
     */
    public static class Hero extends View {
        /* Geometry */
        private static final float ICON_DP = 36f;

        /* Layout */
        private static final float LEFT_PAD_DP = 6f;        // distance from the disc to the inner ends of its bars
        private static final float RIGHT_PAD_DP = 10f;      // text begins just past the disc
        /**
         * Bar length before the fade factor is dp(5) + dp(24) × envelope, so it runs from about
         * 9.3dp to 29dp.
         */
        private static final float BEAM_MAX_DP = 24f;
        private static final float BEAM_MIN_DP = 5f;
        private static final float DOTS_SPREAD_DP = 6f;     // spread of the 5 bar ends when scattering
        private static final float EDGE_DP = 34f;           // band over which the bars melt away from the disc

        /* Motion */
        private static final float SPEED = 36.3f;           // envelope travel speed
        /**
         * Scroll rate in dp per second.
         */
        private static final float WORDS_SPEED = 55f;       // text scroll speed
        private static final int DOTS = 96;                 // number of flying dots

        /* Text */
        private final String TEXT = LocaleController.getString(R.string.SpeechToTextPrivacyDemo) + " · ";

        /**
         * Resolved once in the constructor; all bar, disc, text, blob and dot colours are derived
         * from it.
         */
        private final int accent;
        private final boolean dayHero; // window background is light → darken the words instead of lightening them

        /**
         * Fills the central disc.
         */
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Used with DST_IN, so drawing through it multiplies the layer's alpha by the gradient
         * instead of adding colour.
         */
        private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint words = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Path barPath = new Path();
        /**
         * Reused stroke paint for bent bars, copied from bar each time it is used.
         */
        private final Paint barStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

        /* The envelope that drives the bar heights and the blob amplitude. */
        private static float envelope(float px) {
            // Each of the three sines is mapped into 0..1. Their weights add up to 1, so the blend
            // stays in 0..1, and the scaling then yields 0.18..1. At px = 0: a=0.5, b≈0.996,
            // c≈0.695, blend≈0.712, giving a result of ≈0.764.
            final float a = (float) Math.sin(px * 0.021f) * 0.5f + 0.5f;
            final float b = (float) Math.sin(px * 0.053f + 1.7f) * 0.5f + 0.5f;
            final float c = (float) Math.sin(px * 0.113f + 0.4f) * 0.5f + 0.5f;
            return (0.45f * a + 0.35f * b + 0.2f * c) * 0.82f + 0.18f;
        }

        /**
         * Blob radii stay zero until the first onDraw sets them from the disc radius.
         */
        private final BlobDrawable big = new BlobDrawable(12, -1);
        private final BlobDrawable tiny = new BlobDrawable(11, -1);

        public Hero(Context context, Theme.ResourcesProvider resourcesProvider, int accentKey) {
            super(context);

            accent = Theme.getColor(accentKey, resourcesProvider);
            // light window background → darker accents, otherwise lighter ones
            dayHero = AndroidUtilities.computePerceivedBrightness(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)) >= .5f;

            circle.setColor(accent);

            wave.setStyle(Paint.Style.STROKE);
            wave.setStrokeWidth(AndroidUtilities.dpf2(1.6f));

            bar.setColor(accent);
            bar.setStrokeCap(Paint.Cap.ROUND);
            bar.setStrokeWidth(AndroidUtilities.dpf2(3f));

            words.setTextSize(AndroidUtilities.dp(17));

            // mutate gives this drawable its own state, so the white filter does not tint other
            // uses of the same resource.
            mic = context.getResources().getDrawable(R.drawable.input_mic_pressed).mutate();
            // SRC_IN turns every opaque pixel of the icon white.
            mic.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));

            /* Fade out at the edges: bars and text are drawn into a layer first, then cut
             * by this horizontal gradient. */
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        public Hero(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context, resourcesProvider, Theme.key_featuredStickers_addButton);
        }

        private int wordsColor() {
            // Moves the accent 18% toward black on light backgrounds, or 22% toward white on dark
            // ones.
            return dayHero ? ColorUtils.blendARGB(accent, 0xff000000, 0.18f) : ColorUtils.blendARGB(accent, 0xffffffff, 0.22f);
        }

        /**
         * Built lazily and rebuilt when the width changes; fadeW records the width they were built
         * for.
         */
        private LinearGradient tint, fade;
        private int fadeW;
        /**
         * Zero until the first frame, which then assumes a 16ms step.
         */
        private long lastMs;

        /**
         * Draw order matters: the masked layer (bars and text) comes first, then blobs, dots, disc
         * and mic, so the mask never fades the later parts.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            final int w = getWidth();
            final int h = getHeight();
            // Nothing is drawn before the view has a width, since the fade and every position
            // depend on w.
            if (w <= 0) return;
            // Seconds since boot, wrapped every 1000s to keep the float small enough for
            // millisecond steps; every motion phase restarts at the wrap.
            final float time = (SystemClock.uptimeMillis() % 1_000_000) / 1000f;
            final float cx = w / 2f;
            final float cy = h / 2f;
            final float r = AndroidUtilities.dp(ICON_DP);

            // How far the envelope has travelled, in pixels. At density 3 that is 108.9px per
            // second.
            final float gx = time * AndroidUtilities.dp(SPEED);
            // At w = 1080 and density 3: cx=540 and r=108, so lim=414 and dotX=678.
            final float lim = cx - r - AndroidUtilities.dp(LEFT_PAD_DP); // inner end of the left bars
            final float dotX = cx + r + AndroidUtilities.dp(RIGHT_PAD_DP); // where the text begins

            // Offscreen layer, so the DST_IN mask later cuts only the bars and text drawn into it.
            final int sc = canvas.saveLayer(0, 0, w, h, null);

            /* ===== the bars ===== */
            {
                /* Bars sit on a fixed pitch and scroll left with gx; each samples the envelope
                 * at its scrolled source position. */
                final float pitch = AndroidUtilities.dp(6);
                // gx % pitch keeps x0 between lim − pitch and lim, so the nearest bar never passes
                // the disc's inner limit. As gx grows, x0 increases and the bars move right toward
                // the disc, recycling every pitch.
                float x0 = lim - pitch + (gx % pitch);
                for (float x = x0; x > -pitch; x -= pitch) {
                    // While a bar moves within one pitch, x − gx stays constant, so it keeps its
                    // height instead of flickering.
                    final float source = x - gx;
                    // Runs from 0 at EDGE_DP or more left of lim up to 1 at lim. A bar 17dp left
                    // of lim gets t = 0.5.
                    final float t = Math.max(0f, Math.min(1f, (lim - x) / AndroidUtilities.dp(EDGE_DP)));
                    // Far bars shrink to half length and reach full length at the disc.
                    final float beam = (AndroidUtilities.dp(BEAM_MIN_DP) + AndroidUtilities.dp(BEAM_MAX_DP) * envelope(source)) * (.5f + t * .5f);
                    // Alpha ranges from 51 at t = 0 to 255 at t = 1.
                    bar.setAlpha((int) (255 * (0.2f + 0.8f * t)));
                    // Bars within 0.65 × 34 ≈ 22dp of lim are drawn as strokes; farther ones break
                    // into dots.
                    if (t > 0.35f) {
                        /* Close to the disc the bar bends into an arc around the mic centre. */
                        final float pull = Math.max(0f, Math.min(1f, 1f - (lim - x) / AndroidUtilities.dp(EDGE_DP - 4)));
                        final float bend = pull * pull * (3f - 2f * pull); // smoothstep — no corner at the foot
                        if (bend < 0.01f) {
                            canvas.drawLine(x, cy - beam / 2f, x, cy + beam / 2f, bar);
                        } else {
                            /* Points along the bar, pulled by bend toward a circle of radius R around the disc centre. */
                            final float R = Math.max(AndroidUtilities.dp(8), cx - x);
                            barPath.rewind();
                            final int seg = 8;
                            for (int s = 0; s <= seg; ++s) {
                                // Nine points, from −beam/2 to +beam/2 along the bar.
                                final float off = ((s / (float) seg) - .5f) * beam;
                                // Dividing by R makes the arc as long as the straight bar.
                                final float a = off / R;
                                final float ax = cx - (float) Math.cos(a) * R;
                                final float ay = cy + (float) Math.sin(a) * R;
                                // Blends each straight point toward its arc point by bend. The
                                // midpoint (off = 0) lands at x on both, so it never moves.
                                final float stX = x + (ax - x) * bend;
                                final float stY = (cy + off) + ((ay - cy - off) * bend);
                                if (s == 0) barPath.moveTo(stX, stY);
                                else barPath.lineTo(stX, stY);
                            }
                            // Copies colour, alpha and width; bar itself stays a fill paint for
                            // the dot circles.
                            barStroke.set(bar);
                            barStroke.setStyle(Paint.Style.STROKE);
                            barStroke.setStrokeCap(Paint.Cap.ROUND);
                            barStroke.setStrokeJoin(Paint.Join.ROUND);
                            canvas.drawPath(barPath, barStroke);
                        }
                    } else {
                        /* Far from the disc the bar breaks into 5 dots that spread apart vertically and fade. */
                        final float tt = t / 0.35f;
                        final float e = 1f - tt;
                        final float ea = e * e * (3f - 2f * e); // smoothstep — ends without a jolt
                        final float keepA = bar.getAlpha();
                        // Half the 3dp stroke (1.5dp) at the boundary shrinks toward 0.75dp at the
                        // far left, floored at 0.8dp.
                        final float rr = Math.max(AndroidUtilities.dpf2(.8f), bar.getStrokeWidth() / 2f * (1f - ea * .5f));
                        for (int s = 0; s < 5; ++s) {
                            // Gives −1, −0.5, 0, 0.5, 1.
                            final float k = s / 4f * 2f - 1f;          // -1..1 along the bar
                            // The centre dot gets 0, so it does not spread vertically.
                            final float top = Math.signum(k); // which half of the bar
                            // Outer dots spread 16dp and inner ones 13dp, at full ea.
                            final float spread = AndroidUtilities.dp(10f) + AndroidUtilities.dp(DOTS_SPREAD_DP) * Math.abs(k);
                            final float wob = AndroidUtilities.dp(1.5f) * (float) Math.sin((x - gx) * 0.37f + s * 2.1f) * ea;
                            final float dx = x + AndroidUtilities.dp(4) * ea * (0.6f + 0.4f * Math.abs(k)); // dots drift right
                            // Each dot starts at its spot on the bar and is pushed away from cy by
                            // the spread as ea rises, with a small wobble.
                            final float dy = cy + k * beam / 2f + top * ea * spread + wob;
                            // At ea = 1 the centre dot is invisible, while the others keep 40% of
                            // the bar's alpha.
                            bar.setAlpha((int) (keepA * (k == 0f ? 1f - ea : 1f - ea * .6f))); // centre dot fades first
                            canvas.drawCircle(dx, dy, rr, bar);
                        }
                        bar.setAlpha((int) keepA);
                    }
                }
            }

            /* ===== words ===== */
            final int wordsColor = wordsColor();
            // Both stops carry the same colour, so the gradient paints a flat colour across the
            // text.
            if (tint == null || fadeW != w) {
                /* Flat colour: the accent darkened in day themes, lightened in night themes. */
                tint = new LinearGradient(dotX, 0, dotX + 1, 0, wordsColor, wordsColor, Shader.TileMode.CLAMP);
                words.setShader(tint);
            }

            canvas.save();
            canvas.clipRect(dotX, 0, w, h); // text only right of the disc; the
            // mask below fades it out by the right edge
            final float by = cy - (words.ascent() + words.descent()) / 2f;
            {
                final float tw = words.measureText(TEXT); // width of one repeat of the text
                // Scroll offset, kept within 0..tw so it can wrap.
                final float offset = time * AndroidUtilities.dp(WORDS_SPEED) % tw;
                // Starts one repeat left of the clip; as offset grows the text moves right. The
                // wrap at tw is seamless because each repeat ends with its " · " separator.
                float xText = dotX + AndroidUtilities.dp(4) - (tw - offset);
                // Draws copies until the right edge is covered.
                while (xText < w) {
                    canvas.drawText(TEXT, xText, by, words);
                    xText += tw;
                }
            }
            canvas.restore();

            // fadeW is updated only here, so after a resize both this block and the tint block
            // above rebuild on the same frame.
            if (fade == null || fadeW != w) {
                /* Horizontal alpha mask fading the layer out at both edges. */
                fadeW = w;
                // Fully transparent at both edges and opaque from 22% to 78%. At w = 1080 the
                // layer is fully visible only from 237.6px to 842.4px.
                fade = new LinearGradient(0, 0, w, 0, new int[] {0x00000000, 0xff000000, 0xff000000, 0x00000000}, new float[] {0f, .22f, .78f, 1f}, Shader.TileMode.CLAMP);
                mask.setShader(fade);
                tint = new LinearGradient(dotX, 0, dotX + 1, 0, wordsColor, wordsColor, Shader.TileMode.CLAMP);
                words.setShader(tint);
            }
            // Multiplies the whole layer's alpha by the gradient.
            canvas.drawRect(0, 0, w, h, mask);
            canvas.restoreToCount(sc);

            /* ===== blobs ===== */
            final long now = SystemClock.uptimeMillis();
            // Clamps the step to 64ms, so a long pause between frames does not make the blobs
            // jump.
            final long dt = lastMs == 0 ? 16 : Math.min(64, now - lastMs);
            lastMs = now;
            {
                // A zero radius marks the blobs as unsized; r depends only on density, so they are
                // sized once.
                if (big.minRadius == 0) {
                    tiny.minRadius = r + AndroidUtilities.dp(1);
                    tiny.maxRadius = r + AndroidUtilities.dp(1) + AndroidUtilities.dp(12) * BlobDrawable.FORM_SMALL_MAX;
                    big.minRadius = r + AndroidUtilities.dp(7);
                    big.maxRadius = r + AndroidUtilities.dp(7) + AndroidUtilities.dp(12) * BlobDrawable.FORM_BIG_MAX;
                    tiny.generateBlob();
                    big.generateBlob();
                    // The big blob is fainter (alpha 20 or 48 out of 255) than the tiny one (32 or
                    // 72), and both are stronger on dark backgrounds.
                    big.paint.setColor(ColorUtils.setAlphaComponent(accent, dayHero ? 20 : 48));
                    tiny.paint.setColor(ColorUtils.setAlphaComponent(accent, dayHero ? 32 : 72));
                }
                // With envelope in 0.18..1, v falls within about 0.36..0.85, so the blobs pulse on
                // the same wave as the bars.
                final float v = 0.25f + 0.6f * envelope(-gx);
                big.setValue(v, true);
                tiny.setValue(v, false);
                big.updateAmplitude(dt);
                tiny.updateAmplitude(dt);
                big.update(big.amplitude, 0.5f);
                tiny.update(tiny.amplitude, 0.5f);

                canvas.save();
                // The blob grows around the disc centre as its amplitude rises.
                final float sb = BlobDrawable.SCALE_BIG_MIN + big.amplitude * 0.5f;
                canvas.scale(sb, sb, cx, cy);
                big.draw(cx, cy, canvas, big.paint);
                canvas.restore();

                canvas.save();
                final float st = BlobDrawable.SCALE_SMALL_MIN + tiny.amplitude * 0.5f;
                canvas.scale(st, st, cx, cy);
                tiny.draw(cx, cy, canvas, tiny.paint);
                canvas.restore();
            }

            /* ===== genie dots ===== */
            for (int i = 0; i < DOTS; ++i) {
                // Stable per-dot values in 0..1: q sets size, life, brightness and target offset,
                // and side sets start phase, half and tint.
                final float q = (float) hash(i * 78.233);
                final float side = (float) hash(i * 12.9898 + 4.1);
                // Each dot's cycle lasts 2.4 to 4.0 seconds.
                final float life = 2.4f + q * 1.6f;
                // Phase of the cycle in 0..1; side × 7 staggers the dots. For example, life 3,
                // side 0.2 and time 10 give p = 11.4 / 3 % 1 = 0.8, which is phase B.
                final float p = (time + side * 7f) / life % 1f;
                // Splits the dots into two groups that circle the disc in opposite directions.
                final boolean top = side > .5f;
                final float dirV = top ? 1f : -1f;

                /* Two phases: A — the dot leaves the bars and swings around the disc;
                 * B — it flies from around the disc to the text. */
                final float px, py;
                // The first 55% of the cycle.
                if (p < 0.55f) {                                         // A: leaves the bars
                    final float t = p / 0.55f, ct = t * t;               // ease-in
                    // An angle around the disc centre, starting near π (left of the disc) and
                    // sweeping further round as ct grows, in the direction set by dirV.
                    final float a = 3.1415927f * (0.15f + ct * 1.25f) * dirV * (0.6f + 0.4f * q) + 3.1415927f;
                    // The orbit radius shrinks from r + 38..56dp down to r + 4dp by the end of
                    // phase A.
                    final float rr = r + AndroidUtilities.dp(4) + (AndroidUtilities.dp(34) + AndroidUtilities.dp(18) * q) * (1f - ct);
                    // The orbit is flattened vertically to 62..82% of its radius.
                    final float sx = cx + (float) Math.cos(a) * rr, sy = cy - (float) Math.sin(a) * rr * (0.62f + 0.2f * q);
                    final float ex = lim - AndroidUtilities.dp(2) - AndroidUtilities.dp(10) * q, ey = cy + dirV * (AndroidUtilities.dp(2) + AndroidUtilities.dp(12) * side);   // start just left of the bars
                    // The dot blends from its start point next to the bars onto the orbit,
                    // arriving on it at t = 0.35.
                    final float sm = Math.min(1f, t / .35f);
                    final float e = sm * sm * (3f - 2f * sm);            // smoothstep
                    px = ex + (sx - ex) * e;
                    py = ey + (sy - ey) * e;
                } else {                                                // B: from around the disc to the text
                    // e eases out over phase B, so the dot swings quickly at first.
                    final float t = (p - 0.55f) / 0.45f;
                    final float e = 1f - (1f - t) * (1f - t);
                    // The angle closes from ±0.55π to 0, to the right of the disc.
                    final float a = 0.55f * dirV * (1f - e) * 3.1415927f;
                    final float rr = r + AndroidUtilities.dp(3) + AndroidUtilities.dp(16) * e;
                    final float sx = cx + (float) Math.cos(a) * rr, sy = cy - (float) Math.sin(a) * rr * .7f;
                    // Each dot aims at a point 8..34dp right of where the text begins, just above
                    // the baseline.
                    final float ex = dotX + AndroidUtilities.dp(8) + AndroidUtilities.dp(26) * q, ey = by - AndroidUtilities.dp(DOTS_SPREAD_DP) + AndroidUtilities.dp(4) * (side - 0.5f);
                    // Easing in with t² keeps the dot near the disc early on, then it speeds
                    // toward the text.
                    final float cq = t * t;                              // ease-in toward the text
                    px = sx + (ex - sx) * cq;
                    py = sy + (ey - sy) * cq;
                }
                // Fades in and out over the cycle, with phase B further dimmed to half by its end.
                // At p = 0.775: sin ≈ 0.649, × 0.75 ≈ 0.49.
                final float env = (float) Math.sin(p * Math.PI) * (p < 0.55f ? 1f : (1f - (p - 0.55f) / 0.45f * .5f));
                if (dayHero) dot.setColor(ColorUtils.blendARGB(accent, 0xff000000, 0.15f * side));
                else dot.setColor(ColorUtils.blendARGB(accent, 0xffffffff, 0.12f + 0.25f * side));
                // Dots with q above 0.87 become stars.
                final boolean star = q > .87f;                          // a few bright stars with a + flare
                // Stars have a 1.1dp radius; plain dots range from 0.5 to 1.1dp.
                final float rad = star ? AndroidUtilities.dpf2(1.1f) : AndroidUtilities.dpf2(0.5f) + AndroidUtilities.dpf2(0.6f) * q;
                if (star) {
                    // Oscillates between 0.2 and 1.0, offset by the dot's index so the stars do
                    // not twinkle together.
                    final float tw = 0.6f + 0.4f * (float) Math.sin(time * 6f + i); // twinkle
                    // glow only in dark themes
                    if (!dayHero) {
                        dot.setAlpha((int) (70 * env * tw));
                        canvas.drawCircle(px, py, rad * 3.2f, dot);
                    }
                    dot.setAlpha((int) (255 * env * tw));
                    // drawLine uses the stroke width even though this paint fills.
                    dot.setStrokeWidth(AndroidUtilities.dpf2(.6f));
                    // Each flare arm is up to 3 × 1.1 = 3.3dp long.
                    final float len = rad * 3f * tw;
                    canvas.drawLine(px - len, py, px + len, py, dot);
                    canvas.drawLine(px, py - len, px, py + len, dot);
                }
                // The core's alpha scales with q from 45% to 100%, times the fade.
                dot.setAlpha((int) (255 * env * (0.45f + 0.55f * q)));
                canvas.drawCircle(px, py, rad, dot);
            }

            // Drawn last, so the disc covers the blobs' centres and any dots passing behind it.
            canvas.drawCircle(cx, cy, r, circle);
            // A 30dp mic square centred inside the disc.
            final int md = AndroidUtilities.dp(30);
            mic.setBounds((int) (cx - md / 2f), (int) (cy - md / 2f), (int) (cx + md / 2f), (int) (cy + md / 2f));
            mic.draw(canvas);

            // Schedules the next frame, which keeps the animation running.
            invalidate();
        }

        private final Drawable mic;
    }

    // cheap hash to [0,1): the pattern stays the same frame to frame, only the phase moves
    private static double hash(double v) {
        // Takes the fractional part of a large multiple of sin(v). Java's % keeps the sign of the
        // dividend, so abs folds negative fractions into 0..1.
        final double s = Math.sin(v) * 43758.5453;
        return Math.abs(s % 1.0);
    }
}
