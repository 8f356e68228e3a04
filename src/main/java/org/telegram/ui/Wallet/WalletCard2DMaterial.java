/*
 * Paints the flat material of a rounded wallet card face onto a Canvas in a fixed 336×205 face
 * space centred on (168, 102.5). The layers are tinted face masks, a screen-blended reflection,
 * grain or finish textures, grooves, sparkle stars, a QR plate with a direction-blended icon, rim
 * strokes and an extruded depth edge. Textures, face masks and icon frames are static and shared
 * by every instance, decoded by the constructor, which `prewarm` runs on `ASSET_QUEUE`.
 * `setRotation` derives the light vector, half vector and gradient angles that every draw method
 * reads. `drawSurface` sets the rim colours that `drawRim` uses, and `updateDepthProjection` must
 * run before `drawDepth` draws anything.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.LruCache;

import androidx.core.graphics.ColorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;

final class WalletCard2DMaterial {
    /**
     * Background queue on which `prewarm` builds a throwaway instance and `setIcon` decodes icon
     * frames away from the UI thread.
     */
    static final DispatchQueue ASSET_QUEUE = new DispatchQueue("walletCardAssets", true, 10);
    /**
     * Set by the first `prewarm` call and never cleared, so only one warm-up job is ever posted.
     */
    private static final AtomicBoolean preparing = new AtomicBoolean();

    /**
     * Face width in the unscaled units shared by every rect, path and gradient here. The
     * hard-coded centre (168, 102.5) is half of this and of `FACE_HEIGHT`.
     */
    private static final float FACE_WIDTH = 336f;

    private static final float FACE_HEIGHT = 205f;

    /**
     * Horizontal corner radius. The contour takes its vertical radius from
     * `WalletCardGeometry.radiusY`, while the rim strokes use this value for both axes.
     */
    private static final float CORNER_RADIUS = 25.2f;

    /**
     * Nine face stops for a non-gift surface. Stop 0 is the flat base fill and stops 1 to 8 tint
     * the eight face mask frames. `faceStops` returns this very array, so callers must not write
     * into it.
     */
    private static final int[] STOCK_FACE_COLORS = {
        0xff006edb, 0xff0072df, 0xff0076e3, 0xff007ae6, 0xff007ee8,
        0xff0081ed, 0xff0084f1, 0xff0087f4, 0xff008af5
    };

    /**
     * Samples per full turn for the face sweep gradients, which get `STEPS + 1` colours so the
     * last stop closes the loop at 360°. The QR plate uses half this count.
     */
    private static final int STEPS = 128;

    private static final float SECOND_LIGHT_WIDTH = 2f;

    /**
     * Multiplier on the QR plate brightness before the `value / (1 + value)` tone curve.
     */
    private static final float QR_EXPOSURE = 6f;

    /**
     * Scales both the diffuse and the specular terms of every depth strip.
     */
    private static final float EDGE_BRIGHTNESS = 1.5f;

    /**
     * Contour samples around the card: 4 corners × 19 arc points at 5° steps from 0° to 90°. Each
     * corner's last point and the next corner's first point differ only along a straight side, so
     * the strip between them draws that side.
     */
    private static final int DEPTH_POINTS = 76;

    /**
     * Below this sine (about 0.57°) for both pitch and yaw, the card is treated as flat and
     * `drawDepth` draws nothing.
     */
    private static final float FLAT_DEPTH_SIN = .01f;

    /**
     * Number of pre-lit icon frames per tone. A full icon set is one mask plus 8 light and 8 dark
     * frames.
     */
    private static final int ICON_DIRECTIONS = 8;

    /**
     * Shared icon sets keyed by drawable resource id. With the default entry sizing it holds two
     * sets, so a third icon can evict one and make `isPrepared` false again.
     */
    private static final LruCache<Integer, Bitmap[]> ICON_CACHE = new LruCache<>(2);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Gets a SCREEN transfer mode in the constructor, so whatever it draws can only brighten the
     * face.
     */
    private final Paint screenPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch matrix reused for every shader local matrix, both in the constructor and in
     * `setRotation`.
     */
    private final Matrix matrix = new Matrix();
    private final Runnable invalidate;
    private final Context context;
    private final RectF face = new RectF(0, 0, FACE_WIDTH, FACE_HEIGHT);
    private final RectF inset = new RectF();
    /**
     * QR plate, 48×36 units, ending `pad` units from the right edge. The prewarm pad of 46 gives x
     * 242..290.
     */
    private final RectF qr;
    /**
     * A 420×420 square centred on the face centre. The face's half diagonal is about 196.8, so
     * after `drawSurface` rotates the canvas by `sweep` this square still covers every face
     * corner.
     */
    private final RectF faceTextureBounds = new RectF(-42, -107.5f, 378, 312.5f);
    /**
     * Contour points as (u, v) pairs normalised to 0..1 across the face, handed to the projection.
     */
    private final float[] depthUv = new float[DEPTH_POINTS * 2];
    /**
     * Unit outward 2D normal of each contour point, taken from its corner arc angle.
     */
    private final float[] depthNormals = new float[DEPTH_POINTS * 2];
    /**
     * Projected screen coordinates written by `updateDepthProjection`. Which array is the near
     * side depends on the `back` flag there.
     */
    private final float[] depthFront = new float[DEPTH_POINTS * 2];
    private final float[] depthBack = new float[DEPTH_POINTS * 2];
    private final float[] depthZ = new float[DEPTH_POINTS];
    /**
     * Depth of each strip from point i to point i + 1, the mean of the two point depths.
     */
    private final float[] stripZ = new float[DEPTH_POINTS];
    /**
     * Strip indices sorted by descending `stripZ`. `drawDepth` paints strips in this order.
     */
    private final int[] depthOrder = new int[DEPTH_POINTS];
    private final Path depthPath = new Path();
    private final Path clip = new Path();
    private final Path star = new Path();
    private final Path reveal = new Path();
    /**
     * Per-layer caches indexed 0 for the outgoing surface and 1 for the incoming one during a
     * surface transition.
     */
    private final Shader[] finishes = new Shader[2];
    private final int[] reflectionTints = new int[2];
    private final Shader[] grooves = new Shader[2];
    private final SweepGradient[] grooveMasks = new SweepGradient[2];
    private final boolean[] surfaceGifts = new boolean[2];
    private final int[][] faceColors = new int[2][];
    private final PorterDuffColorFilter[][] faceFilters = new PorterDuffColorFilter[2][8];
    /**
     * Edge colours last used to build each layer's stops. `drawSurface` compares against them and
     * rebuilds only on change.
     */
    private final int[] darks = {0, 0}, lights = {0, 0};
    private PorterDuffColorFilter reflectionColorFilter, grooveColorFilter;
    private int reflectionTint, grooveTint;
    /**
     * 22 stars, each holding x, y, arm length and a unit normal (nx, ny, nz) used to light it.
     */
    private final float[][] stars = new float[22][6];
    private final int[] qrColors = new int[STEPS / 2 + 1];
    /**
     * Icon frames for the current icon, indexed by light direction in eighths of a turn.
     */
    private final Bitmap[] iconLight = new Bitmap[ICON_DIRECTIONS], iconDark = new Bitmap[ICON_DIRECTIONS];
    private final SweepGradient reflection, finishMask;
    private Shader grainFinish;
    private final SweepGradient qrBrushMask;
    private Shader qrBrush;
    /**
     * Shared texture slots: 0 finish_light, 1 finish_dark, 2 groove_along, 3 groove_across, 4
     * qr_brush_light, 5 qr_brush_dark, 6 grain. A slot stays null if its asset fails to decode,
     * and every use checks for that.
     */
    private static Bitmap[] textures;
    private static Bitmap[][] faceMasks;
    private SweepGradient qrGradient;
    /**
     * Light and Blinn half vectors, the face gradient angle `sweep`, the reflection angle `shine`
     * (both in radians), and screen pixels per face unit for the depth edge.
     */
    private float pitch, yaw, lightX, lightY, lightZ = 1, halfX, halfY, halfZ = 1, sweep, shine, depthScale;
    private boolean hasRotation, depthBackFacing;
    /**
     * Stock rim colours. `drawSurface` overwrites them with the current surface edge colours for
     * `drawRim`.
     */
    private int iconRes, rimDark = 0xff2368d5, rimLight = 0xff278ff7;
    private Bitmap iconMask;

    /**
     * Written only at the end of a constructor, so once true at least one instance has loaded the
     * shared textures and masks.
     */
    private static volatile boolean prepared;

    /**
     * True only when some instance has finished constructing and the icon's bitmaps are still in
     * the two-entry cache.
     */
    static boolean isPrepared(int icon) {
        return prepared && ICON_CACHE.get(icon) != null;
    }

    /**
     * Posts one construction with the QR icon, pad 46 and a no-op invalidate. The instance is
     * dropped, and the lasting effect is the filled static textures, face masks and icon cache.
     * The application context keeps the job from holding an activity.
     */
    static void prewarm(Context context) {
        if (!preparing.compareAndSet(false, true)) return;
        ASSET_QUEUE.postRunnable(() -> new WalletCard2DMaterial(context.getApplicationContext(), R.drawable.wallet_card_qr, 46, () -> {}));
    }

    /**
     * Builds geometry, loads shared assets on first use and builds the fixed shaders and star
     * layout. It decodes assets and throws from `loadIcon` when the icon is unsupported or
     * incomplete, in which case `prepared` stays unchanged.
     */
    WalletCard2DMaterial(Context context, int icon, int pad, Runnable invalidate) {
        this.invalidate = invalidate;
        this.context = context;
        final float radius = WalletCardGeometry.radiusY(FACE_HEIGHT);
        // Corners go top-right, bottom-right, bottom-left, top-left. With y pointing down, the
        // angle `c * 90 - 90 + s * 5` walks the contour clockwise, starting at the top of the
        // top-right arc.
        for (int c = 0; c < 4; c++) {
            final float cx = c < 2 ? FACE_WIDTH - CORNER_RADIUS : CORNER_RADIUS;
            final float cy = c == 0 || c == 3 ? radius : FACE_HEIGHT - radius;
            for (int s = 0; s < DEPTH_POINTS / 4; s++) {
                final int i = c * (DEPTH_POINTS / 4) + s;
                final double angle = Math.toRadians(c * 90 - 90 + s * 5);
                final float nx = (float) Math.cos(angle);
                final float ny = (float) Math.sin(angle);
                // The horizontal offset uses `CORNER_RADIUS` and the vertical uses `radius`, so
                // each arc is elliptical when the two radii differ.
                depthUv[i * 2] = (cx + nx * CORNER_RADIUS) / FACE_WIDTH;
                depthUv[i * 2 + 1] = (cy + radius * ny) / FACE_HEIGHT;
                depthNormals[i * 2] = nx;
                depthNormals[i * 2 + 1] = ny;
            }
        }
        // Built before the textures so the QR brush shader and gradient can be placed on it below.
        qr = new RectF(FACE_WIDTH - pad - 48, 74, FACE_WIDTH - pad, 110);
        // Decoded once for all instances. A failing asset is logged and its slot left null, and
        // the rest still load.
        if (textures == null) {
            final String[] names = {"finish_light", "finish_dark", "groove_along", "groove_across", "qr_brush_light", "qr_brush_dark", "grain"};
            textures = new Bitmap[names.length];
            for (int i = 0; i < names.length; i++) {
                try (InputStream stream = context.getAssets().open("wallet_card_2d/" + names[i] + ".webp")) {
                    textures[i] = BitmapFactory.decodeStream(stream);
                    if (textures[i] != null) {
                        textures[i].prepareToDraw();
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        }
        // Masks decode into a local array, and the static field is assigned only after all 16
        // attempts finish.
        if (faceMasks == null) {
            final Bitmap[][] masks = new Bitmap[2][8];
            for (int variant = 0; variant < 2; variant++) {
                for (int frame = 0; frame < 8; frame++) {
                    try (InputStream stream = context.getAssets().open("wallet_card_2d/face_" + variant + "_" + frame + ".webp")) {
                        masks[variant][frame] = BitmapFactory.decodeStream(stream);
                        if (masks[variant][frame] != null) masks[variant][frame].prepareToDraw();
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                }
            }
            faceMasks = masks;
        }
        final int[] radial = new int[STEPS + 1];
        final int[] contour = new int[STEPS + 1];
        for (int i = 0; i <= STEPS; i++) {
            final double angle = 2 * Math.PI * i / STEPS;
            // Maps the angle onto an ellipse squashed 2:1 vertically and takes |cos|. For example,
            // 0° gives 1, 45° gives about 0.894 and 90° gives 0, so the masks are strongest along
            // the horizontal axis.
            final float lens = (float) Math.abs(Math.cos(Math.atan2(Math.sin(angle) / 2, Math.cos(angle))));
            // Reflection alpha follows `secondary`, 64 at 0° and 180° and about 5 at 90°.
            radial[i] = Color.argb(Math.round(64 * secondary(angle)), 255, 255, 255);
            // Finish mask is opaque near horizontal (lens ≥ .88) and clear near vertical (lens ≤
            // .18).
            contour[i] = Color.argb(Math.round(255 * smooth(.18f, .88f, lens)), 255, 255, 255);
        }
        reflection = new SweepGradient(168, 102.5f, radial, null);
        finishMask = new SweepGradient(168, 102.5f, contour, null);
        // The grain texture is stretched over the face and kept only where the finish mask has
        // alpha (DST_IN).
        if (textures[6] != null) {
            final BitmapShader shader = new BitmapShader(textures[6], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            matrix.setScale(FACE_WIDTH / textures[6].getWidth(), FACE_HEIGHT / textures[6].getHeight());
            shader.setLocalMatrix(matrix);
            grainFinish = new ComposeShader(shader, finishMask, PorterDuff.Mode.DST_IN);
        }
        // Pass 0 uses `finish_light` and `groove_along`, and pass 1 uses `finish_dark` and
        // `groove_across`. Each is stretched to the face and cut by its own sweep mask.
        for (int i = 0; i < 2; i++) {
            if (textures[i] != null) {
                final BitmapShader shader = new BitmapShader(textures[i], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                matrix.setScale(FACE_WIDTH / textures[i].getWidth(), FACE_HEIGHT / textures[i].getHeight());
                shader.setLocalMatrix(matrix);
                finishes[i] = new ComposeShader(shader, finishMask, PorterDuff.Mode.DST_IN);
            }
            if (textures[i + 2] != null) {
                final BitmapShader shader = new BitmapShader(textures[i + 2], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                matrix.setScale(FACE_WIDTH / textures[i + 2].getWidth(), FACE_HEIGHT / textures[i + 2].getHeight());
                shader.setLocalMatrix(matrix);
                final int[] groove = new int[STEPS + 1];
                for (int k = 0; k <= STEPS; k++) {
                    final double a = 2 * Math.PI * k / STEPS;
                    final float lens = (float) Math.abs(Math.cos(Math.atan2(Math.sin(a) / 2, Math.cos(a))));
                    // Smoothstep over the lens value between the cosines of the two given angles,
                    // so grooves fade out toward the vertical axis.
                    final float gate = smooth((float) Math.cos(1.350884841043611), (float) Math.cos(0.3782477554922111), lens);
                    final float center = lens * lens;
                    // The along groove is weighted by lens², strongest at horizontal. The across
                    // groove takes 1 − lens², peaking off-axis inside the gate.
                    groove[k] = alpha(0xffffffff, gate * (i == 0 ? center : 1 - center));
                }
                grooveMasks[i] = new SweepGradient(168, 102.5f, groove, null);
                grooves[i] = new ComposeShader(shader, grooveMasks[i], PorterDuff.Mode.DST_IN);
            }
        }
        screenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        stroke.setStyle(Paint.Style.STROKE);
        // A fixed seed makes the star layout identical in every instance and every run.
        final Random random = new Random(24560118926758988L);
        for (int i = 0; i < stars.length; i++) {
            float bestDistance = -1;
            // Best-candidate sampling: the first star takes its only candidate, and each later
            // star keeps whichever of 32 random candidates lies farthest from its nearest placed
            // star.
            for (int candidate = 0; candidate < (i == 0 ? 1 : 32); candidate++) {
                final float x = random.nextFloat() * FACE_WIDTH, y = random.nextFloat() * FACE_HEIGHT;
                float distance = Float.MAX_VALUE;
                for (int j = 0; j < i; j++) {
                    final float dx = Math.abs(x - stars[j][0]), dy = Math.abs(y - stars[j][1]);
                    // Squared distance wraps around the face like a torus. For example, dx = 300
                    // on width 336 counts as 36, so stars near opposite edges still repel.
                    distance = Math.min(distance, Math.min(dx, FACE_WIDTH - dx) * Math.min(dx, FACE_WIDTH - dx) + Math.min(dy, FACE_HEIGHT - dy) * Math.min(dy, FACE_HEIGHT - dy));
                }
                if (distance > bestDistance) {
                    bestDistance = distance;
                    stars[i][0] = x;
                    stars[i][1] = y;
                }
            }
            // Arm length is 1 to 7 units on a 512 scale, about 0.66 to 4.59 face units.
            stars[i][2] = (1f + random.nextFloat() * 6f) * FACE_WIDTH / 512f;
            final double angle = random.nextFloat() * Math.PI * 2;
            final float ellipse = .05f + random.nextFloat() * .45f;
            // Dividing (e cosθ, e sinθ, 1) by sqrt(1 + e²) makes the normal unit length, tilted by
            // e between .05 and .5.
            final float scale = 1 / (float) Math.sqrt(1 + ellipse * ellipse);
            stars[i][3] = ellipse * scale * (float) Math.cos(angle);
            stars[i][4] = ellipse * scale * (float) Math.sin(angle);
            stars[i][5] = scale;
        }
        // 65 stops over a full turn with alpha .12 + .88·|cos|⁸, giving narrow bright lobes at 0°
        // and 180° over a faint base.
        final int[] qrBrushRadial = new int[65];
        for (int i = 0; i <= 64; i++)
            qrBrushRadial[i] = alpha(0xffffffff, .12f + .88f * (float) Math.pow(Math.abs(Math.cos(2 * Math.PI * i / 64)), 8));
        qrBrushMask = new SweepGradient(qr.centerX(), qr.centerY(), qrBrushRadial, null);
        if (textures[4] != null) {
            final BitmapShader shader = new BitmapShader(textures[4], Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Unlike the face textures, the light brush is scaled to the QR rect and then moved to
            // its corner.
            matrix.setScale(qr.width() / textures[4].getWidth(), qr.height() / textures[4].getHeight());
            matrix.postTranslate(qr.left, qr.top);
            shader.setLocalMatrix(matrix);
            qrBrush = new ComposeShader(shader, qrBrushMask, PorterDuff.Mode.DST_IN);
        }
        installIcon(loadIcon(context, icon));
        iconRes = icon;
        // Sets up the light vectors, rotated masks and `qrGradient`, so draws work before any
        // caller rotates the card.
        setRotation(0, 0);
        prepared = true;
    }

    void setRotation(float pitch, float yaw) {
        // `hasRotation` forces the first call through. After that, identical angles skip all the
        // gradient rebuilding.
        if (hasRotation && this.pitch == pitch && this.yaw == yaw) return;
        hasRotation = true;
        this.pitch = pitch;
        this.yaw = yaw;
        final double x = Math.toRadians(pitch), y = Math.toRadians(yaw);
        // Unit view vector from pitch and yaw, (0, 0, 1) at rest.
        final float eyeX = (float) (Math.cos(x) * Math.sin(y));
        final float eyeY = (float) Math.sin(x);
        final float eyeZ = (float) (Math.cos(x) * Math.cos(y));
        // The light is the eye direction scaled by .83 plus .175 along a yaw-rotated x axis. At
        // rest that is (.175, 0, .83), normalising to about (.2063, 0, .9785).
        lightX = (float) (eyeX * .83 + .175 * Math.cos(y));
        lightY = 0.83f * eyeY;
        lightZ = (float) (eyeZ * .83 - .175 * Math.sin(y));
        final float lightLength = (float) Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
        lightX /= lightLength;
        lightY /= lightLength;
        lightZ /= lightLength;
        // Blinn half vector. At rest it normalises to about (.1037, 0, .9946).
        halfX = lightX + eyeX;
        halfY = lightY + eyeY;
        halfZ = lightZ + eyeZ;
        final float halfLength = (float) Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ);
        halfX /= halfLength;
        halfY /= halfLength;
        halfZ /= halfLength;
        // Face gradient angle, 1.72° at rest, turning twice as fast as yaw and against pitch.
        sweep = (float) Math.toRadians(1.72 + 2 * yaw - 1.25 * pitch);
        // The subtracted constant equals the resting `halfX`, so `shine` is 0 at rest and grows by
        // 2 per unit of sideways and 4 per unit of vertical half-vector shift.
        shine = -2 * (halfX - .103713065f) + 2 * 2 * halfY;
        // Rotates the reflection, finish and groove masks by `shine` about the face centre.
        matrix.setRotate((float) Math.toDegrees(shine), 168, 102.5f);
        reflection.setLocalMatrix(matrix);
        finishMask.setLocalMatrix(matrix);
        for (SweepGradient mask : grooveMasks) if (mask != null) mask.setLocalMatrix(matrix);

        // View direction reflected into the studio environment's frame.
        final float cosX = (float) Math.cos(x), sinX = (float) Math.sin(x);
        final float cosY = (float) Math.cos(y), sinY = -(float) Math.sin(y);
        final float studioX = -cosY * eyeX + sinY * eyeZ;
        final float studioY = -sinX * sinY * eyeX - cosX * eyeY - sinX * cosY * eyeZ;
        final float studioZ = cosX * sinY * eyeX - sinX * eyeY + cosX * cosY * eyeZ;
        // At rest the studio direction is (0, 0, 1) and `studio` returns about 0.41, so
        // `environment` ≈ 0.16, `exposure` ≈ 0.57 and `faceLift` ≈ 0.33.
        final float environment = clamp((studio(studioX, studioY, studioZ) - .12f) / 1.8f);
        final float exposure = mix(.25f, 2.2f, environment);
        final float faceLift = mix(.9f, 1.2f, environment) * .35f;
        for (int i = 0; i < qrColors.length; i++) {
            // 65 stops over a full turn. The index runs over `STEPS / 2` steps, so c is 1 at 0°
            // and 180° and 0 at 90° and 270°.
            final double c = Math.abs(Math.cos(2 * Math.PI * i / (STEPS / 2)));
            // A large `c²²` term adds a sharp highlight. At rest, c = 1 gives a value near 85,
            // which tone-maps to about 0.99, while c = 0 gives about 2.4 and maps to about 0.81
            // after the lift.
            final double value = ((.72 + .4 * c * c) * exposure + .65 * c * c + 13 * Math.pow(c, 22))
                    * QR_EXPOSURE * (.65 + .35 * clamp(lightZ));
            final float quartz = mix(faceLift, 1, (float) Math.pow(value / (1 + value), 0.9545454545454545)) * .992f;
            final float blue = mix(faceLift, 1, (float) Math.pow(value / (1 + value), 0.9545454545454545)) * .996f;
            // The red and green channels are scaled by .992 and .996 while blue keeps the full
            // value, giving the plate a faint cool cast.
            qrColors[i] = Color.rgb(Math.round(quartz * 255f), Math.round(blue * 255f), Math.round(mix(faceLift, 1, (float) Math.pow(value / (1 + value), 0.9545454545454545)) * 255f));
        }
        // Rebuilt on every changed rotation, unlike the face masks which are only re-rotated, and
        // then rotated by `shine` about the plate centre together with the brush mask.
        qrGradient = new SweepGradient(qr.centerX(), qr.centerY(), qrColors, null);
        matrix.setRotate((float) Math.toDegrees(shine), qr.centerX(), qr.centerY());
        qrGradient.setLocalMatrix(matrix);
        qrBrushMask.setLocalMatrix(matrix);
    }

    /**
     * `surface` is either null (stock look, one layer) or an old/new pair. Indices 8 and 9 are
     * transition progress and mode, 6 and 7 are the reveal centre, and 10–13 and 14–17 hold
     * per-layer gift data when the length is 18 or more. Otherwise the layer colours come from
     * `WalletGiftPalette.tint`.
     */
    void drawSurface(Canvas canvas, float[] surface) {
        for (int layer = 0; layer < (surface == null ? 1 : 2); layer++) {
            int dark = 0xff2368d5, light = 0xff278ff7;
            if (surface != null) {
                final int offset = 10 + layer * 4;
                // A non-negative first gift value marks that layer as a gift surface and picks its
                // edge colours from those values.
                if (surface.length >= 18 && surface[offset] >= 0) {
                    dark = WalletGiftPalette.surface2DEdge(0xff088fee, (int) surface[offset], (int) surface[offset + 1]);
                    light = WalletGiftPalette.surface2DEdge(0xff16abf9, (int) surface[offset], (int) surface[offset + 1]);
                }
                else {
                    dark = WalletGiftPalette.tint(0xff2368d5, surface, layer * 3);
                    light = WalletGiftPalette.tint(0xff278ff7, surface, layer * 3);
                }
            }
            final boolean gift = surface != null && surface.length >= 18 && surface[10 + layer * 4] >= 0;
            // Stops, filters and reflection tint are rebuilt only when a layer's colours or gift
            // flag change. A null `faceColors` forces the first build.
            if (faceColors[layer] == null || darks[layer] != dark || lights[layer] != light || surfaceGifts[layer] != gift) {
                darks[layer] = dark;
                lights[layer] = light;
                surfaceGifts[layer] = gift;
                faceColors[layer] = faceStops(dark, light, gift);
                for (int frame = 0; frame < 8; frame++)
                    faceFilters[layer][frame] = new PorterDuffColorFilter(faceColors[layer][frame + 1], PorterDuff.Mode.SRC_IN);
                reflectionTints[layer] = materialReflectionTint(dark, light);
            }
            // At progress ≥ 1 the old layer is fully covered and skipped, and at progress ≤ 0 the
            // new layer is invisible and skipped.
            if (surface != null && (layer == 0 && surface[8] >= 1 || layer == 1 && surface[8] <= 0)) continue;
            final int save = canvas.save();
            // Reveal mode (`surface[9]` < .5) clips the new layer to a growing circle. For
            // example, progress .5 gives radius .5 × 336 × 1.2 = 201.6 units.
            if (layer == 1 && surface[9] < .5f && surface[8] < 1) {
                reveal.rewind();
                reveal.addCircle(surface[6] * FACE_WIDTH, surface[7] * FACE_HEIGHT, surface[8] * FACE_WIDTH * 1.2f, Path.Direction.CW);
                canvas.clipPath(reveal);
            }
            canvas.rotate((float) Math.toDegrees(sweep), 168, 102.5f);
            // Fade mode (`surface[9]` > .5) draws the new layer through an offscreen layer at
            // progress × 255, so the base fill and all eight masks fade as one image.
            final int alpha = layer == 1 && surface[9] > .5f ? Math.round(surface[8] * 255f) : 255;
            final int layerCount = alpha < 255 ? canvas.saveLayerAlpha(faceTextureBounds, alpha) : -1;
            paint.setShader(null);
            paint.setColorFilter(null);
            paint.setColor(faceColors[layer][0]);
            canvas.drawRect(faceTextureBounds, paint);
            for (int frame = 0; frame < 8; frame++) {
                // Gift layers use mask set 1 and stock layers use set 0, whatever the layer index.
                final Bitmap mask = faceMasks[gift ? 1 : 0][frame];
                if (mask == null) continue;
                paint.setColorFilter(faceFilters[layer][frame]);
                canvas.drawBitmap(mask, null, faceTextureBounds, paint);
            }
            paint.setColorFilter(null);
            if (layerCount != -1) canvas.restoreToCount(layerCount);
            paint.setAlpha(255);
            canvas.restoreToCount(save);
        }
        // Rim colours blend old into new by progress. Without a surface they are the stock layer-0
        // colours.
        rimDark = surface == null ? darks[0] : ColorUtils.blendARGB(darks[0], darks[1], surface[8]);
        rimLight = surface == null ? lights[0] : ColorUtils.blendARGB(lights[0], lights[1], surface[8]);
        final boolean giftOld = surface != null && surface.length >= 18 && surface[10] >= 0;
        final boolean giftNew = surface != null && surface.length >= 18 && surface[14] >= 0;
        final float materialProgress = surface != null && surface.length >= 18 ? clamp(surface[8]) : 0;
        // Stock surfaces reflect in a fixed blue. Gift surfaces use their cached linear-average
        // tint, cross-faded by progress (0 when the array is shorter than 18).
        final int reflectionOld = giftOld ? reflectionTints[0] : 0xff54acff;
        final int reflectionNew = giftNew ? reflectionTints[1] : 0xff54acff;
        final int reflectionColor = ColorUtils.blendARGB(reflectionOld, reflectionNew, materialProgress);
        if (reflectionColorFilter == null || reflectionTint != reflectionColor) {
            reflectionTint = reflectionColor;
            reflectionColorFilter = new PorterDuffColorFilter(reflectionColor, PorterDuff.Mode.SRC_IN);
        }
        // Gift surfaces get a weaker reflection peak, .18 against .25.
        final float defaultReflectionPeak = giftOld ? .18f : .25f;
        final float gifReflectionPeak = giftNew ? .18f : .25f;
        final float reflectionPeak = mix(defaultReflectionPeak, gifReflectionPeak, materialProgress);
        screenPaint.setColorFilter(reflectionColorFilter);
        screenPaint.setShader(reflection);
        // At rest a stock face gets alpha about 253, since (.72 + .28 × .9785) × 255 × .25 × 4 ≈
        // 253.5, and a gift face about 182.
        screenPaint.setAlpha(Math.round((.72f + .28f * clamp(lightZ)) * 255f * reflectionPeak * 4));
        canvas.drawRect(face, screenPaint);
        screenPaint.setColorFilter(null);
        screenPaint.setShader(null);
        paint.setShader(null);
        // On API 29 and above, grain is soft-light blended: the whole texture at alpha 10, then
        // the masked grain at alpha 54. Older versions draw both finish textures at alpha 5 and
        // their masked versions at alpha 25.
        if (Build.VERSION.SDK_INT >= 29 && grainFinish != null) {
            paint.setBlendMode(BlendMode.SOFT_LIGHT);
            bitmap(canvas, textures[6], face, Math.round(9.817499f));
            paint.setShader(grainFinish);
            paint.setAlpha(Math.round(53.55f));
            canvas.drawRect(face, paint);
            paint.setShader(null);
            paint.setAlpha(255);
            paint.setBlendMode(BlendMode.SRC_OVER);
        } else {
            bitmap(canvas, textures[0], face, 5);
            bitmap(canvas, textures[1], face, 5);
            for (Shader finish : finishes) if (finish != null) {
                paint.setShader(finish);
                paint.setAlpha(25);
                canvas.drawRect(face, paint);
            }
            paint.setShader(null);
            paint.setAlpha(255);
        }
        // Otherwise the groove tint is `rimLight` brightened 12 % per channel, capped at 255. For
        // example, (39, 143, 247) becomes (44, 160, 255).
        final int tint = surface == null ? 0xff3995ff :
                Color.rgb(Math.min(255, Math.round(1.12f * Color.red(rimLight))),
                        Math.min(255, Math.round(1.12f * Color.green(rimLight))),
                        Math.min(255, Math.round(1.12f * Color.blue(rimLight))));
        if (grooveColorFilter == null || grooveTint != tint) {
            grooveTint = tint;
            grooveColorFilter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
        screenPaint.setColorFilter(grooveColorFilter);
        for (Shader groove : grooves) if (groove != null) {
            screenPaint.setShader(groove);
            screenPaint.setAlpha(Math.round(41.055f));
            canvas.drawRect(face, screenPaint);
        }
        screenPaint.setColorFilter(null);
        screenPaint.setShader(null);
        screenPaint.setAlpha(255);
    }

    // Peak-normalized average of both colors in linear space, square-root encoded.
    private static int materialReflectionTint(int dark, int light) {
        // All black input leaves r, g and b at 0. The 1e-6 floor on max keeps the division finite,
        // and the result is black.
        final float r = (linearChannel(Color.red(dark)) + linearChannel(Color.red(light))) * .5f;
        final float g = (linearChannel(Color.green(dark)) + linearChannel(Color.green(light))) * .5f;
        final float b = (linearChannel(Color.blue(dark)) + linearChannel(Color.blue(light))) * .5f;
        final float max = Math.max(1e-6f, Math.max(r, Math.max(g, b)));
        return Color.rgb(Math.round((float) Math.sqrt(r / max) * 255f),
                Math.round((float) Math.sqrt(g / max) * 255f),
                Math.round((float) Math.sqrt(b / max) * 255f));
    }

    private static float linearChannel(int value) {
        final float channel = value / 255f;
        // Standard sRGB decode of an 8-bit channel to linear 0..1.
        return channel <= .04045f ? channel / 12.92f : (float) Math.pow((channel + .055f) / 1.055f, 2.4);
    }

    private static float encodeSrgb(float linear) {
        // Standard sRGB encode from linear 0..1.
        return linear <= .0031308f ? linear * 12.92f : 1.055f * (float) Math.pow(linear, 1 / 2.4f) - .055f;
    }

    // Nine face gradient stops; stock colors unless the surface is a gift.
    private static int[] faceStops(int dark, int light, boolean blackbody) {
        if (!blackbody) return STOCK_FACE_COLORS;

        final float[] srcDark = new float[3], srcLight = new float[3];
        for (int channel = 0; channel < 3; channel++) {
            final int shift = 16 - channel * 8;
            // Edge colours are darkened to 73 % in linear light before being re-encoded as
            // gradient endpoints.
            srcDark[channel] = encodeSrgb(linearChannel(dark >> shift & 0xff) * .73f);
            srcLight[channel] = encodeSrgb(linearChannel(light >> shift & 0xff) * .73f);
        }
        // Fixed studio lighting evaluated for a flat face.
        final float roughness = .1066f;
        // The lobe bases equal the z coefficients of `studio`'s lobes, so this is that environment
        // seen straight on (y = 0, z = 1), with exponents eased by roughness.
        final float environment = mix(.061f, .356f, smooth(-.45f, .72f, 0))
                + (float) Math.pow(.9757, mix(3.6f, 1.25f, roughness)) * .2556f
                + (float) Math.pow(.571, mix(5, 1.5f, roughness)) * .1133f
                + (float) Math.pow(.72, mix(18, 3.5f, roughness)) * 2.5191f
                + (float) Math.pow(.68, mix(34, 5.5f, roughness)) * .7832f;
        final float cavity = .82f * environment * mix(.92f, .6f, roughness) * 1.1f * 1.45f;
        final float incoming = .136598f;
        final float sampleA = mix(.91f, 1.06f, .825f);
        final float irradiance = (sampleA * cavity + incoming) * 1.0760401f * 1.02925f;
        final int[] stops = new int[9];
        for (int stop = 0; stop <= 8; stop++) {
            final float position = stop / 8f;
            int argb = 0xff000000;
            for (int channel = 0; channel < 3; channel++) {
                // Interpolates dark to light in encoded space, with a brightness ramp from 80 % at
                // stop 0 to 100 % at stop 8.
                final float reflectance = mix(srcDark[channel], srcLight[channel], position) * (.8f + .2f * position);
                final float source = reflectance <= .04045f ? reflectance / 12.92f : (float) Math.pow((reflectance + .055f) / 1.055f, 2.4);
                final float exitance = source * (1.3f * irradiance * 1.765f);
                // The widely used ACES filmic curve fit, clamped to 0..1.
                final float mapped = clamp((exitance * (2.51f * exitance + .03f)) / (exitance * (2.43f * exitance + .59f) + .14f));
                final float film = clamp(exitance);
                // 65 % of the result comes from plain clamped exitance and 35 % from the filmic
                // curve.
                final float payload = mix(mapped, film, .65f);
                final int encoded =
                        Math.round((float) Math.pow(payload, 1 / 2.2f) * 255f);
                // Channel 0 is red at shift 16, then green at 8 and blue at 0, over an opaque
                // alpha.
                argb |= encoded << (16 - channel * 8);
            }
            stops[stop] = argb;
        }
        return stops;
    }

    /**
     * Draws the sparkle stars in white, hiding any star inside the QR plate and, when the card
     * number is shown, any star touching the x band 298..328.
     */
    void drawStars(Canvas canvas, boolean drawsCardNumber) {
        paint.setShader(null);
        paint.setColor(0xffffffff);
        for (float[] item : stars) {
            if (qr.contains(item[0], item[1])) continue;
            if (drawsCardNumber && item[0] + item[2] >= 298 && item[0] - item[2] <= 328) continue;
            final double angle = Math.atan2(item[1] - 102.5f, item[0] - 168);
            final float broad = smooth(.25f, .85f, broad(angle - sweep));
            final float secondary = smooth(.12f, .85f, secondary(angle - shine));
            // Lambert term of the star normal against the light, multiplied below by a Blinn
            // specular with exponent 10.
            final float cavity = Math.max(0, item[3] * lightX + item[4] * lightY + item[5] * lightZ);
            final float specular = (float) Math.pow(Math.max(0, item[3] * halfX + item[4] * halfY + item[5] * halfZ), 10);
            // Alpha ranges from .16 to .96 of 255 as `cavity × specular` grows, scaled by the lobe
            // visibility.
            paint.setAlpha(Math.round(255 * mix(.16f, .96f, cavity * specular) * (1 - (1 - broad) * (1 - secondary))));
            final float x = item[0], y = item[1], arm = item[2], knee = arm * .15f;
            star.rewind();
            // Four-pointed star: tips at the arm length on each axis, joined through knee points
            // at 15 % of the arm, giving concave sides.
            star.moveTo(x - arm, y);
            star.lineTo(x - knee, y - knee);
            star.lineTo(x, y - arm);
            star.lineTo(x + knee, y - knee);
            star.lineTo(x + arm, y);
            star.lineTo(x + knee, y + knee);
            star.lineTo(x, y + arm);
            star.lineTo(x - knee, y + knee);
            star.close();
            canvas.drawPath(star, paint);
        }
        paint.setAlpha(255);
    }

    /**
     * Paints the QR plate inside an 8-unit rounded clip: the gradient, two brushed sheets, the
     * masked brush, the recessed icon with direction-blended lit frames, and a gradient bevel
     * stroke.
     */
    void drawQr(Canvas canvas) {
        final int save = canvas.save();
        clip.rewind();
        clip.addRoundRect(qr, 8, 8, Path.Direction.CW);
        canvas.clipPath(clip);
        paint.setShader(qrGradient);
        canvas.drawRect(qr, paint);
        paint.setShader(null);
        // Light and dark brushed sheets over the plate.
        bitmap(canvas, textures[4], qr, 55);
        bitmap(canvas, textures[5], qr, 95);
        if (qrBrush != null) {
            paint.setShader(qrBrush);
            paint.setAlpha(95);
            canvas.drawRect(qr, paint);
            paint.setShader(null);
            paint.setAlpha(255);
        }
        // The icon shadow shows more as the card tilts with negative pitch. At pitch 0 its alpha
        // is 255 × (.1 + .495 × .35) ≈ 70, rising to about 152 at full visibility.
        if (iconMask != null) {
            final float visibility = smooth(.05f, .42f, -(float) Math.sin(Math.toRadians(pitch)));
            final float recess = .35f + .65f * visibility;
            paint.setColorFilter(new PorterDuffColorFilter(0xff24313c, PorterDuff.Mode.SRC_IN));
            bitmap(canvas, iconMask, qr, Math.round(255f * (.1f + .495f * recess)));
            paint.setColorFilter(null);
            // Wraps `shine` into one turn and scales it to eighths. For example, shine = 1 rad
            // gives 1.27, so frames 1 and 2 are drawn at weights .73 and .27. Index 7 pairs with
            // frame 0 through the modulo.
            final float direction = (float) (((shine / (Math.PI * 2)) % 1 + 1) % 1 * ICON_DIRECTIONS);
            final int frame = (int) direction;
            final float blend = direction - frame;
            for (int i = 0; i < 2; i++) {
                final float fraction = i == 0 ? 1 - blend : blend;
                bitmap(canvas, iconDark[(frame + i) % ICON_DIRECTIONS], qr, Math.round(204f * fraction));
                bitmap(canvas, iconLight[(frame + i) % ICON_DIRECTIONS], qr, Math.round(248f * fraction));
            }
        }
        // The bevel highlight runs across the plate at `shine` − .7 rad, from translucent dark
        // through clear to bright white.
        final float hx = (float) Math.cos(shine - .7), hy = (float) Math.sin(shine - .7);
        stroke.setShader(new LinearGradient(qr.centerX() - 24 * hx, qr.centerY() - 18 * hy, qr.centerX() + 24 * hx, qr.centerY() + 18 * hy, new int[]{0x6c101926, 0x0fffffff, 0xa6ffffff}, new float[]{0, .45f, 1}, Shader.TileMode.CLAMP));
        stroke.setStrokeWidth(.7f);
        inset.set(qr);
        // Insetting by half the .7 stroke width keeps the whole stroke inside the clip, and the
        // radius 7.65 is 8 − .35 so the corners stay concentric.
        inset.inset(.35f, .35f);
        canvas.drawRoundRect(inset, 7.65f, 7.65f, stroke);
        canvas.restoreToCount(save);
    }

    /**
     * Draws three nested rim strokes whose gradients run along a light direction driven by pitch
     * and yaw, then a horizontal edge glint that grows on the side the card turns toward.
     */
    void drawRim(Canvas canvas) {
        final double sunAngle = Math.toRadians(yaw * 3.6 - pitch * 3.2) - 2.0420352248333655;
        final float projectedLightX = (float) Math.cos(sunAngle), projectedLightY = (float) Math.sin(sunAngle);
        // Half the face's extent along the light direction, so the gradient spans the face. A
        // horizontal light gives 168.
        final float travel = .5f * (FACE_WIDTH * Math.abs(projectedLightX) + FACE_HEIGHT * Math.abs(projectedLightY));
        for (int layer = 0; layer < 3; layer++) {
            // The inner colour darkens `rimDark` to 66 %, 80 % or 92 % for the outer, middle and
            // inner stroke, and the highlight whitens `rimLight` by 40 %, 24 % or 10 %.
            final float core = layer == 0 ? .66f : layer == 1 ? .8f : .92f;
            final int inside = Color.rgb(Math.round(core * Color.red(rimDark)), Math.round(core * Color.green(rimDark)), Math.round(core * Color.blue(rimDark)));
            final int metal = ColorUtils.blendARGB(rimDark, rimLight, .45f);
            final int reflection = ColorUtils.blendARGB(rimLight, 0xffffffff, layer == 0 ? .4f : layer == 1 ? .24f : .1f);
            stroke.setShader(new LinearGradient(
                    168 - travel * projectedLightX, 102.5f - travel * projectedLightY, 168 + travel * projectedLightX, 102.5f + travel * projectedLightY,
                    new int[]{inside, inside, metal, reflection, reflection},
                    new float[]{0, .32f, .53f, .76f, 1}, Shader.TileMode.CLAMP));
            final float inset = layer == 0 ? .3f : layer == 1 ? .88f : 1.47f;
            stroke.setStrokeWidth(layer == 0 ? .6f : layer == 1 ? 1 : .43f);
            this.inset.set(inset, inset, FACE_WIDTH - inset, FACE_HEIGHT - inset);
            // The radius shrinks by the inset, so each stroke keeps corners concentric with the
            // card outline.
            canvas.drawRoundRect(this.inset, CORNER_RADIUS - inset, CORNER_RADIUS - inset, stroke);
        }
        // Positive yaw lights the right end and negative yaw the left. For example, yaw 20° gives
        // .342 × 1.7 ≈ .58, and 36° or more saturates at 1.
        final float leading = clamp((float) Math.sin(Math.toRadians(yaw)) * 1.7f);
        final float trailing = clamp(-(float) Math.sin(Math.toRadians(yaw)) * 1.7f);
        final int edge = ColorUtils.blendARGB(rimLight, 0xffffffff, .38f);
        stroke.setShader(new LinearGradient(0, 102.5f, FACE_WIDTH, 102.5f,
                new int[]{alpha(edge, .8f * trailing), alpha(edge, .38f * trailing), alpha(edge, 0),
                        alpha(edge, 0), alpha(edge, .38f * leading), alpha(edge, .8f * leading)},
                new float[]{0, .15f, .34f, .66f, .85f, 1}, Shader.TileMode.CLAMP));
        stroke.setStrokeWidth(1.05f);
        inset.set(.95f, .95f, FACE_WIDTH - .95f, FACE_HEIGHT - .95f);
        canvas.drawRoundRect(inset, CORNER_RADIUS - .95f, CORNER_RADIUS - .95f, stroke);
        stroke.setShader(null);
    }

    /**
     * Projects the contour through `projection` and pre-sorts the side strips for `drawDepth`.
     * When `back` is set, `depthBack` and `depthFront` are passed in swapped positions.
     */
    void updateDepthProjection(WalletCardProjection projection, int targetWidth, int targetHeight, boolean back) {
        depthBackFacing = back;
        projection.projectDepthContour(targetWidth, targetHeight, depthUv, back ? depthBack : depthFront, back ? depthFront : depthBack, depthZ);
        // Pixels per face unit, for example 2 for a 672-pixel target. A nonzero value also lets
        // `drawDepth` run.
        depthScale = targetWidth / FACE_WIDTH;
        for (int i = 0; i < DEPTH_POINTS; i++) {
            // The last strip wraps from point 75 back to point 0.
            stripZ[i] = (depthZ[i] + depthZ[(i + 1) % DEPTH_POINTS]) * .5f;
            depthOrder[i] = i;
        }
        // Insertion sort by descending strip depth. It is stable, so equal depths keep contour
        // order.
        for (int i = 1; i < DEPTH_POINTS; i++) {
            final int value = depthOrder[i];
            int j = i - 1;
            while (j >= 0 && stripZ[depthOrder[j]] < stripZ[value]) {
                depthOrder[j + 1] = depthOrder[j];
                j--;
            }
            depthOrder[j + 1] = value;
        }
    }

    /**
     * Paints the card's thickness: a filled cap polygon through the `depthBack` points, then one
     * shaded quad per contour strip in `depthOrder`, each with a darker line along its `depthBack`
     * edge.
     */
    void drawDepth(Canvas canvas, float[] surface) {
        // Zero until `updateDepthProjection` has run with a nonzero width.
        if (depthScale == 0) return;
        if (Math.abs(Math.sin(Math.toRadians(pitch))) < FLAT_DEPTH_SIN
                && Math.abs(Math.sin(Math.toRadians(yaw))) < FLAT_DEPTH_SIN) return;
        final int crimson = WalletGiftPalette.card2DEdgeTone(0xff088fee, surface);
        final int gold = WalletGiftPalette.card2DEdgeTone(0xff16abf9, surface);
        final float baseLuma = .82500005f;
        paint.setShader(null);
        paint.setAlpha(255);
        // The cap is 82.5 % of the `crimson` tone, with no ambient or specular light.
        paint.setColor(depthColor(crimson, gold, baseLuma, 0, 0));
        depthPath.rewind();
        depthPath.moveTo(depthBack[0], depthBack[1]);
        for (int i = 1; i < DEPTH_POINTS; i++) depthPath.lineTo(depthBack[i * 2], depthBack[i * 2 + 1]);
        depthPath.close();
        canvas.drawPath(depthPath, paint);
        stroke.setShader(null);
        stroke.setAlpha(255);
        stroke.setStrokeWidth(.6f * depthScale);
        for (int s : depthOrder) {
            final int next = (s + 1) % DEPTH_POINTS;
            final float normalX = (depthNormals[s * 2] + depthNormals[next * 2]) * .5f;
            final float normalY = (depthNormals[s * 2 + 1] + depthNormals[next * 2 + 1]) * .5f;
            // Adds a fixed z of ±.12 (.0144 is .12²) before normalising. The sign follows
            // `depthBackFacing`, so strip normals lean slightly out of the face plane.
            final float inv = 1 / (float) Math.sqrt(normalX * normalX + normalY * normalY + .0144f);
            final float nx = normalX * inv, ny = normalY * inv, nz = (depthBackFacing ? -.12f : .12f) * inv;
            final float lit = clamp(lightX * nx + lightY * ny + lightZ * nz);
            final float specular = (float) Math.pow(clamp(halfX * nx + halfY * ny + halfZ * nz), 24);
            // Diffuse ranges from .54 to about 1.11 as `lit` goes 0 to 1. Ambient adds 9 % of the
            // `gold` tone and specular at most 15 % white.
            final float diffuse = (.38f * lit + .36f) * EDGE_BRIGHTNESS;
            final float ambient = .089999996f;
            final float reflected = .1f * specular * EDGE_BRIGHTNESS;
            final int fill = depthColor(crimson, gold, diffuse, ambient, reflected);
            paint.setColor(fill);
            stroke.setColor(fill);
            depthPath.rewind();
            depthPath.moveTo(depthFront[s * 2], depthFront[s * 2 + 1]);
            depthPath.lineTo(depthFront[next * 2], depthFront[next * 2 + 1]);
            depthPath.lineTo(depthBack[next * 2], depthBack[next * 2 + 1]);
            depthPath.lineTo(depthBack[s * 2], depthBack[s * 2 + 1]);
            depthPath.close();
            stroke.setStrokeWidth(.6f * depthScale);
            canvas.drawPath(depthPath, paint);
            // Stroking each quad in its own fill colour widens it by half the stroke width, so
            // neighbouring quads overlap.
            canvas.drawPath(depthPath, stroke);
            // The `depthBack` edge line is the same lighting at 75 % strength and slightly wider.
            stroke.setColor(depthColor(crimson, gold, diffuse * .75f, ambient * .75f, reflected * .75f));
            stroke.setStrokeWidth(.7f * depthScale);
            canvas.drawLine(depthBack[s * 2], depthBack[s * 2 + 1], depthBack[next * 2], depthBack[next * 2 + 1], stroke);
        }
    }

    private static int depthColor(int crimson, int gold, float diffuse, float ambient, float specular) {
        // Each channel is capped at 255, since diffuse plus ambient and specular can exceed 1.
        return Color.rgb(Math.min(255, Math.round(diffuse * Color.red(crimson) + ambient * Color.red(gold) + 255 * specular)),
                Math.min(255, Math.round(diffuse * Color.green(crimson) + ambient * Color.green(gold) + 255 * specular)),
                Math.min(255, Math.round(diffuse * Color.blue(crimson) + ambient * Color.blue(gold) + 255 * specular)));
    }

    /**
     * A cached icon is installed at once. Otherwise it loads on `ASSET_QUEUE` and is installed on
     * the UI thread only if it is still the requested icon. The previous frames keep drawing until
     * then.
     */
    void setIcon(int icon) {
        if (icon == iconRes) return;
        iconRes = icon;
        final Bitmap[] ready = ICON_CACHE.get(icon);
        if (ready != null) {
            installIcon(ready);
            return;
        }
        ASSET_QUEUE.postRunnable(() -> {
            final Bitmap[] loaded = loadIcon(context, icon);
            AndroidUtilities.runOnUIThread(() -> {
                // A newer `setIcon` call wins: a stale load is dropped here, though it stays in
                // the cache.
                if (iconRes != icon) return;
                installIcon(loaded);
                invalidate.run();
            });
        });
    }

    private void installIcon(Bitmap[] bitmaps) {
        if (bitmaps == null) return;
        // Set layout is the mask, then 8 light frames, then 8 dark frames. Only references are
        // copied into this instance's arrays.
        iconMask = bitmaps[0];
        System.arraycopy(bitmaps, 1, iconLight, 0, ICON_DIRECTIONS);
        System.arraycopy(bitmaps, 1 + ICON_DIRECTIONS, iconDark, 0, ICON_DIRECTIONS);
    }

    /**
     * Only the QR and info drawables have packaged frames. Any other id throws
     * `IllegalArgumentException`, and a missing or undecodable frame throws
     * `IllegalStateException`, so a set is cached only when all 17 frames decoded.
     */
    private static Bitmap[] loadIcon(Context context, int resource) {
        final Bitmap[] cached = ICON_CACHE.get(resource);
        if (cached != null) return cached;
        final String icon = resource == R.drawable.wallet_card_qr ? "qr" :
                resource == R.drawable.wallet_card_info ? "info" : null;
        if (icon == null) throw new IllegalArgumentException("Missing packaged wallet icon: " + resource);
        final Bitmap[] bitmaps = new Bitmap[1 + 2 * ICON_DIRECTIONS];
        for (int frame = 0; frame < bitmaps.length; frame++) {
            final String variant = frame == 0 ? "mask" : frame <= ICON_DIRECTIONS ? "light_" + (frame - 1) :
                    "dark_" + (frame - 1 - ICON_DIRECTIONS);
            try (InputStream stream = context.getAssets().open("wallet_card_2d/icon_" + icon + "_" + variant + ".webp")) {
                bitmaps[frame] = BitmapFactory.decodeStream(stream);
                if (bitmaps[frame] == null) throw new IllegalStateException("Invalid wallet icon texture");
                bitmaps[frame].prepareToDraw();
            } catch (IOException e) {
                throw new IllegalStateException("Missing wallet icon texture", e);
            }
        }
        ICON_CACHE.put(resource, bitmaps);
        return bitmaps;
    }

    /**
     * Uses the shared `paint`, so any colour filter or blend mode set by the caller applies. Alpha
     * is reset to 255 afterwards, and a null bitmap draws nothing.
     */
    private void bitmap(Canvas canvas, Bitmap bitmap, RectF bounds, int alpha) {
        if (bitmap == null) return;
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, bounds, paint);
        paint.setAlpha(255);
    }

    private static int alpha(int color, float value) {
        // Clamps the fraction to 0..1 before scaling, so values like 1.2 give alpha 255.
        return ColorUtils.setAlphaComponent(color, Math.round(255 * clamp(value)));
    }

    private static float mix(float a, float b, float f) {
        return a + (b - a) * f;
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    private static float smooth(float min, float max, float value) {
        // Hermite smoothstep: for example, smooth(0, 1, .5) = .5, with zero slope at both ends.
        final float x = clamp((value - min) / (max - min));
        return x * x * (3 - 2 * x);
    }

    private static float broad(double distance) {
        final double value = Math.cos(distance);
        // Two opposite lobes: |cos| to the power 3.08 on the facing side and the narrower power 5
        // on the opposite side.
        return (float) Math.pow(Math.abs(value), value >= 0 ? 3.081664098613251 : 5);
    }

    private static float secondary(double distance) {
        // 1 at 0 and 180°, falling to about .084 at 90°.
        return (float) Math.pow(1 + Math.pow(Math.sin(distance) / .64, 2), -2);
    }

    /**
     * Sums a vertical neutral gradient with four power lobes (sky, horizon, key, fill), each a
     * clamped dot product with a fixed direction raised to a sharpening exponent.
     */
    private static float studio(float x, float y, float z) {
        final float neutral = mix(.061f, .356f, smooth(-.45f, .72f, y));
        final float sky = .2556f * (float) Math.pow(Math.max(0, .2191 * y + .9757 * z), 3.365);
        final float horizon = .1133f * (float) Math.pow(Math.max(0, .8210 * y + .5710 * z), 4.650);
        final float key = 2.5191f * (float) Math.pow(Math.max(0, -.52 * x + .46 * y + .72 * z), 16.550);
        final float fill = .7832f * (float) Math.pow(Math.max(0, .72 * x + .12 * y + .68 * z), 31.150);
        return neutral + sky + horizon + key + fill;
    }
}
