/*
 * Keeps a per-account, per-chat AI compose setting, sends compose requests built from it, and
 * draws send-button effects. For regular chats, set() writes a setting without proofread as the
 * chat's AI style in MediaDataController. Proofread settings, and every setting for secret chats,
 * go to a local cache backed by SharedPreferences as Base64 SerializedData. get() prefers a stored
 * chat style and rebuilds a Setting with a display label from it. SendFx holds busy, hold and
 * sparkle flags that its three draw passes (glow, under, over) turn into eased animations,
 * invalidating its view and mirrors while anything is visible or moving.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LongSparseArray;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.PathParser;

import java.util.ArrayList;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_aicompose;

/**
 * Per-chat "Always use" AI compose setting. Regular chats keep it as the chat's AI style in
 * MediaDataController; secret chats and proofread settings keep a local copy
 * (cache + SharedPreferences) instead.
 */
public class AiAlways {

    /**
     * Plain value holder shared by the editor, storage and request(). same() compares every field
     * except label, and fromStyle() derives tab and label itself: tab 0 when a target language is
     * set, 1 for style-only.
     */
    public static class Setting {
        public int tab; /* selected editor tab */
        public boolean proofread, emojify;
        public String lang; /* to_lang, null for style-only */
        public String label; /* display label */
        public TL_aicompose.InputAiComposeTone tone; /* null = none */
    }

    /**
     * Values may be null, meaning the entry was looked up and nothing is stored; cacheLoaded tells
     * that case apart from never-looked-up, since LongSparseArray.get returns null for both.
     */
    private static final LongSparseArray<Setting> cache = new LongSparseArray<>();
    private static final LongSparseArray<Boolean> cacheLoaded = new LongSparseArray<>();

    /**
     * Preference entries are keyed by key(account, dialogId) and hold the Base64 form written by
     * setLocal().
     */
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("anim_ai_always", Activity.MODE_PRIVATE);
    }

    private static String key(int account, long dialogId) {
        return account + "_" + dialogId;
    }

    /**
     * Packs account and dialog into one long, for example account 1 and dialog 100 give 801, and
     * dialog -100 gives -799.
     */
    private static long cacheKey(int account, long dialogId) {
        return dialogId * 8 + account;
    }

    /**
     * Secret chats never touch MediaDataController; their setting lives only in the local store.
     */
    private static boolean localOnly(long dialogId) {
        return DialogObject.isEncryptedDialog(dialogId);
    }

    /**
     * Returns null for dialog 0. For regular chats a server-side chat style takes priority and is
     * converted with fromStyle(), so its label and tab are rebuilt rather than read back.
     */
    public static Setting get(int account, long dialogId) {
        if (dialogId == 0) return null;
        if (!localOnly(dialogId)) {
            /* a stored chat style wins over the local copy */
            final TL_aicompose.inputAiComposeStyle s = MediaDataController.getInstance(account).getAiChatStyle(dialogId);
            if (s != null) return fromStyle(account, s);
        }
        final Setting local = getLocal(account, dialogId);
        // A local entry counts only if it has proofread on or the chat is secret, so a leftover
        // style-only copy in a regular chat is ignored.
        return local != null && (local.proofread || localOnly(dialogId)) ? local : null;
    }

    /**
     * Reads the preferences at most once per key; after the first attempt the result, including
     * null for a missing or unreadable entry, is served from the cache. The field order must match
     * setLocal(): version, tab, proofread, emojify, has-lang flag and lang, label, has-tone flag
     * and tone.
     */
    private static Setting getLocal(int account, long dialogId) {
        final long k = cacheKey(account, dialogId);
        if (cacheLoaded.get(k) != null) return cache.get(k);
        Setting model = null;
        final String serialized = prefs().getString(key(account, dialogId), null);
        if (serialized != null) {
            try {
                final SerializedData data = new SerializedData(Base64.decode(serialized, Base64.NO_WRAP));
                model = new Setting();
                // Leading format version (setLocal writes 1); it is read only to advance past it.
                data.readInt32(false);
                model.tab = data.readInt32(false);
                model.proofread = data.readBool(false);
                model.emojify = data.readBool(false);
                model.lang = data.readBool(false) ? data.readString(false) : null;
                model.label = data.readString(false);
                if (data.readBool(false)) {
                    // The tone's constructor id is read first and passed to TLdeserialize,
                    // matching what serializeToStream writes at the start of the object.
                    model.tone = TL_aicompose.InputAiComposeTone.TLdeserialize(data, data.readInt32(false), false);
                }
                data.cleanup();
            } catch (Throwable e) {
                // Any decoding failure drops the whole entry; the null is still cached below, so a
                // corrupt entry is not re-parsed on later calls.
                model = null;
            }
        }
        cache.put(k, model);
        cacheLoaded.put(k, true);
        return model;
    }

    /**
     * Null clears both stores. Otherwise local is true when proofread is on or the chat is secret.
     * A local setting is written to the local store and, for regular chats, the chat style is
     * cleared; a style-only setting in a regular chat clears the local copy and becomes the chat
     * style. Example: regular chat, proofread false, lang "de" gives no local entry and a style
     * with to_lang "de".
     */
    public static void set(int account, long dialogId, Setting setting) {
        if (dialogId == 0) return;
        final boolean local = setting != null && (setting.proofread || !setting.proofread && localOnly(dialogId));
        setLocal(account, dialogId, local ? setting : null);
        if (!localOnly(dialogId)) {
            MediaDataController.getInstance(account).setAiChatStyle(dialogId, setting != null && !local ? toStyle(setting) : null);
        }
    }

    /**
     * The guard skips work only when clearing a key already loaded as empty; when the key was
     * never loaded, the remove still runs so a stale preference entry is deleted.
     */
    private static void setLocal(int account, long dialogId, Setting setting) {
        final long k = cacheKey(account, dialogId);
        if (setting != null || cacheLoaded.get(k) == null || cache.get(k) != null) {
            // Cache is updated before the asynchronous apply(), so get() sees the new value at
            // once.
            cache.put(k, setting);
            cacheLoaded.put(k, true);
            if (setting == null) {
                prefs().edit().remove(key(account, dialogId)).apply();
                return;
            }
            final SerializedData data = new SerializedData();
            // Format version read and skipped by getLocal().
            data.writeInt32(1);
            data.writeInt32(setting.tab);
            data.writeBool(setting.proofread);
            data.writeBool(setting.emojify);
            data.writeBool(setting.lang != null);
            if (setting.lang != null) data.writeString(setting.lang);
            // A null label is stored as an empty string, so it reads back as "" rather than null.
            data.writeString(setting.label == null ? "" : setting.label);
            // Tones that normalizeTone maps to null (single-use, or default with an empty name)
            // are stored as no tone.
            final TL_aicompose.InputAiComposeTone tone = normalizeTone(setting.tone);
            data.writeBool(tone != null);
            if (tone != null) tone.serializeToStream(data);
            prefs().edit().putString(key(account, dialogId), Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)).apply();
            data.cleanup();
        }
    }

    /**
     * Collapses the "no real tone" forms to null: a default tone with an empty name and any
     * single-use tone. Storage, toStyle and same() all go through this, so those forms count as
     * absent everywhere except request().
     */
    private static TL_aicompose.InputAiComposeTone normalizeTone(TL_aicompose.InputAiComposeTone tone) {
        if (tone instanceof TL_aicompose.inputAiComposeToneDefault && TextUtils.isEmpty(((TL_aicompose.inputAiComposeToneDefault) tone).tone)) return null;
        if (tone instanceof TL_aicompose.inputAiComposeToneSingleUse) return null;
        return tone;
    }

    /** settings with a single-use tone are not persisted */
    public static boolean storable(Setting setting) {
        // A single-use tone makes the whole setting non-storable, though set() itself would keep
        // it and store no tone.
        return setting != null && !(setting.tone instanceof TL_aicompose.inputAiComposeToneSingleUse);
    }

    /**
     * Carries only tone, language and emojify into the server style; tab, proofread and label are
     * dropped and rebuilt by fromStyle().
     */
    private static TL_aicompose.inputAiComposeStyle toStyle(Setting setting) {
        final TL_aicompose.inputAiComposeStyle style = new TL_aicompose.inputAiComposeStyle();
        style.tone = normalizeTone(setting.tone);
        style.to_lang = TextUtils.isEmpty(setting.lang) ? null : setting.lang;
        style.emojify = setting.emojify;
        return style;
    }

    /**
     * Rebuilds the display label from the style. Example: tone title "Formal", to_lang set and
     * emojify on gives "Formal " plus the capitalised language name plus " + Emoji". With no known
     * tone title the label is just the language, or the AIEditorTabStyle string for style-only.
     * proofread is left false.
     */
    private static Setting fromStyle(int account, TL_aicompose.inputAiComposeStyle style) {
        final Setting setting = new Setting();
        setting.lang = TextUtils.isEmpty(style.to_lang) ? null : style.to_lang;
        setting.tone = normalizeTone(style.tone);
        setting.emojify = style.emojify;
        setting.tab = setting.lang != null ? 0 : 1;
        final TL_aicompose.AiComposeTone tone = findTone(account, setting.tone);
        final String toneTitle = tone == null || TextUtils.isEmpty(tone.title) ? null : tone.title;
        if (setting.lang != null) {
            final String language = TranslateAlert2.capitalFirst(TranslateAlert2.languageName(setting.lang));
            setting.label = toneTitle != null ? toneTitle + " " + language : language;
        } else {
            setting.label = toneTitle != null ? toneTitle : LocaleController.getString(R.string.AIEditorTabStyle);
        }
        if (setting.emojify) setting.label += " + Emoji";
        return setting;
    }

    /**
     * Linear search of the account's loaded tones, matching numeric id, slug or default tone name,
     * each only against the matching tone type. Returns null for a null id, a single-use id, or a
     * tone not in the list.
     */
    public static TL_aicompose.AiComposeTone findTone(int account, TL_aicompose.InputAiComposeTone id) {
        if (id == null) return null;
        for (TL_aicompose.AiComposeTone t : MessagesController.getInstance(account).getTonesController().tones) {
            if (id instanceof TL_aicompose.inputAiComposeToneID && t instanceof TL_aicompose.TL_aiComposeTone && ((TL_aicompose.inputAiComposeToneID) id).id == ((TL_aicompose.TL_aiComposeTone) t).id) return t;
            if (id instanceof TL_aicompose.inputAiComposeToneSlug && t instanceof TL_aicompose.TL_aiComposeTone && TextUtils.equals(((TL_aicompose.inputAiComposeToneSlug) id).slug, ((TL_aicompose.TL_aiComposeTone) t).slug)) return t;
            if (id instanceof TL_aicompose.inputAiComposeToneDefault && t instanceof TL_aicompose.TL_aiComposeToneDefault && TextUtils.equals(((TL_aicompose.inputAiComposeToneDefault) id).tone, ((TL_aicompose.TL_aiComposeToneDefault) t).tone)) return t;
        }
        return null;
    }

    public static boolean same(Setting a, Setting b) {
        // Null equals only null.
        if (a == null || b == null) return a == b;
        // Labels are ignored and tones compared after normalizing, so a null tone and a default
        // tone with an empty name count as the same.
        return a.tab == b.tab
                && a.proofread == b.proofread
                && a.emojify == b.emojify
                && TextUtils.equals(a.lang, b.lang)
                && TL_aicompose.InputAiComposeTone.equals(normalizeTone(a.tone), normalizeTone(b.tone));
    }

    /**
     * The setting must be non-null. Returns the id from sendRequestTyped, and whenDone runs
     * through AndroidUtilities.runOnUIThread with either the formatted result or an error, never
     * both.
     */
    public static int request(int account, CharSequence text, AiAlways.Setting setting, Utilities.Callback2<CharSequence, TLRPC.TL_error> whenDone) {
        final TLRPC.TL_textWithEntities input = new TLRPC.TL_textWithEntities();
        final CharSequence[] message = new CharSequence[]{text};
        // The text is passed in a one-element array and read back from it afterwards, because
        // getEntities receives the array and may replace its element with the plain text.
        input.entities = MediaDataController.getInstance(account).getEntities(message, true);
        input.text = message[0] == null ? "" : message[0].toString();

        final TLRPC.TL_messages_composeMessageWithAI req = new TLRPC.TL_messages_composeMessageWithAI();
        req.text = input;
        req.proofread = setting.proofread;
        req.emojify = setting.emojify;
        req.translate_to_lang = setting.lang;
        // Unlike storage, a single-use tone is sent as is; other tones are normalized, so an empty
        // default tone is sent as null.
        req.tone = setting.tone instanceof TL_aicompose.inputAiComposeToneSingleUse ? setting.tone : normalizeTone(setting.tone);
        return ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (err == null && res != null && res.result_text != null) {
                whenDone.run(MessageObject.formatTextWithEntities(res.result_text), null);
            } else {
                // A reply without result text and without an error still reports a new empty
                // TL_error, so callers can rely on a non-null error whenever the text is null.
                whenDone.run(null, err != null ? err : new TLRPC.TL_error());
            }
        });
    }

    /**
     * Send-button effects. While busy: a pulsing halo, a moving sheen with star trails and a
     * comet circling the ring. With sparkles on and the button idle: four-point stars appear at
     * random spots clear of the plane icon and live ~0.9-1.6s each.
     */

    public static class SendFx {
        /* star slots */
        private static final int SLOTS = 3;
        /* star trails */
        private static final int TRAILS = 5;
        /**
         * Path data in a 72-unit box, parsed only by buildCandidates() to mark where idle stars
         * may not be placed.
         */
        private static final String PLANE = "M6.232,35.046C22.115,28.147 32.706,23.599 38.006,21.401C53.136,15.126 56.28,14.036 58.329,14C58.78,13.992 59.788,14.104 60.441,14.632C60.992,15.078 61.143,15.68 61.216,16.103C61.289,16.526 61.379,17.489 61.307,18.241C60.487,26.831 56.939,47.675 55.134,57.295C54.371,61.366 52.867,62.731 51.411,62.865C48.247,63.155 45.844,60.78 42.78,58.777C37.985,55.643 35.276,53.692 30.621,50.634C25.242,47.1 28.729,45.157 31.795,41.983C32.597,41.152 46.537,28.51 46.807,27.363C46.841,27.22 46.872,26.685 46.554,26.403C46.235,26.12 45.765,26.217 45.426,26.294C44.945,26.402 37.284,31.451 22.444,41.438C20.27,42.927 18.3,43.652 16.536,43.614C14.591,43.572 10.849,42.518 8.067,41.616C4.655,40.51 2.448,39.938 2.684,38.06C2.807,37.082 3.99,36.077 6.232,35.046Z";

        private final View view;
        private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path star = new Path();
        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cometPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint streakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final RectF arcRect = new RectF();
        private final Matrix matrix = new Matrix();
        private LinearGradient waveShader;
        private SweepGradient cometShader;
        private RadialGradient glowShader;
        /**
         * build() recreates the shaders only when the radius or fill colour differs from these; -1
         * forces the first build.
         */
        private float builtR = -1; /* cache key for shaders */
        private int builtFill;
        /* star slots */
        private final float[] spX = new float[SLOTS], spY = new float[SLOTS], spR = new float[SLOTS];
        private final float[] spRot = new float[SLOTS]; /* degrees over the star's life */
        private final long[] spStart = new long[SLOTS];
        private final int[] spLife = new int[SLOTS];
        private final boolean[] spAlive = new boolean[SLOTS];
        /**
         * Fixed seed, so each instance produces the same sequence of star positions, sizes and
         * timings.
         */
        private final Random rnd = new Random(5905022L);
        /**
         * Radius the candidate grid was built for; -1 forces the first build.
         */
        private float candR = -1;
        /**
         * Position of the most recently spawned star; NaN until the first spawn, which makes
         * spawn() skip the distance check.
         */
        private float lastX = Float.NaN, lastY = Float.NaN;
        /* star trails: per-slot phase/period/offset */
        private final float[] trPhase = new float[TRAILS];
        private final float[] trPeriod = new float[TRAILS];
        private final float[] trOff = new float[TRAILS];
        private final float[] trSize = new float[TRAILS];
        private final float[] trTail = new float[TRAILS];
        /**
         * Grid points where a star fits, with the largest radius allowed at each; only the first
         * candCount entries are valid.
         */
        private float[] candX, candY, candMax;
        private int candCount;
        /**
         * Zero means spawning has not started; spawn() then schedules the first star 120 ms ahead.
         */
        private long nextSpawn;
        /**
         * Views invalidated together with the main view, so they keep redrawing while the effects
         * animate.
         */
        private final ArrayList<View> mirrors = new ArrayList<>();

        /**
         * Eased 0..1 progress of the sparkle and busy effects; the draw methods set their targets
         * on each frame via set().
         */
        private final AnimatedFloat sparkleT, busyT;
        private boolean busy, hold, sparkles;
        /**
         * Time origin for every busy animation; reset only when busy turns on, so the fade-out
         * continues the same motion.
         */
        private long busyStart;

        public SendFx(View view) {
            this.view = view;
            /* fixed seed so the trails look the same every time */
            Random tr = new Random(0x7A11L);
            // Signs put trails on alternating sides of the path; each magnitude is scaled by 9 to
            // 13 dp, so trail 0 sits 9 to 13 dp to one side.
            float[] offs = new float[]{-1f, 1f, -0.6f, 0.7f, -0.85f};
            for (int i = 0; i < TRAILS; i++) {
                trPhase[i] = tr.nextFloat() * 2f;
                // Each trail crosses the button every 0.75 to 1.3 seconds, starting at a phase up
                // to 2 seconds in.
                trPeriod[i] = 0.75f + tr.nextFloat() * 0.55f;
                trOff[i] = offs[i] * dp(9 + tr.nextInt(5));
                trSize[i] = dp(1.6f + tr.nextFloat() * 1.4f);
                trTail[i] = dp(6 + tr.nextInt(6));
            }
            // The busy duration set here is replaced by setBusy() on every state change.
            sparkleT = new AnimatedFloat(view, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
            busyT = new AnimatedFloat(view, 0, 360, CubicBezierInterpolator.EASE_OUT);
            // Unit four-point star spanning -1..1 on both axes; control points at 0.2 pull the
            // sides toward the centre, making them concave. It is drawn with canvas scaling.
            star.moveTo(0, -1);
            star.quadTo(0.2f, -0.2f, 1, 0);
            star.quadTo(0.2f, 0.2f, 0, 1);
            star.quadTo(-0.2f, 0.2f, -1, 0);
            star.quadTo(-0.2f, -0.2f, 0, -1);
            star.close();
            cometPaint.setStyle(Paint.Style.STROKE);
            cometPaint.setStrokeCap(Paint.Cap.ROUND);
            streakPaint.setStyle(Paint.Style.STROKE);
            streakPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /** vertical hover of the plane symbol while busy, chained sines */
        public float planeDy() {
            // Returns 0 while the busy effect is effectively off. Otherwise the amplitude is 1.25
            // dp times busy progress, with a 1.3 s sine whose phase is wobbled by a 3.1 s sine so
            // the motion does not repeat exactly.
            final float b = busyT.get();
            if (b <= 0.001f) return 0;
            final float t = elapsedSeconds();
            return dp(1.25f) * b * (float) Math.sin(t * 2 * Math.PI / 1.3f + 0.6f * Math.sin(t * 2 * Math.PI / 3.1f));
        }

        public float planeRot() {
            // Same scheme as planeDy(): amplitude 3.5 times busy progress, 1.7 s base period with
            // a 2.9 s phase wobble.
            final float b = busyT.get();
            if (b <= 0.001f) return 0;
            final float t = elapsedSeconds();
            return 3.5f * b * (float) Math.sin(t * 2 * Math.PI / 1.7f + 1.1f + 0.5f * Math.sin(t * 2 * Math.PI / 2.9f));
        }

        /** other views that should redraw while this fx animates */
        public void addMirror(View extra) {
            // Duplicates are ignored; the view is invalidated at once so it reflects the current
            // state.
            if (extra != null && !mirrors.contains(extra)) mirrors.add(extra);
            if (extra != null) extra.invalidate();
        }

        public void removeMirror(View extra) {
            mirrors.remove(extra);
        }

        private void invalidateAll() {
            view.invalidate();
            for (int i = 0; i < mirrors.size(); i++) mirrors.get(i).invalidate();
        }

        public void setSparkles(boolean on) {
            if (sparkles == on) return;
            sparkles = on;
            invalidateAll();
        }

        /**
         * Fades in over 300 ms and out over 560 ms.
         */
        public void setBusy(boolean on) {
            if (busy == on) return;
            busy = on;
            if (on) busyStart = SystemClock.uptimeMillis();
            busyT.setDuration(on ? 300 : 560);
            invalidateAll();
        }

        /**
         * Holding suppresses idle sparkles only; see drawOver().
         */
        public void setHold(boolean on) {
            if (hold == on) return;
            hold = on;
            invalidateAll();
        }

        public boolean isBusy() {
            return busy;
        }

        /**
         * The three shaders depend on the radius, and the glow also on the fill colour, so they
         * are cached against both.
         */
        private void build(float r, int fillColor) {
            if (builtR == r && builtFill == fillColor) return;
            builtR = r;
            builtFill = fillColor;
            final int[] stops = new int[]{0x00FFFFFF, 0x00FFFFFF, 0x38ffffff, 0x00FFFFFF, 0x00FFFFFF};
            // A 2.2r-wide band, transparent except for a soft white peak (alpha 0x38) at its
            // middle, repeated along x to form the moving sheen.
            waveShader = new LinearGradient(0, 0, r * 2.2f, 0, stops, new float[]{0f, 0.3f, 0.5f, 0.7f, 1f}, Shader.TileMode.REPEAT);
            wavePaint.setShader(waveShader);
            final int[] comet = new int[]{0x0090ECFF, 0x0090ECFF, 0x8C9CF0FF, 0xE6D8F8FF, 0xFFFFFFFF};
            // Transparent up to 0.55 of the sweep and then brightening to white at 1.0, so once
            // rotated the arc grows brighter toward the comet head.
            cometShader = new SweepGradient(0, 0, comet, new float[]{0f, 0.55f, 0.8f, 0.95f, 1f});
            cometPaint.setShader(cometShader);
            /* fill color blended toward light blue, halo behind the ring with a soft outward fade */
            final int glow = ColorUtils.blendARGB(fillColor, 0xFF9FE8FF, 0.55f);
            // Stops are radii divided by the outer radius r + 4 dp: clear just inside the ring,
            // half alpha just outside it, clear at the edge. With r = 40 px and 1 dp = 2 px, the
            // stops fall at 38/48 ≈ 0.79 and 41/48 ≈ 0.85. Masking with 0x00ffffff strips alpha;
            // OR with 0x80000000 sets half alpha.
            glowShader = new RadialGradient(0, 0, r + dp(4), new int[]{glow & 0x00ffffff, glow & 0x00ffffff | 0x80000000, glow & 0x00ffffff}, new float[]{(r - dp(1)) / (r + dp(4)), (r + dp(0.5f)) / (r + dp(4)), 1f}, Shader.TileMode.CLAMP);
            glowPaint.setShader(glowShader);
        }

        /** pulsing halo behind the button ring while busy */
        public void drawGlow(Canvas canvas, RectF backBounds, int fillColor) {
            // set() both updates the target and returns the current eased value; all three draw
            // passes call it, so any of them advances the animation.
            final float b = busyT.set(busy);
            if (b <= 0.003f) return;
            final float r = backBounds.height() / 2f;
            build(r, fillColor);
            canvas.save();
            canvas.translate(backBounds.centerX(), backBounds.centerY());
            // Alpha pulses between 75% and 100% of the busy progress, one cycle about every 1.5 s
            // (2π/4.2).
            glowPaint.setAlpha((int) (255 * b * (0.75f + 0.25f * (float) Math.sin(elapsedSeconds() * 4.2f))));
            canvas.drawCircle(0, 0, r + dp(4), glowPaint);
            canvas.restore();
        }

        private float elapsedSeconds() {
            return (SystemClock.uptimeMillis() - busyStart) / 1000f;
        }

        /** the moving sheen band and star trails, clipped to the circle */
        public void drawUnder(Canvas canvas, RectF backBounds, int fillColor) {
            // Returns early while the busy effect is effectively off, before any shader is needed.
            final float b = busyT.set(busy);
            if (b <= 0.003f) return;
            final float r = backBounds.height() / 2f;
            build(r, fillColor);
            final float t = elapsedSeconds();
            canvas.save();
            // The clip path is reused across frames, so it is cleared before the circle is added.
            clip.rewind();
            clip.addCircle(backBounds.centerX(), backBounds.centerY(), r, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.translate(backBounds.centerX(), backBounds.centerY());
            matrix.reset();
            // The sheen slides from -1.1r across 2.2r every 1.25 s and is then slanted by -32
            // degrees. At t = 0.625 s the fraction is 0.5 and the offset is 0.
            matrix.setTranslate(-r * 1.1f + ((t / 1.25f) % 1f) * 2.2f * r, 0);
            matrix.postRotate(-32);
            waveShader.setLocalMatrix(matrix);
            wavePaint.setAlpha((int) (255 * b));
            canvas.drawRect(-r, -r, r, r, wavePaint);
            final float trailLen = r * 2.1f;
            for (int i = 0; i < TRAILS; i++) {
                // q counts passes of this trail; its integer part changes at each wrap, giving the
                // next pass new jitter, and p is the progress within the pass.
                final float q = (trPhase[i] + t) / trPeriod[i];
                final int cycle = (int) Math.floor(q);
                final float p = q - cycle;
                /* per-cycle hash → jitter of offset and size */
                final float jit = ((cycle * 7919 + 104729 * i) & 1023) / 1023f - 0.5f;
                final float off = trOff[i] + dp(3) * jit;
                /* along = position on the slanted path, off = sideways offset */
                final float along = -r * 1.05f + p * trailLen;
                // (-0.848, 0.53) is a unit direction of motion and (-0.53, -0.848) its
                // perpendicular, so along and off are rotated into canvas coordinates.
                float cx = along * -0.848f - off * 0.53f;
                float cy = along * 0.53f + off * -0.848f;
                // Fades in and out across each pass, peaking at half the busy progress in the
                // middle.
                final float a = (float) Math.sin(p * Math.PI) * b * 0.5f;
                if (a <= 0.01f) continue;
                final float sz = trSize[i] * (1f + 0.3f * jit);
                final float nx = -0.848f, ny = 0.53f, tail = trTail[i];
                // Four tail segments drawn behind the star, opposite the motion, each thinner and
                // fainter. Alpha falls with the square: at k = 2, f0 is 0.5, so width is 0.275 ×
                // size and alpha is a × 255 × 0.55 × 0.25.
                for (int k = 0; k < 4; k++) {
                    final float f0 = k / 4f, f1 = (k + 1) / 4f;
                    streakPaint.setStrokeWidth(Math.max(dp(0.5f), sz * 0.55f * (1f - f0)));
                    streakPaint.setColor(Color.argb((int) (a * 255 * 0.55f * (1f - f0) * (1f - f0)), 255, 255, 255));
                    canvas.drawLine(cx - nx * tail * f0, cy - ny * tail * f0, cx - nx * tail * f1, cy - ny * tail * f1, streakPaint);
                }
                starPaint.setColor(0xFFFFFFFF);
                starPaint.setAlpha((int) (a * 255));
                canvas.save();
                canvas.translate(cx, cy);
                // Each trail star turns through 30 degrees over one pass.
                canvas.rotate(p * 30f);
                canvas.scale(sz, sz);
                canvas.drawPath(star, starPaint);
                canvas.restore();
            }
            canvas.restore();
        }

        /** stars + comet */
        public void drawOver(Canvas canvas, RectF backBounds, int iconColor, int fillColor) {
            final float b = busyT.set(busy);
            /* sparkles show only while idle and not held */
            final float s = sparkleT.set(sparkles && !busy && !hold);
            final float r = backBounds.height() / 2f;
            final float cx = backBounds.centerX(), cy = backBounds.centerY();
            final long now = SystemClock.uptimeMillis();
            /* new stars only spawn while sparkling; existing ones fade with the sparkle value */
            final boolean sparking = sparkles && !busy && !hold;
            // Stars are drawn while the sparkle value is visible. Once it has faded out, all slots
            // are cleared and scheduling resets, so the next sparkle phase starts with the 120 ms
            // delay again.
            if (s > 0.003f) {
                buildCandidates(r);
                if (sparking) spawn(now);
                starPaint.setColor(iconColor);
                for (int i = 0; i < SLOTS; i++) {
                    if (!spAlive[i]) continue;
                    // Life fraction 0..1; a star that has reached its life is retired without
                    // drawing.
                    final float p = (float) (now - spStart[i]) / spLife[i];
                    if (p >= 1f) {
                        spAlive[i] = false;
                        continue;
                    }
                    // Eases in over the first 30% of life and out over the last 40%; at p = 0.8,
                    // in is 1 and out is 0.5.
                    final float in = Math.min(1f, p / 0.3f), out = Math.min(1f, (1f - p) / 0.4f);
                    final float e = CubicBezierInterpolator.EASE_OUT.getInterpolation(in) * CubicBezierInterpolator.EASE_BOTH.getInterpolation(out);
                    // Size runs from 25% to 100% of the star's radius, also scaled by the sparkle
                    // value.
                    final float sc = spR[i] * s * (0.25f + e * 0.75f);
                    starPaint.setAlpha((int) (255 * s * e));
                    canvas.save();
                    canvas.translate(cx + spX[i], cy + spY[i]);
                    // Turns from -spRot/2 to +spRot/2 over the star's life.
                    canvas.rotate(spRot[i] * (p - 0.5f));
                    canvas.scale(sc, sc);
                    canvas.drawPath(star, starPaint);
                    canvas.restore();
                }
            } else {
                for (int i = 0; i < SLOTS; i++) spAlive[i] = false;
                nextSpawn = 0;
            }
            if (b > 0.003f) {
                build(r, fillColor);
                final float t = elapsedSeconds();
                canvas.save();
                canvas.translate(cx, cy);
                /* one lap per 1.1s, slightly eased within each lap */
                final float lap = t / 1.1f, frac = lap % 1f;
                // Subtracting a small sine varies the speed within a lap while keeping the lap
                // ends at 0 and 1, so the motion stays continuous across laps.
                final float ease = frac - 0.06f * (float) Math.sin(2 * Math.PI * frac);
                // The +90 degrees starts the head at the bottom of the ring, since canvas angles
                // grow clockwise with y pointing down.
                final float rot = ((float) Math.floor(lap) + ease) * 360f + 90f;
                matrix.reset();
                // Rotating the sweep by rot puts its bright end at the head; the arc covers
                // rot-160 to rot, the last 160/360 ≈ 0.44 of the sweep, so its tail starts in the
                // transparent part.
                matrix.setRotate(rot - 360f);
                cometShader.setLocalMatrix(matrix);
                // Inset so the stroked arc stays inside the button circle.
                final float ar = r - dp(2.2f);
                arcRect.set(-ar, -ar, ar, ar);
                cometPaint.setStrokeWidth(dp(2.6f));
                cometPaint.setAlpha((int) (255 * b));
                canvas.drawArc(arcRect, rot - 160f, 160f, false, cometPaint);
                /* comet head */
                final double hr = Math.toRadians(rot);
                final float hxp = (float) Math.cos(hr) * ar, hyp = (float) Math.sin(hr) * ar;
                headPaint.setColor(Color.argb((int) (110 * b), 0xC8, 0xF5, 0xFF));
                canvas.drawCircle(hxp, hyp, dp(3.6f), headPaint);
                headPaint.setColor(Color.argb((int) (255 * b), 255, 255, 255));
                canvas.drawCircle(hxp, hyp, dp(1.7f), headPaint);
                canvas.restore();
            }
            // Keeps scheduling frames while anything is visible or easing; without this the
            // animations would stop after one frame.
            if (s > 0.003f || b > 0.003f || sparkleT.isInProgress() || busyT.isInProgress()) invalidateAll();
        }

        /**
         * Rebuilt only when the radius changes. The icon path is centred on the origin and
         * rasterised into a Region clipped to the button square plus 2 px. Each cell centre of a
         * 13 × 13 grid becomes a candidate with the largest star radius that fits.
         */
        private void buildCandidates(float r) {
            if (candR == r) return;
            candR = r;
            /* plane icon outline (72-unit path scaled to 24dp) */
            final Path plane = PathParser.createPathFromPathData(PLANE);
            final Matrix fit = new Matrix();
            fit.setTranslate(-36, -36);
            fit.postScale(dp(24) / 72f, dp(24) / 72f);
            plane.transform(fit);
            final Region clipR = new Region(-(int) r - 2, -(int) r - 2, (int) r + 2, (int) r + 2);
            final Region ink = new Region();
            ink.setPath(plane, clipR);
            final int n = 13;
            candX = new float[n * n];
            candY = new float[n * n];
            candMax = new float[n * n];
            candCount = 0;
            final float minR = r * 0.09f, maxR = r * 0.2f;
            /* +1.5dp margin so stars keep off the plane edge */
            final float margin = dp(1.5f);
            for (int iy = 0; iy < n; iy++) {
                for (int ix = 0; ix < n; ix++) {
                    // Cell centres: for ix = 0, x = -r × 12/13 ≈ -0.92r; corner cells fail the
                    // inside-circle test below.
                    final float x = -r + 2 * r * (ix + 0.5f) / n;
                    final float y = -r + 2 * r * (iy + 0.5f) / n;
                    final float d = (float) Math.hypot(x, y);
                    float best = 0;
                    // Tries five radii from 0.2r down to 0.09r in steps of 0.0275r, taking the
                    // first that fits; the -0.01 absorbs float drift in the last step.
                    for (float rr = maxR; rr >= minR - 0.01f; rr -= (maxR - minR) / 4f) {
                        if (d + rr > r - dp(2.5f)) continue; /* stay fully inside the circle */
                        if (!clear(ink, x, y, rr + margin)) continue;
                        best = rr;
                        break;
                    }
                    if (best > 0) {
                        candX[candCount] = x;
                        candY[candCount] = y;
                        candMax[candCount] = best;
                        candCount++;
                    }
                }
            }
        }

        /** checks the centre and 12 directions at half and full radius; false if any point lies in the icon */
        private static boolean clear(Region ink, float x, float y, float rad) {
            // Coordinates are truncated to int before each Region lookup, so the test works at
            // whole-pixel resolution.
            if (ink.contains((int) x, (int) y)) return false;
            for (int k = 0; k < 12; k++) {
                final double na = k * Math.PI / 6;
                for (float f = 0.5f; f <= 1f; f += 0.5f) {
                    if (ink.contains((int) (x + Math.cos(na) * rad * f), (int) (y + Math.sin(na) * rad * f)))
                        return false;
                }
            }
            return true;
        }

        /**
         * Waits until nextSpawn, then fills the first dead or expired slot. If none is free, it
         * tries again 200 to 499 ms later.
         */
        private void spawn(long now) {
            if (candCount == 0) return;
            if (nextSpawn == 0) nextSpawn = now + 120;
            if (now < nextSpawn) return;
            int alive = 0, free = -1;
            for (int i = 0; i < SLOTS; i++) {
                if (!spAlive[i] || now - spStart[i] >= spLife[i]) {
                    if (free < 0) free = i;
                } else alive++;
            }
            if (free < 0) {
                nextSpawn = now + 200 + rnd.nextInt(300);
                return;
            }
            /* pick a candidate away from the last star and not overlapping live ones; up to 24 tries */
            for (int tries = 0; tries < 24; tries++) {
                final int k = rnd.nextInt(candCount);
                final float x = candX[k], y = candY[k];
                final float maxR = candMax[k];
                // Same as minR in buildCandidates(), so a star's radius lies between 0.09r and the
                // candidate's maximum.
                final float sr = candR * 0.09f;
                final float rad = sr + rnd.nextFloat() * Math.max(0, maxR - sr);
                // Rejects points within 0.45r of the previous star, so consecutive stars appear in
                // different areas.
                if (!Float.isNaN(lastX) && Math.hypot(x - lastX, y - lastY) < candR * 0.45f) continue;
                boolean overlap = false;
                for (int o = 0; o < SLOTS; o++) {
                    // Requires a 2 dp gap from every live star.
                    if (spAlive[o] && Math.hypot(x - spX[o], y - spY[o]) < spR[o] + rad + dp(2)) {
                        overlap = true;
                        break;
                    }
                }
                if (overlap) continue;
                spX[free] = x;
                spY[free] = y;
                spR[free] = rad;
                // Turns 10 to 23 degrees over its life, in a random direction.
                spRot[free] = (rnd.nextBoolean() ? 1 : -1) * (10 + rnd.nextInt(14));
                spStart[free] = now;
                // Lives 900 to 1599 ms.
                spLife[free] = 900 + rnd.nextInt(700);
                spAlive[free] = true;
                lastX = x;
                lastY = y;
                break;
            }
            // Applies even when all 24 tries failed. The wait is 200 to 449 ms when no other star
            // was alive and 300 to 899 ms otherwise.
            nextSpawn = now + (alive == 0 ? 200 + rnd.nextInt(250) : 300 + rnd.nextInt(600));
        }
    }
}
