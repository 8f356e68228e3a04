package org.telegram.ui.Dictation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ReplacementSpan;
import android.text.style.UpdateAppearance;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;

/**
 * Animates the dictation text itself.
 *
 * <p>Composable mechanisms, all driven by a single self-stopping frame loop:
 *
 * <ol>
 *   <li><b>Forming words</b> ({@link FormingSpan}): a word's colour fades from the
 *       accent into the base colour over ~{@link #WORD_DURATION} ms, via a
 *       foreground-colour-only span. Letter positions never move.
 *   <li><b>Pop-in</b> ({@link PopSpan}): a {@link ReplacementSpan} that renders the
 *       word itself with a per-letter staggered scale + alpha, scaling up with a small
 *       ease-out-back overshoot. A word added without a pop span gets only the colour fade.
 *   <li><b>Draft</b> ({@link DraftSpan}): not-yet-stable text is dimmed, and settles
 *       back to full alpha once it becomes stable.
 *   <li><b>Mesh sheen</b> ({@link ShimmerSpan}, optional): a flowing highlight driven by
 *       a sine-combination matrix on a long mirrored linear gradient.
 * </ol>
 *
 * <p>All spans are written into the view's own editable, so all text lays out as one
 * block and wraps like normal text.
 */
public class DictationTextAnimator {

    public static final long WORD_DURATION = 750; // ms — each word's colour fade
    private static final long POP_DURATION = 320;  // ms — one letter's scale + alpha pop
    private static final long POP_STAGGER  = 22;   // ms — per-letter cascade within a word
    private static final float POP_FROM_SCALE = 0.6f; // start at 60%

    private final TextView editText;

    // Palette (set via setColors).
    private int base;
    private int accent;
    private int shimmerMid = 0;
    private int shimmerEnd = 0;
    private float tintK = DRAFT_ALPHA;
    // alpha of a not-yet-settled (draft) word; overlapping draft spans multiply.
    private static final float DRAFT_ALPHA = 0.5f;
    // duration of a draft span's ramp from dimmed to full alpha.
    private static final long SETTLE_DURATION = 300;

    private DraftSpan draft; // the current in-flight draft region

    // cached mesh shader (re-built only when the palette changes).
    LinearGradient shimmerShader;
    private final Matrix shimmerMatrix = new Matrix();
    private ShimmerSpan shimmerSpan;
    float shimmerAmount; // 1 = shimmer on, 0 = off

    private boolean ticking;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            Editable e = editText.getEditableText();
            if (e == null) {
                ticking = false;
                return;
            }
            long now = SystemClock.uptimeMillis();
            boolean any = false;

            // Pop spans: re-apply running ones, remove finished or collapsed ones.
            for (PopSpan p : e.getSpans(0, e.length(), PopSpan.class)) {
                int s = e.getSpanStart(p), en = e.getSpanEnd(p);
                // A pop span is kept only while it still covers text and its last letter is still
                // animating. Deleting its text collapses it (end == start), which drops it here.
                if (s >= 0 && en > s && !p.done(now)) {
                    e.setSpan(p, s, en, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // re-apply so the view redraws
                    any = true;
                } else {
                    e.removeSpan(p);
                }
            }

            // Forming words: keep fading the colour, then remove.
            for (FormingSpan f : e.getSpans(0, e.length(), FormingSpan.class)) {
                int s = e.getSpanStart(f), en = e.getSpanEnd(f);
                if (s < 0 || en <= s) { e.removeSpan(f); continue; }
                if (f.progress(now) >= 1f) { e.removeSpan(f); continue; }
                // only repaint once the word is about to show, one frame (16ms) ahead
                if (now >= (f.appear > 0 ? f.appear : f.start) - 16) {
                    // Each word is announced to the listener once, one frame before it first
                    // shows. Later frames only repaint it.
                    if (!f.announced) {
                        f.announced = true;
                        if (wordListener != null) wordListener.onWordBorn(s, en);
                    }
                    e.setSpan(f, s, en, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                any = true;
            }

            // Settling draft spans: ramp to full alpha, then remove.
            for (DraftSpan d : e.getSpans(0, e.length(), DraftSpan.class)) {
                if (d.settle == 0) continue; // live draft spans hold their alpha
                int s = e.getSpanStart(d), en = e.getSpanEnd(d);
                if (s >= 0 && en > s && !d.done(now)) {
                    e.setSpan(d, s, en, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    any = true;
                } else {
                    e.removeSpan(d);
                }
            }

            // Shimmer: re-apply the span over the whole text so the moving shader redraws.
            if (shimmerSpan != null && shimmerAmount > 0f) {
                // The start is read only to check that the span is still attached.
                // setShimmer(false) detaches it, and that stops re-applying it here.
                int s = e.getSpanStart(shimmerSpan);
                if (s >= 0) {
                    // The span is re-stretched over the whole text, so anything appended since the
                    // last frame is also covered.
                    e.setSpan(shimmerSpan, 0, e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    any = true;
                }
            }

            // The loop keeps itself alive only while some span still needs frames. Once idle,
            // tick() must be called to restart it.
            if (any) {
                editText.postOnAnimation(this);
            } else {
                ticking = false;
            }
        }
    };

    public DictationTextAnimator(TextView editText) {
        this.editText = editText;
    }

    /** Notified on the frame a word becomes visible. */
    public interface WordListener { void onWordBorn(int start, int end); }

    private WordListener wordListener;
    public void setWordListener(WordListener l) { this.wordListener = l; }

    /** Theme palette: accent and base text colours, plus shimmer colours chosen by {@code dark}. */
    public void setColors(int accent, int base, boolean dark) {
        this.accent = accent;
        this.base = base;
        this.shimmerMid = DictationGlow.nightTint(dark ? 0xFF5B8CFF : 0xFF1565C8);
        this.shimmerEnd = DictationGlow.nightTint(dark ? 0xFFA27CFF : 0xFF0E8C84);
        this.tintK = dark ? 0.6f : 0.75f;
        shimmerShader = null; // rebuilt now while shimmer is on, else lazily
        if (shimmerAmount > 0f) ensureShimmerShader();
    }

    /** Build the mesh once: a long mirrored gradient, so it loops seamlessly. */
    private void ensureShimmerShader() {
        if (shimmerShader != null) return;
        // Mirror tiling makes one full period 2L = 300dp, and it repeats without a seam.
        float L = AndroidUtilities.dp(150); // wide → low effective highlight frequency
        // tintK sets how far the shimmer colours move away from base. 0.6 on dark and 0.75 on
        // light keep some base colour in each stop.
        int m = ColorUtils.blendARGB(base, shimmerMid, tintK);
        int e = ColorUtils.blendARGB(base, shimmerEnd, tintK);
        // base → mid → mix(mid,end) → end → base
        int h1 = ColorUtils.blendARGB(m, e, 0.5f);
        shimmerShader = new LinearGradient(0, 0, L, 0,
                new int[] { base, m, h1, e, base },
                new float[] { 0f, 0.3f, 0.5f, 0.7f, 1f }, Shader.TileMode.MIRROR);
    }

    /** Replaces the text from {@code regionStart} on, treating the whole new tail as draft. */
    public void setRegionText(int regionStart, String processed) {
        setRegionText(regionStart, processed, -1);
    }

    /**
     * Replaces the text from {@code regionStart} on with {@code processed}, changing only
     * the part after the first divergence so existing spans keep animating, and marking
     * the new words live. {@code stable} = char length of the settled prefix within
     * {@code processed}; -1 treats the whole tail as draft.
     */
    public void setRegionText(int regionStart, String processed, int stable) {
        Editable e = editText.getEditableText();
        if (e == null) return;
        // Clamped so that a regionStart past the current text is treated as an append at the end.
        int at = Math.max(0, Math.min(regionStart, e.length()));
        CharSequence region = e.subSequence(at, e.length());
        String cur = region.toString();
        if (cur.equals(processed)) {
            // Even when the text is unchanged, the stable boundary may have moved, so the draft
            // region is still updated.
            setDraftFrom(e, stable < 0 ? e.length() : at + stable);
            return;
        }

        // Length of the common prefix. For example, cur "hello wor" and processed "hello world"
        // give p = 9 and tail "ld", so only "ld" is appended.
        int p = 0;
        int max = Math.min(cur.length(), processed.length());
        while (p < max && cur.charAt(p) == processed.charAt(p)) p++;

        String tail = processed.substring(p);
        // letter-words of the replaced text: that many words of the new tail are revisions
        int revisionWords = letterWords(cur.substring(p));
        // Composing spans are removed before the text is changed programmatically.
        BaseInputConnection.removeComposingSpans(e);
        boolean append = at + p == e.length();

        if (append) {
            e.append(tail);
        } else {
            e.replace(at + p, e.length(), tail);
        }
        // A pure append replaced nothing, so none of its words are revisions.
        markLive(e, at + p, at + p + tail.length(), append ? 0 : revisionWords);
        // stable is measured within processed, which begins at at, so it is offset by at.
        setDraftFrom(e, stable < 0 ? at + p : at + stable);
        // Keeps the caret at the end after every update.
        if (editText instanceof EditText) ((EditText) editText).setSelection(e.length());
        tick();
    }

    /** Settle all draft text now. */
    public void settleDraft() {
        Editable e = editText.getEditableText();
        if (e != null) setDraftFrom(e, e.length());
    }

    /**
     * Make the text from {@code from} to the end the single {@link #draft} region. Text of
     * the previous draft region that is now before {@code from} gets a settling span.
     */
    private void setDraftFrom(Editable e, int from) {
        int len = e.length();
        from = Math.max(0, Math.min(from, len));
        long now = SystemClock.uptimeMillis();
        if (draft != null) {
            int ds = e.getSpanStart(draft);
            // Only the part of the old draft that is now before from settles. The rest falls
            // inside the new draft region set below.
            if (ds >= 0 && ds < from) {
                DraftSpan old = new DraftSpan();
                old.settle = now; // eases dimmed → full over SETTLE_DURATION
                e.setSpan(old, ds, from, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            e.removeSpan(draft);
            draft = null;
        }
        // re-apply the remaining draft spans, dropping collapsed ones
        for (DraftSpan d : e.getSpans(0, len, DraftSpan.class)) {
            int s = e.getSpanStart(d), en = e.getSpanEnd(d);
            e.removeSpan(d);
            if (en > s) e.setSpan(d, s, en, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // No draft span is made when from == len, so there is never an empty draft.
        if (from < len) {
            draft = new DraftSpan();
            e.setSpan(draft, from, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tick();
    }

    /** Does the [a, b) slice contain a letter or digit? */
    private static boolean hasLetter(CharSequence s, int a, int b) {
        for (int i = a; i < b; i++) if (Character.isLetterOrDigit(s.charAt(i))) return true;
        return false;
    }

    /** Number of whitespace-separated words containing a letter or digit. */
    private static int letterWords(String tail) {
        int words = 0;
        // An empty or all-space tail splits to [""], which has no letter, so the count is 0.
        for (String w : tail.trim().split("\\s+")) {
            if (hasLetter(w, 0, w.length())) words++;
        }
        return words;
    }

    /**
     * Marks each whitespace-separated word in [from, to) with a colour fade. The first
     * firstRevised letter-words get no pop; the rest pop in a cascade.
     */
    private void markLive(Editable e, int from, int to, int firstRevised) {
        long now = SystemClock.uptimeMillis();
        int wordIndex = 0;
        // letters of new (non-revision) words so far; staggers their pop start
        int birth = 0;
        int i = from;
        while (i < to) {
            while (i < to && Character.isWhitespace(e.charAt(i))) i++;
            if (i >= to) break;
            int s = i;
            while (i < to && !Character.isWhitespace(e.charAt(i))) i++;
            // the first firstRevised letter-words are revisions: no pop
            boolean revision = wordIndex < firstRevised;
            boolean lettered = hasLetter(e, s, i);
            // Only tokens with a letter or digit use up the revision count, so punctuation-only
            // tokens don't shift which words count as revisions.
            if (lettered) wordIndex++;
            // Each new word pops after the letters before it. For example, with new words "hi
            // there", "hi" pops at now and "there" at now + 2 × 22 = now + 44.
            addWord(e, s, i, revision ? 0 : now + birth * POP_STAGGER, now);
            // Revisions add nothing to the stagger, so the first new word after them pops at once.
            if (!revision) birth += i - s;
        }
    }

    /**
     * Form the words in [from, to) with a colour fade, starting one after another
     * {@code stagger} ms apart.
     */
    public void formRange(int from, int to, long stagger) {
        Editable e = editText.getEditableText();
        if (e == null) return;
        long now = SystemClock.uptimeMillis();
        int rank = 0, i = from;
        while (i < to) {
            while (i < to && Character.isWhitespace(e.charAt(i))) i++;
            if (i >= to) break;
            int s = i;
            while (i < to && !Character.isWhitespace(e.charAt(i))) i++;
            // The colour fade starts 260ms after the word appears, so the word shows in accent
            // while it fades in. For example, rank 2 with stagger 100 appears at now + 200 and
            // starts changing colour at now + 460.
            FormingSpan f = new FormingSpan(now + rank * stagger + 260, accent, base);
            f.appear = now + rank * stagger;
            e.setSpan(f, s, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            rank++;
        }
        tick();
    }

    /**
     * A divergence can fall mid-word ("wor" → "world" gives p = 3, range "ld"). The pop covers
     * only the new letters, but the colour fade covers the whole token "world".
     */
    private void addWord(Editable e, int start, int end, long appear, long now) {
        // expand to the whole whitespace-bounded token
        int tokenStart = start;
        int tokenEnd = end;
        while (tokenStart > 0 && !Character.isWhitespace(e.charAt(tokenStart - 1))) tokenStart--;
        while (tokenEnd < e.length() && !Character.isWhitespace(e.charAt(tokenEnd))) tokenEnd++;
        // drop forming spans overlapping the token; the word re-forms fresh here
        for (FormingSpan old : e.getSpans(tokenStart, tokenEnd, FormingSpan.class)) {
            // getSpans also returns spans that only touch the token's edges. The strict overlap
            // test keeps a neighbouring word's fade.
            if (e.getSpanStart(old) < tokenEnd && e.getSpanEnd(old) > tokenStart) {
                e.removeSpan(old);
            }
        }
        if (appear > 0) { // 0 = no pop (colour fade only)
            PopSpan pop = new PopSpan(appear, accent);
            pop.length = end - start;
            e.setSpan(pop, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // With a pop, the colour holds accent until the pop begins. With appear == 0, max() starts
        // the fade now.
        FormingSpan forming = new FormingSpan(Math.max(now, appear), accent, base);
        e.setSpan(forming, tokenStart, tokenEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Any word still forming (its colour fade not yet finished). */
    public boolean isAnimating() {
        Editable e = editText.getEditableText();
        // Counts only forming spans. Pops and settling drafts may still be running when this
        // returns false.
        return e != null && e.getSpans(0, e.length(), FormingSpan.class).length > 0;
    }

    /**
     * Leaves the shimmer span attached. The frame loop stops by itself once nothing is left to
     * animate.
     */
    public void clear() {
        Editable e = editText.getEditableText();
        if (e == null) return;
        int len = e.length();
        for (FormingSpan s : e.getSpans(0, len, FormingSpan.class)) e.removeSpan(s);
        for (PopSpan p : e.getSpans(0, e.length(), PopSpan.class)) e.removeSpan(p);
        for (DraftSpan d : e.getSpans(0, e.length(), DraftSpan.class)) e.removeSpan(d);
        draft = null;
    }

    /** Start/stop the mesh sheen. */
    public void setShimmer(boolean on) {
        Editable e = editText.getEditableText();
        if (e == null) return;
        if (on) {
            ensureShimmerShader();
            if (shimmerSpan == null) {
                shimmerSpan = new ShimmerSpan(this);
            }
            shimmerAmount = 1f;
            // INCLUSIVE_INCLUSIVE lets the span grow over text inserted at either edge.
            e.setSpan(shimmerSpan, 0, e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tick();
        } else if (shimmerSpan != null) {
            shimmerAmount = 0f;
            e.removeSpan(shimmerSpan);
        }
    }

    /** Move the sheen matrix: an irregular sum of sines; the mirrored gradient makes it loop. */
    public void setOrganic(float t) {
        // Does nothing until setShimmer(true) has built the shader.
        if (shimmerShader == null) return;

        // The angle stays within ±40° (28 + 12). The x translation grows 46dp per unit of t
        // without bound, and the mirrored tiling turns that into a repeating sweep.
        float angle = 28f * (float) Math.sin(0.45f * t) + 12f * (float) Math.sin(0.23f * t + 1.3f);
        shimmerMatrix.reset();
        shimmerMatrix.setRotate(angle);
        shimmerMatrix.postTranslate(AndroidUtilities.dp(46) * t, AndroidUtilities.dp(10) * (float) Math.sin(0.7f * t));
        shimmerShader.setLocalMatrix(shimmerMatrix);
    }

    private void tick() {
        // Guards against posting the frame twice, which would double the work per frame.
        if (ticking) return;
        ticking = true;
        editText.postOnAnimation(frame);
    }

    /** Shimmer sweep: draws the text with the owner's gradient shader while enabled. */
    public static class ShimmerSpan extends CharacterStyle implements UpdateAppearance {
        final DictationTextAnimator owner;

        ShimmerSpan(DictationTextAnimator o) {
            this.owner = o;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            if (owner.shimmerShader == null || owner.shimmerAmount <= 0f) return;
            tp.setShader(owner.shimmerShader);
            // An opaque colour lets the gradient show at full alpha. Draft spans applied later can
            // still scale the alpha.
            tp.setColor(0xFFFFFFFF); // gradient determines colour
        }
    }

    /**
     * One word's pop: each letter scales up (ease-out-back) and fades in at its own
     * staggered moment, in logical order. Positions never move.
     */
    public static class PopSpan extends ReplacementSpan {
        final long appear; // start time (ms, uptimeMillis)
        final int color; // draw colour; its alpha is varied
        int length; // letter count of the word, for the cascade's end

        PopSpan(long appear, int color) {
            this.appear = appear;
            this.color = color;
        }

        // done once the last letter's pop has finished
        boolean done(long now) {
            // For example, a 5-letter word finishes at appear + 4 × 22 + 320 = appear + 408ms.
            return now >= appear + Math.max(0, length - 1) * POP_STAGGER + POP_DURATION;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Fills the font metrics so the line height matches unreplaced text.
            if (fm != null) paint.getFontMetricsInt(fm);
            // Reports the unscaled width, so the letters around the word never shift while it
            // pops.
            return Math.round(paint.measureText(text, start, end));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                         Paint paint) {
            long now = SystemClock.uptimeMillis();
            int save = paint.getColor();
            // vertical pop centre: letters scale about this point, not the baseline
            float cy = y - paint.getTextSize() * 0.35f;
            paint.setColor(color);
            int i = start;
            while (i < end) {
                // one letter = a code point plus any following non-spacing marks
                int next = i + Character.charCount(Character.codePointAt(text, i));
                while (next < end && Character.getType(text.charAt(next)) == Character.NON_SPACING_MARK) next++;
                // The stagger uses char index, so a surrogate pair or combining mark delays the
                // next letter by an extra 22ms each.
                float t = (now - appear - (i - start) * POP_STAGGER) / (float) POP_DURATION;
                t = Math.max(0f, Math.min(1f, t));
                // Letters whose turn has not come yet are not drawn at all.
                if (t > 0f) {
                    float lx = x + paint.measureText(text, start, i);
                    float lw = paint.measureText(text, i, next);
                    // easeOutBack(0) = 0, so the scale starts at 0.6. At t = 0.8 it is about
                    // 1.037, giving a scale of about 1.015 (the overshoot). At t = 1 the scale is
                    // 1.
                    float s = POP_FROM_SCALE + (1f - POP_FROM_SCALE) * easeOutBack(t);
                    // setColor replaced the paint's alpha, so draft dimming is applied again by
                    // hand. The alpha reaches full at t = 1/1.6 ≈ 0.63, about 200ms.
                    paint.setAlpha((int) (Color.alpha(color) * easeOut(Math.min(1f, t * 1.6f)) * draftAlpha(text, i, now)));
                    canvas.save();
                    canvas.scale(s, s, lx + lw / 2f, cy);
                    canvas.drawText(text, i, next, lx, y, paint);
                    canvas.restore();
                }
                i = next;
            }
            // setColor also restores the original alpha.
            paint.setColor(save);
        }
    }

    /**
     * A forming word: its colour fades from {@code accent} into {@code base} over
     * WORD_DURATION from {@code start}; with {@code appear} set it also fades in.
     */
    public static class FormingSpan extends CharacterStyle implements UpdateAppearance {
        final long start; // colour fade start time
        long appear;      // fade-in start time (0 = no fade-in)
        boolean announced;
        int accent; // starting colour
        int base;   // final colour

        FormingSpan(long start, int accent, int base) {
            this.start = start;
            this.accent = accent;
            this.base = base;
        }

        float progress(long now) { // 0 → 1 across the word's fade
            // For example, 375ms after start gives 0.5. Before start it is clamped to 0, so the
            // word stays accent.
            return Math.max(0f, Math.min(1f, (now - start) / (float) WORD_DURATION));
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            long now = SystemClock.uptimeMillis();
            float k = easeInOut(progress(now));
            int c = ColorUtils.blendARGB(accent, base, k);
            tp.setColor(c);

            // 220ms fade-in from the appear time
            if (appear > 0) {
                // The word goes from transparent to the full fade colour over 220ms after appear.
                float a = easeOut(Math.max(0f, Math.min(1f, (now - appear) / 220f)));
                tp.setAlpha((int) (Color.alpha(c) * a));
            }
        }
    }

    /**
     * Dims draft text to {@link #DRAFT_ALPHA}. Once {@link #settle} is set, the alpha
     * eases back to full over {@link #SETTLE_DURATION}.
     */
    public static class DraftSpan extends CharacterStyle implements UpdateAppearance {
        // 0 = live draft; else the time settling started
        long settle;

        float alpha(long now) {
            if (settle == 0) return DRAFT_ALPHA;
            float f = Math.max(0f, Math.min(1f, (now - settle) / (float) SETTLE_DURATION));
            // Halfway through the settle, easeInOut(0.5) = 0.5, so the alpha is 0.5 + 0.5 × 0.5 =
            // 0.75.
            return DRAFT_ALPHA + easeInOut(f) * (1f - DRAFT_ALPHA);
        }

        boolean done(long now) {
            return settle != 0 && now >= settle + SETTLE_DURATION;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            int baseAlpha = tp.getAlpha();
            // Multiplies rather than sets, so two overlapping draft spans give 0.5 × 0.5 = 0.25.
            tp.setAlpha((int) (baseAlpha * alpha(SystemClock.uptimeMillis())));
        }
    }

    // ── easing & curves ────────────────────────────────────────────────────────

    /** Product of the alphas of all draft spans covering character {@code i}. */
    static float draftAlpha(CharSequence text, int i, long now) {
        if (!(text instanceof Spanned)) return 1f;
        float boost = 1f;
        for (DraftSpan d : ((Spanned) text).getSpans(i, i + 1, DraftSpan.class)) boost *= d.alpha(now);
        return boost;
    }

    static float easeOut(float t) { return 1f - (1f - t) * (1f - t) * (1f - t); }

    static float easeOutBack(float t) {
        float overshoot = 1.4f, cubic = 2.4f;
        return 1f + cubic * (t - 1f) * (t - 1f) * (t - 1f) + overshoot * (t - 1f) * (t - 1f);
    }

    static float easeInOut(float t) { return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f; }
}
