package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;

import java.nio.charset.StandardCharsets;

/** One block of a widget slab, drawn from a batch of canvas ops. */
final class WidgetCanvas {

  /** Hard ceiling on scratch pixels a single batch may allocate across its shadows and image sources. */
  static final long MAX_BATCH_SCRATCH_PIXELS = 1024L << 20;
  /** Maximum shadow blur radius passed to the mask filter. */
  private static final float MAX_SHADOW_RADIUS = 1024f;

  interface Resources {
    Bitmap image(int id);
    Bitmap canvasBitmap(int canvasId);
    Paint font(int fontId);
  }

  // Drawing state reused across ops and batches.
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private final Paint solid = new Paint(Paint.ANTI_ALIAS_FLAG); // minimal Paint for the opaque solid-fill fast path
  private final Paint layerPaint = new Paint();
  private final Paint clear = new Paint();
  private final Path path = new Path();
  private final Path clipPath = new Path();
  private final Matrix user = new Matrix();
  private final Matrix inverse = new Matrix();
  private final float[] values = new float[9];
  private final float[] args = new float[6];
  private final float[] imageRect = new float[8];
  private final RectF destination = new RectF();
  private final Rect source = new Rect();
  private final int id;

  private Bitmap bitmap;
  private Canvas canvas;
  volatile long reservedBytes;
  private int snapshotVersion = -1;
  private Bitmap snapshot;
  private int[] words; // op stream of the batch being run
  private int cursor;
  private long scratchPixels;
  private int version;
  private int kind;
  private float alpha;
  private int composite;
  private int shadowColor;
  private float shadowX;
  private float shadowY;
  private float shadowBlur;
  private int paintKind;
  private int color;
  private int[] stopColors;
  private float[] stopOffsets;
  private float textX;
  private float textY;
  private float textScale;
  private float textDx;
  private boolean strokeText;
  private float lineWidth;
  private int lineCap;
  private int lineJoin;
  private float miterLimit;
  private float[] dashes;
  private float dashOffset;
  private int font;
  private String text;

  private int canvasSource;
  private int imageSource;
  private boolean smoothing;

  WidgetCanvas(int id) {
    this.id = id;
    clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
  }

  /** Charge a single allocation of {@code pixels} scratch pixels against the batch ceiling. */
  private boolean takeScratch(long pixels) {
    // Compared by subtraction so the sum never overflows a long; the ceiling is 1,073,741,824
    // pixels per batch.
    if (pixels > MAX_BATCH_SCRATCH_PIXELS - scratchPixels) return false;
    scratchPixels += pixels;
    return true;
  }

  /** Converts the shadow blur to a BlurMaskFilter radius, capped at {@link #MAX_SHADOW_RADIUS}. */
  private float shadowRadius() {
    float blur = shadowBlur / 2f;
    // Halves the blur to a sigma, then converts sigma to a mask radius; a blur of 10 gives sigma 5
    // and radius (5 - 0.5) / 0.57735 ≈ 7.79, while a blur of 1 or less gives 0 and no mask filter.
    return blur > 0.5f ? Math.min((blur - 0.5f) / 0.57735f, MAX_SHADOW_RADIUS) : 0f;
  }

  /** Worst-case scratch pixels of shadow(): the content bitmap plus the blurred mask with its blur margin. */
  private long shadowPixels() {
    long w = bitmap.getWidth(), h = bitmap.getHeight();
    float sigma = shadowRadius();
    // Turns the radius back into a sigma and takes three sigmas of margin; radius 7.79 gives
    // ceil(5.0 * 3) = 15 pixels per side.
    long kernel = sigma > 0f ? (long) Math.ceil((0.57735f * sigma + 0.5f) * 3f) : 0;
    // A 100x50 block with that margin costs 5,000 + 130 * 80 = 15,400 pixels.
    return w * h + (w + kernel * 2) * (h + kernel * 2);
  }

  /** The current block as an immutable copy, memoized per batch; returned by reference, so the caller must not recycle it. */
  synchronized Bitmap snapshot() {
    if (bitmap == null) return null;
    // The version moves on after every batch, including a failed one, so a snapshot is never
    // served across a batch.
    if (snapshotVersion != version || snapshot == null) {
      snapshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
      snapshotVersion = version;
    }
    return snapshot;
  }

  /** Runs one batch of ops onto the block's bitmap, reusing the bitmap when the block size is unchanged. */
  synchronized void run(int width, int height, int[] ops, Resources resources) {
    // Recreate the bitmap only when the block size changed.
    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
      if (bitmap != null) bitmap.recycle();
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); // default (not hardware) = software-backed canvas
      canvas = new Canvas(bitmap);
    }
    // The op readers work only on this stream, which is cleared in finally, so they are valid only
    // inside run.
    words = ops; cursor = 0;
    // The scratch ceiling applies per batch, not for the block's lifetime.
    scratchPixels = 0;
    int baseline = canvas.getSaveCount(); // restore any saves left open by a failed op
    try {
      while (cursor < ops.length) op(resources);
    } catch (ArrayIndexOutOfBoundsException e) {
      // A truncated stream surfaces as one controlled error.
      throw new IllegalArgumentException("Canvas batch: truncated");
    } finally {
      // Also undoes the clip save of an op that threw before restoring it.
      canvas.restoreToCount(baseline);
      words = null;
      version++; // the fresh pixels invalidate any prior snapshot's memo
    }
  }

  /** Validate a declared element count before any loop runs: negative or past the end of the stream. */
  private int need(int count) {
    // Compared against the remaining words rather than cursor + count, so a large count cannot
    // wrap.
    if (count < 0 || count > words.length - cursor) {
      throw new IllegalArgumentException("Canvas batch: count");
    }
    return count;
  }

  /** Reads an RGBA8 rectangle; pixels outside the block read as 0. */
  synchronized byte[] read(int x, int y, int width, int height) {
    // A negative width or height yields an empty buffer.
    byte[] out = new byte[Math.max(width, 0) * Math.max(height, 0) * 4];
    // Before the first batch there are no pixels; return a zeroed buffer.
    if (bitmap == null) return out;
    int x0 = Math.max(0, x), y0 = Math.max(0, y);
    int x1 = Math.min(bitmap.getWidth(), x + width), y1 = Math.min(bitmap.getHeight(), y + height);
    if (x1 <= x0 || y1 <= y0) return out;
    int[] row = new int[(x1 - x0) * (y1 - y0)];
    bitmap.getPixels(row, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
    for (int py = y0; py < y1; py++) {
      for (int px = x0; px < x1; px++) {
        int c = row[(py - y0) * (x1 - x0) + (px - x0)];
        // Offsets follow the requested rectangle, not the clipped one: with x = -2, block column 0
        // lands in output column 2, and columns 0 and 1 stay zero.
        int o = ((py - y) * width + (px - x)) * 4;
        out[o] = (byte) Color.red(c); out[o + 1] = (byte) Color.green(c);
        out[o + 2] = (byte) Color.blue(c); out[o + 3] = (byte) Color.alpha(c);
      }
    }
    return out;
  }

  /** Recycles the block's bitmap and drops the snapshot. */
  synchronized void release() {
    if (bitmap != null) bitmap.recycle();
    bitmap = null;
    canvas = null;
    snapshot = null;
  }

  private float nextFloat() { return Float.intBitsToFloat(words[cursor++]); }

  /**
   * Stream layout: verb count, coordinate count, the verb words, then the coordinate words.
   */
  private void nextPath(Path into, boolean rewind) {
    into.rewind();
    int commands = words[cursor++];
    int arguments = words[cursor++];
    need(commands); // the command words must exist
    // Cannot wrap, because commands was already bounded by the remaining words.
    if (arguments < 0 || arguments > words.length - cursor - commands) {
      throw new IllegalArgumentException("Canvas batch: count");
    }
    int[] w = words;
    int opCursor = cursor;
    int argCursor = opCursor + commands;
    int argEnd = argCursor + arguments;
    for (int i = opCursor, a = argCursor; i < opCursor + commands; i++) {
      // The close verb and unknown verbs take no coordinates.
      int needed = w[i] == 4 ? 0 : w[i] == 3 ? 6 : w[i] == 2 ? 4 : (w[i] == 0 || w[i] == 1) ? 2 : 0;
      if (a + needed > argEnd) throw new IllegalArgumentException("Canvas batch: path"); // declared coordinates must cover every verb
      switch (w[i]) {
        case 0 -> { into.moveTo(Float.intBitsToFloat(w[a]), Float.intBitsToFloat(w[a + 1])); a += 2; }
        case 1 -> { into.lineTo(Float.intBitsToFloat(w[a]), Float.intBitsToFloat(w[a + 1])); a += 2; }
        case 2 -> { into.quadTo(Float.intBitsToFloat(w[a]), Float.intBitsToFloat(w[a + 1]),
            Float.intBitsToFloat(w[a + 2]), Float.intBitsToFloat(w[a + 3])); a += 4; }
        case 3 -> { into.cubicTo(Float.intBitsToFloat(w[a]), Float.intBitsToFloat(w[a + 1]),
            Float.intBitsToFloat(w[a + 2]), Float.intBitsToFloat(w[a + 3]),
            Float.intBitsToFloat(w[a + 4]), Float.intBitsToFloat(w[a + 5])); a += 6; }
        case 4 -> into.close();
        default -> {}
      }
    }
    // Declared coordinates that no verb used are skipped as well, so the next field stays aligned.
    cursor += commands + arguments; // skip past the commands and all declared coordinates
    if (rewind) into.setFillType(Path.FillType.WINDING); // clear paths always use the nonzero rule
  }

  private static void fillRule(Path into, int flag) {
    into.setFillType(flag != 0 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
  }

  private byte[] nextBytes() {
    int length = words[cursor++];
    // Count checked as a word count: the rounded length cannot wrap like a byte length near INT_MAX.
    if (length < 0 || ((long) length + 3) >> 2 > words.length - cursor) {
      throw new IllegalArgumentException("Canvas batch: bytes");
    }
    byte[] data = new byte[length];
    // Bytes are packed low byte first: a length of 5 takes 2 words, and byte 4 is the low byte of
    // the second word.
    for (int i = 0; i < length; i++) data[i] = (byte) (words[cursor + (i >> 2)] >>> ((i & 3) * 8));
    cursor += (length + 3) >> 2;
    return data;
  }

  private void op(Resources resources) {
    kind = words[cursor++];
    // Erases the whole block, ignoring any clip.
    if (kind == 0) { bitmap.eraseColor(0); return; }
    // putImageData writes pixels directly: no transform, clip, style or shadow.
    if (kind == 6) { putImage(); return; }
    int clips = need(words[cursor++]);
    if (clips > 0) {
      canvas.save();
      // Each clip is a path followed by its fill-rule word; clips intersect, and the one save
      // covers them all.
      for (int i = 0; i < clips; i++) { nextPath(clipPath, false); fillRule(clipPath, words[cursor++]); canvas.clipPath(clipPath); }
    }
    // Fill, stroke and clear ops carry a path ahead of their style block.
    if (kind == 1 || kind == 2 || kind == 3) nextPath(path, kind == 3);
    if (kind == 3) {
      // A clear carries no transform or style block, so its path is used as read.
      canvas.drawPath(path, clear); // clear punches a transparent hole
    } else {
      readOp();
      draw(resources);
    }
    if (clips > 0) canvas.restore();
  }

  /** Reads the op's transform, alpha, composite, shadow and style fields in stream order. */
  private void readOp() {
    int[] w = words;
    // The fill-rule word is always present but applies only to fill and stroke paths.
    if (kind == 1 || kind == 2) fillRule(path, w[cursor]);
    cursor++; // wire evenodd flag
    // The stream gives a, b, c, d, e, f; they are placed into Android's row-major 3x3 as scaleX,
    // skewY, skewX, scaleY, transX, transY.
    values[0] = nextFloat(); values[3] = nextFloat();
    values[1] = nextFloat(); values[4] = nextFloat();
    values[2] = nextFloat(); values[5] = nextFloat();
    alpha = Math.max(0f, Math.min(1f, nextFloat())); // clamp to [0, 1]
    composite = w[cursor++];
    boolean hasShadow = w[cursor++] != 0;
    // Reset on every op so an earlier shadow never carries over; the offsets and blur are read
    // only while the color is nonzero.
    shadowColor = 0;
    if (hasShadow) { shadowColor = w[cursor++]; shadowX = nextFloat(); shadowY = nextFloat(); shadowBlur = nextFloat(); }
    if (kind == 1 || kind == 2 || kind == 4) {
      paintKind = w[cursor++];
      stopColors = null; stopOffsets = null; color = 0;
      if (paintKind == 0) color = w[cursor++];
      else { for (int i = 0; i < 6; i++) args[i] = nextFloat(); readStops(); }
    }
    strokeText = false;
    // The text block comes before the line block, which stroked text also reads.
    if (kind == 4) readText();
    if (kind == 2 || strokeText) readLine();
    if (kind == 5) {
      canvasSource = w[cursor++]; imageSource = w[cursor++];
      for (int i = 0; i < 8; i++) imageRect[i] = nextFloat();
      smoothing = w[cursor++] != 0;
    }
  }

  private void readStops() {
    int count = words[cursor++];
    // With no stops, stopColors stays null, and applyStyle falls back to color, which is 0 for a
    // gradient.
    if (count == 0) return;
    // Each stop takes two words; a negative or oversized count is rejected before any array is allocated.
    if (count < 0 || count > (words.length - cursor) / 2) {
      throw new IllegalArgumentException("Canvas batch: stops");
    }
    // Gradient shaders need at least two colors, so one stop is spread across the whole 0..1
    // range.
    int[] colors = new int[Math.max(2, count)];
    float[] offsets = new float[count == 1 ? 2 : count];
    for (int i = 0; i < count; i++) { float o = nextFloat(); colors[i] = words[cursor++]; offsets[i] = Math.max(0f, Math.min(1f, o)); }
    if (count == 1) { colors[1] = colors[0]; offsets[0] = 0f; offsets[1] = 1f; }
    stopColors = colors; stopOffsets = offsets;
  }

  private void readLine() {
    lineWidth = nextFloat(); lineCap = words[cursor++]; lineJoin = words[cursor++]; miterLimit = nextFloat();
    int dashCount = need(words[cursor++]); // the dash loop below reads dashCount words that must exist
    dashes = null;
    if (dashCount > 0) { dashes = new float[dashCount]; for (int i = 0; i < dashCount; i++) dashes[i] = nextFloat(); }
    dashOffset = nextFloat();
  }

  private void readText() {
    font = words[cursor++]; text = new String(nextBytes(), StandardCharsets.UTF_8);
    textX = nextFloat(); textY = nextFloat(); textScale = nextFloat(); textDx = nextFloat();
    strokeText = words[cursor++] != 0;
  }

  private void draw(Resources resources) {
    // An opaque solid fill with the default composite and no shadow draws directly, without a layer.
    if (kind == 1 && paintKind == 0 && alpha == 1f && composite == 0 && shadowColor == 0) {
      // The path is already in block coordinates; the transform only matters for strokes and
      // gradients, which this path excludes.
      solid.setColor(color);
      canvas.drawPath(path, solid);
      return;
    }
    // A shadow that would exceed the batch scratch ceiling is dropped; the content is still drawn.
    if (shadowColor != 0 && takeScratch(shadowPixels())) { shadow(resources); }
    else if (alpha < 1f || composite != 0) {
      layerPaint.reset();
      layerPaint.setAlpha(Math.round(alpha * 255f));
      composite(layerPaint, composite);
      // Alpha and composite are applied once to the whole content when the layer is restored.
      canvas.saveLayer(null, layerPaint);
      content(canvas, resources);
      canvas.restore();
    } else content(canvas, resources);
  }

  /** Draws the content over its tinted, blurred and offset alpha mask, grouped in one layer for alpha and composite. */
  private void shadow(Resources resources) {
    // The full block size matches the w * h term charged in shadowPixels().
    Bitmap scratch = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    content(new Canvas(scratch), resources);
    Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
    float r = shadowRadius();
    if (r > 0f) mask.setMaskFilter(new BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL));
    int[] offset = new int[2];
    // The returned offset is negative by the blur margin and places the mask back over the
    // content.
    Bitmap blurred = scratch.extractAlpha(mask, offset);
    layerPaint.reset();
    layerPaint.setAlpha(Math.round(alpha * 255f));
    composite(layerPaint, composite);
    canvas.saveLayer(null, layerPaint);
    Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tint.setColor(shadowColor);
    // An alpha-only bitmap is drawn in the paint's color, so this tints the mask.
    canvas.drawBitmap(blurred, offset[0] + shadowX, offset[1] + shadowY, tint);
    canvas.drawBitmap(scratch, 0, 0, null);
    canvas.restore();
    blurred.recycle(); scratch.recycle(); // the per-op scratch bitmaps are freed right away
  }

  private void content(Canvas target, Resources resources) {
    // Completes the affine matrix with the row 0, 0, 1.
    values[6] = 0; values[7] = 0; values[8] = 1; user.setValues(values);
    paint.reset(); paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    target.save();
    switch (kind) {
      // A singular transform draws nothing.
      case 1, 2 -> { if (user.invert(inverse)) {
        // Mapping the path back to user space and then concatenating the transform keeps its
        // geometry, while stroke width, dashes and gradient coordinates are taken in user space.
        path.transform(inverse); target.concat(user);
        applyStyle(paint);
        if (kind == 2) { paint.setStyle(Paint.Style.STROKE); lineStyle(paint); }
        target.drawPath(path, paint);
      } }
      case 4 -> {
        Paint fontPaint = resources.font(font);
        if (fontPaint == null) break; // unknown font: nothing to draw
        // Copied so the shared font paint is never mutated.
        Paint textPaint = new Paint(fontPaint);
        target.concat(user);
        target.translate(textX, textY);
        // Text scale is horizontal only.
        target.scale(textScale, 1f);
        textPaint.setShader(null);
        applyStyle(textPaint);
        if (strokeText) { textPaint.setStyle(Paint.Style.STROKE); lineStyle(textPaint); }
        target.drawText(text, textDx, 0, textPaint);
      }
      case 5 -> {
        // Drawing this canvas into itself goes through a copy, charged against the batch scratch ceiling.
        Bitmap image; boolean selfDraw = false;
        // A nonzero canvas source wins over the image source; this block's own id means its own
        // bitmap.
        if (canvasSource != 0) { image = canvasSource == id ? bitmap : resources.canvasBitmap(canvasSource); selfDraw = canvasSource == id; }
        else image = resources.image(imageSource);
        if (image == null || (selfDraw && !takeScratch((long) image.getWidth() * image.getHeight()))) break;
        // Reads from a copy so the bitmap is never drawn into itself.
        Bitmap copy = selfDraw ? image.copy(Bitmap.Config.ARGB_8888, false) : null;
        if (copy != null) image = copy;
        float[] r = imageRect;
        target.concat(user);
        paint.setFilterBitmap(smoothing);
        // imageRect holds source x, y, w, h, then destination x, y, w, h.
        destination.set(r[4], r[5], r[4] + r[6], r[5] + r[7]);
        // A negative source width means the whole image.
        if (r[2] < 0) target.drawBitmap(image, null, destination, paint);
        else {
          source.set((int) r[0], (int) r[1], (int) (r[0] + r[2]), (int) (r[1] + r[3]));
          target.drawBitmap(image, source, destination, paint);
        }
        if (copy != null) copy.recycle();
      }
      default -> {}
    }
    target.restore();
  }

  private void lineStyle(Paint target) {
    target.setStrokeWidth(lineWidth);
    target.setStrokeCap(lineCap == 1 ? Paint.Cap.ROUND : lineCap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
    target.setStrokeJoin(lineJoin == 1 ? Paint.Join.ROUND : lineJoin == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
    target.setStrokeMiter(miterLimit);
    target.setPathEffect(null);
    if (dashes == null) return;
    // Negative intervals clamp to zero and odd-length patterns repeat; an all-zero pattern leaves the line solid.
    int n = dashes.length;
    // An odd pattern is doubled, since DashPathEffect needs pairs: 5, 3, 1 becomes 5, 3, 1, 5, 3,
    // 1.
    float[] intervals = new float[n % 2 == 1 ? n * 2 : n];
    float total = 0f;
    for (int i = 0; i < intervals.length; i++) { intervals[i] = Math.max(0f, dashes[i % n]); total += intervals[i]; }
    if (total > 0f) target.setPathEffect(new DashPathEffect(intervals, dashOffset));
  }

  private void applyStyle(Paint target) {
    if (paintKind == 0 || stopColors == null) { target.setShader(null); target.setColor(color); return; }
    int[] colors = stopColors;
    float[] offsets = stopOffsets;
    // Opaque, so paint alpha does not scale the shader's colors.
    target.setColor(0xFF000000); // opaque base color under the gradient shader
    // Linear args are x0, y0, x1, y1.
    if (paintKind == 1) target.setShader(new LinearGradient(
      args[0], args[1], args[2], args[3], colors, offsets, Shader.TileMode.CLAMP));
    else if (paintKind == 2) {
      // RadialGradient starts at the center, so map the stops into the inner..outer band.
      float innerRadius = args[2], outerRadius = Math.max(args[5], 0.01f);
      if (innerRadius > 0f && innerRadius < outerRadius) {
        float[] projected = new float[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
          // With inner 20 and outer 100, stop 0 maps to 0.2, stop 0.5 to 0.6, and stop 1 to 1.
          projected[i] = innerRadius / outerRadius + offsets[i] * (1f - innerRadius / outerRadius);
        }
        offsets = projected;
      }
      target.setShader(new RadialGradient(
        args[3], args[4], outerRadius, colors, offsets, Shader.TileMode.CLAMP));
    } else {
      // Android's sweep starts at +x; rotate it to the requested start angle around the center.
      SweepGradient sweep = new SweepGradient(args[1], args[2], colors, offsets);
      Matrix matrix = new Matrix();
      matrix.setRotate((float) Math.toDegrees(args[0]), args[1], args[2]);
      sweep.setLocalMatrix(matrix);
      target.setShader(sweep);
    }
  }

  /** Writes RGBA8 pixels over the clipped rectangle, bypassing the transform and clip. */
  private void putImage() {
    // Destination coordinates arrive as floats and are truncated.
    int dx = (int) nextFloat(), dy = (int) nextFloat();
    int width = words[cursor++], height = words[cursor++];
    int byteCount = words[cursor++];
    // pixels[] starts here; the size check mirrors nextBytes so a huge declared size cannot wrap.
    int start = cursor;
    if (byteCount < 0 || ((long) byteCount + 3) >> 2 > words.length - cursor) {
      throw new IllegalArgumentException("Canvas batch: pixels");
    }
    cursor += (byteCount + 3) >> 2;
    // A size that disagrees with the dimensions draws nothing.
    if (width <= 0 || height <= 0 || (long) byteCount != (long) width * height * 4) return;
    int x0 = Math.max(0, dx), y0 = Math.max(0, dy);
    int x1 = Math.min(bitmap.getWidth(), dx + width), y1 = Math.min(bitmap.getHeight(), dy + height);
    if (x1 <= x0 || y1 <= y0) return;
    int[] row = new int[(x1 - x0) * (y1 - y0)];
    for (int py = y0; py < y1; py++) {
      for (int px = x0; px < x1; px++) {
        // Rows in the stream have a stride of the full put width, not of the clipped width.
        int i = start + (py - dy) * width + (px - dx);
        // RGBA word to ARGB int: swap the red and blue bytes, green and alpha stay in place.
        int c = words[i];
        // R 0x11, G 0x22, B 0x33, A 0x44 packs as 0x44332211 and becomes 0x44112233.
        row[(py - y0) * (x1 - x0) + (px - x0)] = c & ~0xff00ff | (c & 0xff) << 16 | c >>> 16 & 0xff;
      }
    }
    bitmap.setPixels(row, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
  }

  private static void composite(Paint target, int index) {
    // BlendMode needs API 29; older releases use the Porter-Duff subset.
    if (Build.VERSION.SDK_INT >= 29) { Blend.apply(target, index); return; }
    // Index 0 and any index past the 16 Porter-Duff entries fall back to the default source-over.
    PorterDuff.Mode mode = index > 0 && index < PORTER_DUFF_MODES.length ? PORTER_DUFF_MODES[index] : null;
    target.setXfermode(mode != null ? new PorterDuffXfermode(mode) : null);
  }

  private static final class Blend {
    private static final BlendMode[] MODES = {
      BlendMode.SRC_OVER, BlendMode.SRC_IN, BlendMode.SRC_OUT, BlendMode.SRC_ATOP, BlendMode.DST_OVER,
      BlendMode.DST_IN, BlendMode.DST_OUT, BlendMode.DST_ATOP, BlendMode.PLUS, BlendMode.SRC, BlendMode.XOR,
      BlendMode.MULTIPLY, BlendMode.SCREEN, BlendMode.OVERLAY, BlendMode.DARKEN, BlendMode.LIGHTEN,
      BlendMode.COLOR_DODGE, BlendMode.COLOR_BURN, BlendMode.HARD_LIGHT, BlendMode.SOFT_LIGHT, BlendMode.DIFFERENCE,
      BlendMode.EXCLUSION, BlendMode.HUE, BlendMode.SATURATION, BlendMode.COLOR, BlendMode.LUMINOSITY
    };

    static void apply(Paint target, int index) {
      // Index 0 clears the blend mode, which draws as source-over.
      target.setBlendMode(index > 0 && index < MODES.length ? MODES[index] : null);
    }
  }

  private static final PorterDuff.Mode[] PORTER_DUFF_MODES = {
    null, PorterDuff.Mode.SRC_IN, PorterDuff.Mode.SRC_OUT, PorterDuff.Mode.SRC_ATOP, PorterDuff.Mode.DST_OVER,
    PorterDuff.Mode.DST_IN, PorterDuff.Mode.DST_OUT, PorterDuff.Mode.DST_ATOP, PorterDuff.Mode.ADD, PorterDuff.Mode.SRC,
    PorterDuff.Mode.XOR, PorterDuff.Mode.MULTIPLY, PorterDuff.Mode.SCREEN, PorterDuff.Mode.OVERLAY,
    PorterDuff.Mode.DARKEN, PorterDuff.Mode.LIGHTEN
  };
}
