/*
 * Backs a sandboxed widget worker with native resources: fonts, decoded or raw images and
 * offscreen canvases, kept in maps keyed by caller-chosen ids, plus the recording of display lists
 * into frame nodes handed to the owning session. Images and canvases share one 32 MiB budget,
 * tracked as imageBytes under the images monitor and as per-canvas reservedBytes under canvasLock.
 * A frame is built by zero or more recordLayer calls that buffer parsed layer lists, then one
 * record call that rate-limits, paints the main list, pairs the buffered lists with composition
 * descriptors and reuses cached layers whose version is unchanged. Painter callbacks read fonts,
 * images and canvas snapshots back through the two Resources interfaces.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Base64;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * createFont, canvasRun, canvasRead, canvasRelease, selectableText, recordLayer and record call
 * assertWorker, so they throw on the main looper; the other methods, including the Resources
 * lookups, do no thread check.
 */
final class WidgetSandboxBackend implements WidgetSandboxPainter.Resources, WidgetCanvas.Resources {
    /** Cap on an encoded display list (8 MiB). */
    private static final long MAX_LIST_BYTES = 8L << 20;
    /** Shared memory budget for images and canvases in bytes (32 MiB). */
    private static final long MEMORY_BUDGET = 32L << 20;
    private static final int MAX_FONTS = 4096;
    private static final int MAX_IMAGES = 1024;
    private static final int MAX_DISPLAY_OPS = 200_000;
    private static final int MAX_CANVAS_WORDS = 2_097_152;
    private static final int MAX_COMPOSITION_LAYERS = 256;
    /**
     * Also the length of the recordTimes ring, so at most this many frames are accepted in any
     * one-second window.
     */
    private static final int MAX_FRAMES_PER_SECOND = 240;
    private static final int MAX_LAYERS = 256;
    private static final int MAX_LAYER_KEYS = 1024;
    private static final long MAX_LAYER_PIXELS = 32L << 20;
    /**
     * 4 Mi pixels, for example 2048 x 2048; it applies to defined images, decoded images, canvases
     * and canvas reads.
     */
    static final long MAX_IMAGE_PIXELS = 4L << 20;
    static final long MAX_IMAGE_BYTES = 32L << 20;
    /**
     * Total encoded bytes of layer lists buffered by recordLayer before the next record call
     * consumes or clears them.
     */
    private static final long MAX_PENDING_LAYER_BYTES = 16L << 20;
    static final int MAX_JSON_DEPTH = 32;

    private final WidgetSandboxSession owner;
    private final Object recordLock = new Object();
    /**
     * Ring of the elapsedRealtime values of accepted frames; nextRecord points at the oldest
     * entry, which is overwritten next.
     */
    private final long[] recordTimes = new long[MAX_FRAMES_PER_SECOND];
    private int nextRecord;
    private int nextFont;
    /**
     * Bytes charged for stored images; read and written only while holding the images monitor.
     */
    private long imageBytes;

    private final ConcurrentHashMap<Integer, Paint> fonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Paint> deviceFonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Bitmap> images = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, WidgetCanvas> canvases = new ConcurrentHashMap<>();
    private final Object canvasLock = new Object();
    /**
     * Layer lists waiting for the next frame, keyed by composition index rather than layer id, and
     * guarded by recordLock together with pendingLayerBytes and layerParseNanos.
     */
    private final HashMap<Integer, WidgetDisplayList> pendingLayers = new HashMap<>();
    private long pendingLayerBytes;
    private long layerParseNanos;
    /**
     * Layers recorded for the last frame, keyed by descriptor id; layers() replaces the whole map
     * each frame, so entries absent from a frame are dropped.
     */
    private HashMap<Long, LayerContent> layerContents = new HashMap<>();
    private final WidgetSandboxPainter painter = new WidgetSandboxPainter();
    /**
     * Selectable text runs for the latest frame, written and read under recordLock.
     */
    private WidgetText text;

    WidgetSandboxBackend(WidgetSandboxSession owner) {
        this.owner = owner;
    }

    WidgetSandboxSession session() { return owner; }

    /**
     * Allocates the next sequential id and defines the font under it; ids given directly to
     * defineFont can later collide with this counter and are then overwritten.
     */
    float[] createFont(byte[] family, float size, int weight, boolean italic, byte[] features) {
        assertWorker();
        return defineFont(++nextFont, family, size, weight, italic, features);
    }

    float[] defineFont(int id, byte[] family, float size, int weight, boolean italic, byte[] features) {
        // The cap only blocks new ids, so an existing id can still be redefined when 4096 fonts
        // are stored.
        if (fonts.size() >= MAX_FONTS && !fonts.containsKey(id)) throw new IllegalArgumentException("Too many fonts");
        Paint[] values = paints(text(family), size, weight, italic, text(features), owner.density);
        fonts.put(id, values[0]);
        deviceFonts.put(id, values[1]);
        // Metrics come from the device-size paint and are divided back by density, so callers get
        // logical units.
        return metrics(id, values[1], owner.density, new Rect());
    }

    static Paint[] paints(String family, float size, int weight, boolean italic, String features, float density) {
        // NaN, zero, negative or oversized sizes fall back to 16, because the negated comparisons
        // are also true for NaN.
        if (!(size > 0f) || !(size <= 10_000f)) size = 16f;
        Paint logical = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        logical.setTextSize(size);
        logical.setTypeface(typeface(family, weight, italic));
        String settings = featureSettings(features);
        if (settings != null) logical.setFontFeatureSettings(settings);
        // The device paint copies typeface and feature settings and differs only in text size; at
        // density 2.5 a 16 size becomes 40.
        Paint device = new Paint(logical);
        device.setTextSize(size * density);
        return new Paint[]{logical, device};
    }

    /**
     * Returns id, ascent, descent, line height, x-height and the width of "0", each in logical
     * units; with density 2 a device ascent of -32 becomes 16.
     */
    static float[] metrics(int id, Paint device, float density, Rect scratch) {
        Paint.FontMetrics metrics = device.getFontMetrics();
        device.getTextBounds("x", 0, 1, scratch);
        return new float[] {
            id,
            -metrics.ascent / density,
            metrics.descent / density,
            (metrics.descent - metrics.ascent + metrics.leading) / density,
            scratch.height() / density,
            device.measureText("0") / density
        };
    }

    /**
     * Turns "liga=0,kern=1" into "\"liga\" 0, \"kern\" 1"; items are not trimmed, so " liga=1" has
     * '=' at index 5 and is skipped.
     */
    static String featureSettings(String features) {
        if (features.isEmpty()) return null;
        StringBuilder result = new StringBuilder();
        for (String item : features.split(",")) {
            if (item.indexOf('=') != 4) continue;
            String tag = item.substring(0, 4);
            String value = item.substring(5);
            // Tags must be four printable ASCII characters without a quote, because the tag is
            // wrapped in quotes in the output; values are one to five digits.
            if (!tag.matches("[\\x20-\\x7e]{4}") || tag.indexOf('"') >= 0 || !value.matches("\\d{1,5}")) continue;
            if (result.length() != 0) result.append(", ");
            result.append('"').append(tag).append("\" ").append(value);
        }
        return result.length() == 0 ? null : result.toString();
    }

    void deleteFont(int id) {
        fonts.remove(id);
        deviceFonts.remove(id);
    }

    float textWidth(int id, byte[] value) {
        Paint font = deviceFonts.get(id);
        // An unknown font id measures as zero width instead of failing.
        return font == null ? 0f : font.measureText(text(value)) / owner.density;
    }

    float[] loadImage(int id, byte[] reference) {
        // Like the font cap, the image cap refuses only new ids.
        if (images.size() >= MAX_IMAGES && !images.containsKey(id)) return null;
        // Current image and canvas usage is passed in so decodeImage can refuse an image that
        // would push the shared total past the budget.
        Bitmap image = decodeImage(text(reference), imageBytes() + canvasBytes());
        if (image == null) return null;
        putImage(id, image);
        return new float[]{image.getWidth(), image.getHeight()};
    }

    void defineImage(int id, int width, int height, byte[] rgba) {
        // The buffer must hold exactly four bytes per pixel, so a 10 x 10 image needs 400 bytes.
        if (rgba == null || width <= 0 || height <= 0 || (long) width * height > MAX_IMAGE_PIXELS
                || rgba.length != (long) width * height * 4) return;
        // Claim memory before native conversion so concurrent image/canvas jobs
        // share the same budget and failed conversions leak no Java bytes.
        long canvasBytes = canvasBytes();
        synchronized (images) {
            if (imageBytes + rgba.length + canvasBytes > MEMORY_BUDGET) return;
            if (images.size() >= MAX_IMAGES && !images.containsKey(id)) return;
            imageBytes += rgba.length;
        }
        boolean stored = false;
        try {
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
            synchronized (images) {
                Bitmap previous = images.put(id, image);
                // The reservation made above stays as the new image's charge; only the replaced
                // bitmap's allocation is released.
                if (previous != null) imageBytes -= previous.getAllocationByteCount();
                stored = true;
            }
        } finally {
            // Runs when createBitmap or the pixel copy throws, giving back the reservation so the
            // budget does not shrink permanently.
            if (!stored) synchronized (images) { imageBytes -= rgba.length; }
        }
    }

    /**
     * Charges the bitmap's real allocation size and credits any bitmap it replaces, keeping
     * imageBytes equal to the stored images' total.
     */
    private void putImage(int id, Bitmap image) {
        synchronized (images) {
            Bitmap previous = images.put(id, image);
            imageBytes += image.getAllocationByteCount();
            if (previous != null) imageBytes -= previous.getAllocationByteCount();
        }
    }

    private long imageBytes() { synchronized (images) { return imageBytes; } }

    private long canvasBytes() {
        synchronized (canvasLock) {
            long total = 0;
            for (WidgetCanvas canvas : canvases.values()) total += canvas.reservedBytes;
            return total;
        }
    }

    static Bitmap decodeImage(String reference, long knownImageBytes) {
        int comma = reference.indexOf(',');
        // Only data URLs up to 2,097,152 characters with a comma separating header from payload
        // are decoded.
        if (!reference.startsWith("data:") || comma < 0 || reference.length() > 2_097_152) return null;
        String header = reference.substring(5, comma);
        // Any header mentioning svg is refused before decoding.
        if (header.contains("svg")) return null;
        byte[] bytes;
        try {
            String payload = reference.substring(comma + 1);
            // A literal '+' is encoded as %2B so URLDecoder keeps it instead of turning it into a
            // space, and ISO-8859-1 maps each decoded character back to exactly one byte.
            bytes = header.contains(";base64") ? Base64.decode(payload, Base64.DEFAULT)
                : URLDecoder.decode(payload.replace("+", "%2B"), "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception error) { return null; }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the dimensions without allocating pixels, so size and budget
        // checks run before any large allocation.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > MAX_IMAGE_PIXELS) return null;
        // Estimates four bytes per pixel; a 2048 x 2048 image costs 16 MiB and is refused when
        // more than 16 MiB of the 32 MiB budget is already used.
        long decodedBytes = (long) bounds.outWidth * bounds.outHeight * 4;
        if (knownImageBytes + decodedBytes > MEMORY_BUDGET) return null;

        // The same options object is reused for the full platform decode once bounds checking has
        // passed.
        bounds.inJustDecodeBounds = false;
        // Try the lenient PNG decoder first, then the platform decoder.
        Bitmap image = WidgetPng.decodeBroken(bytes);
        if (image == null) {
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        }
        return image;
    }

    void canvasRun(int id, int width, int height, int[] words) throws Exception {
        assertWorker();
        // A zero or negative size is treated as a request to drop the canvas.
        if (width <= 0 || height <= 0) { canvasRelease(id); return; }
        if (words.length > MAX_CANVAS_WORDS) throw new IllegalArgumentException("Canvas batch");
        WidgetCanvas canvas = reserveCanvas(id, width, height);
        canvas.run(width, height, words, this);
        // If the id was released or replaced while the batch ran, this canvas is no longer
        // reachable and is released here.
        if (canvases.get(id) != canvas) canvas.release();
    }

    byte[] canvasRead(int id, int x, int y, int width, int height) {
        assertWorker();
        if (width <= 0 || height <= 0 || (long) width * height > MAX_IMAGE_PIXELS) return null;
        WidgetCanvas canvas = canvases.get(id);
        // A missing canvas reads as fully transparent; the pixel cap keeps the zeroed array at
        // most 16 MiB.
        return canvas == null ? new byte[width * height * 4] : canvas.read(x, y, width, height);
    }

    void canvasRelease(int id) {
        assertWorker();
        WidgetCanvas canvas;
        // Removal happens under canvasLock so budget sums never see a half-released canvas; the
        // native release runs after the lock is dropped.
        synchronized (canvasLock) { canvas = canvases.remove(id); }
        if (canvas != null) canvas.release();
    }

    private WidgetCanvas reserveCanvas(int id, int width, int height) {
        if ((long) width * height > MAX_IMAGE_PIXELS) throw new IllegalArgumentException("Canvas dimensions");
        synchronized (canvasLock) {
            // Reserves eight bytes per pixel; a 1000 x 1000 canvas reserves 8,000,000 bytes.
            long total = (long) width * height * 8 + imageBytes();
            for (Map.Entry<Integer, WidgetCanvas> item : canvases.entrySet()) {
                // The canvas's own previous reservation is excluded, so resizing an existing
                // canvas is not charged twice.
                if (item.getKey() != id) total += item.getValue().reservedBytes;
            }
            if (total > MEMORY_BUDGET) throw new IllegalArgumentException("Canvas memory budget");
            WidgetCanvas canvas = canvases.get(id);
            if (canvas == null) { canvas = new WidgetCanvas(id); canvases.put(id, canvas); }
            // The reservation is replaced by the new size even when the canvas already existed, so
            // shrinking a canvas frees budget.
            canvas.reservedBytes = (long) width * height * 8;
            return canvas;
        }
    }

    @Override public Paint font(int id) { return fonts.get(id); }
    @Override public Paint deviceFont(int id) { return deviceFonts.get(id); }
    @Override public Bitmap image(int id) { return images.get(id); }
    /**
     * Both canvas lookups return a snapshot of the canvas, or null when the id has no canvas.
     */
    @Override public Bitmap canvas(int id) { WidgetCanvas value = canvases.get(id); return value == null ? null : value.snapshot(); }
    @Override public Bitmap canvasBitmap(int id) { WidgetCanvas value = canvases.get(id); return value == null ? null : value.snapshot(); }
    byte[] formatIntl(byte[] request) { return WidgetSandboxIntl.format(text(request)).getBytes(StandardCharsets.UTF_8); }
    /**
     * Payloads of the signal types that isJson lists are screened for depth and non-JSON
     * characters before the session sees them.
     */
    void signal(int type, byte[] data) {
        String value = text(data);
        if (isJson(type)) checkJsonDepth(value);
        owner.onWorkerSignal(type, value);
    }
    void state(int type, float value) { owner.onWorkerState(type, value); }
    private static boolean isJson(int type) {
        return type == 3 || type == 4 || type == 5 || type == 8 || type == 12 || type == 18 || type == 19;
    }

    /** Rejects JSON nested deeper than MAX_JSON_DEPTH and non-JSON quotes or comment markers. */
    static void checkJsonDepth(String json) {
        // Scans characters without parsing: a backslash inside a string skips the next character,
        // so escaped quotes do not end the string.
        int depth = 0;
        boolean string = false;
        for (int i = 0, length = json.length(); i < length; i++) {
            char value = json.charAt(i);
            if (string) {
                // Thirty-three nested opening brackets throw; closing brackets never take the
                // depth below zero, so unbalanced input is not rejected for that.
                if (value == '\\') i++;
                else if (value == '"') string = false;
            } else if (value == '"') string = true;
            else if (value == '[' || value == '{') { if (++depth > MAX_JSON_DEPTH) throw new IllegalArgumentException("JSON nests too deep"); }
            else if (value == ']' || value == '}') { if (depth > 0) depth--; }
            else if (value == '\'' || value == '/' || value == '#') throw new IllegalArgumentException("Not JSON");
        }
    }

    /** Parse and publish selectable text runs; malformed runs clear them instead of failing. */
    void selectableText(byte[] json) {
        // Unlike malformed runs, over-deep or non-JSON input makes checkJsonDepth throw before the
        // old runs are replaced.
        assertWorker();
        String value = text(json);
        checkJsonDepth(value);
        WidgetText runs = null;
        try { runs = WidgetText.parse(value, deviceFonts::get, owner.density); } catch (Exception ignored) {}
        // Written under recordLock because recordLocked passes this field to the session while
        // holding the same lock.
        synchronized (recordLock) { text = runs; }
    }

    /**
     * Callers hold recordLock, which guards the pending buffer and its counters.
     */
    private void clearPendingLayers() {
        pendingLayers.clear();
        pendingLayerBytes = 0;
        layerParseNanos = 0;
    }

    void recordLayer(int id, int version, byte[] display) throws Exception {
        assertWorker();
        // Parse time is added to layerParseNanos and later reported as part of the next frame's
        // parse time.
        long startedParse = System.nanoTime();
        if (id < 0 || id >= MAX_COMPOSITION_LAYERS
                || display.length > MAX_LIST_BYTES) throw new IllegalArgumentException("Layer");
        // Parsing runs outside recordLock so a slow list does not block a concurrent record call.
        WidgetDisplayList parsed = WidgetDisplayList.parse(display, MAX_DISPLAY_OPS);
        synchronized (recordLock) {
            // When the buffer would pass 16 MiB, every pending layer is discarded, not just the
            // new one.
            if (pendingLayerBytes + display.length > MAX_PENDING_LAYER_BYTES) {
                clearPendingLayers();
                throw new IllegalArgumentException("Layers");
            }
            pendingLayerBytes += display.length;
            // A second list for the same id replaces the first, but the first one's bytes stay
            // counted until the buffer is cleared.
            pendingLayers.put(id, parsed);
            layerParseNanos += System.nanoTime() - startedParse;
        }
    }

    void record(byte[] display, byte[] composition, double workerStart, int widthPx, int heightPx,
            float density, float layoutMs, int nodesVisited, int rebuiltContainers) throws Exception {
        assertWorker();
        // The whole frame runs under recordLock, so layer buffering and text updates cannot
        // interleave with it.
        synchronized (recordLock) {
            recordLocked(display, composition, workerStart, widthPx, heightPx, density, layoutMs, nodesVisited, rebuiltContainers);
        }
    }

    private void recordLocked(byte[] display, byte[] composition, double workerStart, int widthPx, int heightPx,
            float density, float layoutMs, int nodesVisited, int rebuiltContainers) throws Exception {
        if (display.length > MAX_LIST_BYTES) { clearPendingLayers(); throw new IllegalArgumentException("Display list"); }
        long now = SystemClock.elapsedRealtime();
        // The slot about to be overwritten holds the time of the frame accepted 240 frames ago; if
        // that was under a second ago this frame is dropped silently and its buffered layers with
        // it.
        if (now - recordTimes[nextRecord] < 1000) { clearPendingLayers(); return; }
        recordTimes[nextRecord] = now;
        nextRecord = (nextRecord + 1) % recordTimes.length;

        // Keep the latest encoded frame on the session.
        owner.lastList = display;
        owner.lastComposition = composition;

        Trace.beginSection("WidgetSandbox:Record");
        long parseStart = System.nanoTime();
        double javaStart = parseStart / 1_000_000_000.0;
        // Both values are in seconds; javaStart is derived from System.nanoTime.
        double workerToJava = workerStart - javaStart;
        WidgetFrameNode node = WidgetFrameNode.create("widget-sandbox-content",
                0, 0, widthPx, heightPx);
        try {
            WidgetDisplayList list = WidgetDisplayList.parse(display, MAX_DISPLAY_OPS);
            String compositionJson = text(composition);
            checkJsonDepth(compositionJson);
            JSONObject compositionValue = new JSONObject(compositionJson);
            long painted = System.nanoTime();
            painter.beginFrame(widthPx, heightPx);
            Canvas canvas = node.beginRecording();
            try {
                // The list is in logical units, so the canvas is scaled and the paint area is the
                // pixel size divided by density; 1080 px at density 2.5 gives 432.
                canvas.scale(density, density);
                painter.paint(canvas, list, this, density, 0, 0,
                        widthPx / density, heightPx / density);
            } finally {
                node.endRecording();
            }
            WidgetSandboxSession.Layer[] frameLayers = layers(compositionValue, density);
            // Reports parse time, including buffered layer parsing, and the time spent painting
            // and building layers, both in milliseconds.
            owner.onRecorded((painted - parseStart + layerParseNanos) / 1_000_000f,
                    (System.nanoTime() - painted) / 1_000_000f);
            owner.onWorkerFrame(node, frameLayers, workerToJava, widthPx, heightPx, layoutMs,
                    (System.nanoTime() - parseStart) / 1_000_000f, nodesVisited, rebuiltContainers,
                    list.count, text);
        } catch (Exception error) {
            // The main node is discarded on failure; the finally block still clears pending layers
            // and ends the trace section.
            node.discard();
            throw error;
        } catch (Throwable error) {
            // Errors that are not exceptions are rethrown without discarding the node.
            clearPendingLayers();
            throw error;
        } finally {
            clearPendingLayers();
            Trace.endSection();
        }
    }

    /**
     * A recorded layer node together with the content version it was painted for, so later frames
     * can reuse it while the version is unchanged.
     */
    private static final class LayerContent {
        final WidgetFrameNode node;
        final int version;

        LayerContent(WidgetFrameNode node, int version) {
            this.node = node;
            this.version = version;
        }
    }

    /**
     * Each descriptor gives id, content version "cv", bounds "b" in logical units, keyframes "k",
     * optional clip "l" with radii "q", and "ts", "td" and "tr" values passed through to the
     * session Layer.
     */
    private WidgetSandboxSession.Layer[] layers(JSONObject composition, float density) {
        JSONArray descriptors = composition.optJSONArray("l");
        int count = descriptors == null ? 0 : Math.min(descriptors.length(),
                MAX_COMPOSITION_LAYERS);
        HashMap<Long, LayerContent> nextContents = new HashMap<>();
        WidgetSandboxSession.Layer[] result = new WidgetSandboxSession.Layer[count];
        int resultCount = 0;
        long retainedPixels = 0;
        for (int i = 0; i < count; i++) {
            JSONObject descriptor = descriptors.optJSONObject(i);
            if (descriptor == null) continue;
            long id = descriptor.optLong("id");
            int version = (int) descriptor.optLong("cv");
            JSONArray bounds = descriptor.optJSONArray("b");
            if (bounds == null) continue;
            JSONArray keys = descriptor.optJSONArray("k");
            // Descriptors with more than 8192 key values are skipped.
            if (keys != null && keys.length() > 8192) continue;
            LayerContent previous = layerContents.get(id);
            LayerContent content;
            // Buffered lists are keyed by index in the descriptor array, while the cache is keyed
            // by descriptor id.
            WidgetDisplayList pending = pendingLayers.get(i);
            if (pending != null) {
                // Bounds are scaled to pixels and rounded outward; x 10.3 with width 5 at density
                // 2 gives left 20 and right 31, so width 11.
                int left = (int) Math.floor(bounds.optDouble(0) * density);
                int top = (int) Math.floor(bounds.optDouble(1) * density);
                int right = (int) Math.ceil((bounds.optDouble(0) + bounds.optDouble(2)) * density);
                int bottom = (int) Math.ceil((bounds.optDouble(1) + bounds.optDouble(3)) * density);
                long width = (long) right - left;
                long height = (long) bottom - top;
                if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) continue;
                // Breaks instead of skipping, so once 32 Mi pixels are retained this layer and all
                // later descriptors are dropped.
                if (width * height > MAX_LAYER_PIXELS - retainedPixels) break;
                WidgetFrameNode node = WidgetFrameNode.create("widget-sandbox-layer",
                        left, top, right, bottom);
                Canvas canvas = node.beginRecording();
                try {
                    // Translating by the layer's pixel origin makes the node's local space start
                    // at its own top-left corner.
                    canvas.translate(-left, -top);
                    canvas.scale(density, density);
                    painter.paint(canvas, pending, this, density, left / density, top / density,
                            right / density, bottom / density);
                } finally {
                    node.endRecording();
                }
                content = new LayerContent(node, version);
            } else if (previous == null || previous.version != version) {
                // With no new list and no cached node of the same version there is nothing to
                // show, so the layer is left out.
                continue;
            } else {
                content = previous;
            }
            long layerPixels = (long) (content.node.right - content.node.left)
                    * (content.node.bottom - content.node.top);
            if (layerPixels > MAX_LAYER_PIXELS - retainedPixels) break;
            retainedPixels += layerPixels;
            nextContents.put(id, content);
            JSONArray contentClip = descriptor.optJSONArray("l");
            float[] clip = null;
            float[] clipRadii = null;
            if (contentClip != null) {
                clip = new float[4];
                WidgetSandboxPainter.floats(contentClip, clip, 4);
                JSONArray radii = descriptor.optJSONArray("q");
                if (radii != null) {
                    clipRadii = new float[8];
                    WidgetSandboxPainter.floats(radii, clipRadii, 8);
                }
            }
            // Keys are truncated to whole groups of eight, so twenty values become sixteen.
            float[] flat = new float[keys == null ? 0 : (keys.length() / 8) * 8];
            WidgetSandboxPainter.floats(keys, flat, flat.length);
            result[resultCount++] = new WidgetSandboxSession.Layer(content.node, clip, clipRadii,
                    descriptor.optDouble("ts"), descriptor.optDouble("td"),
                    descriptor.optInt("tr") != 0, flat);
        }
        layerContents = nextContents;
        // Skipped descriptors leave trailing empty slots, which are cut off.
        return resultCount == result.length ? result : Arrays.copyOf(result, resultCount);
    }

    private static void assertWorker() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Native layout and recording must run off UI");
        }
    }

    /**
     * Null becomes the empty string, so callers never see null text.
     */
    static String text(byte[] value) { return value == null ? "" : new String(value, StandardCharsets.UTF_8); }

    static Typeface typeface(String family, int weight, boolean italic) {
        Typeface base = Typeface.SANS_SERIF;
        families:
        for (String item : family.split(",")) {
            // Names are trimmed, stripped of quotes and lowercased, so "'Times New Roman'" matches
            // "times new roman".
            String name = item.trim().replace("\"", "").replace("'", "").toLowerCase(Locale.ROOT);
            if (name.isEmpty()) continue;
            switch (name) {
                case "serif", "ui-serif", "georgia", "times new roman", "times" -> {
                    base = Typeface.SERIF;
                    // The labelled break ends the scan at the first family that resolves.
                    break families;
                }
                case "monospace", "ui-monospace", "menlo", "consolas", "courier new", "sf mono" -> {
                    base = Typeface.MONOSPACE;
                    break families;
                }
                case "-apple-system", "blinkmacsystemfont", "system-ui", "ui-sans-serif", "sans-serif", "segoe ui",
                    "roboto", "inter", "helvetica neue", "helvetica", "arial" -> {
                    base = Typeface.SANS_SERIF;
                    break families;
                }
                default -> {
                    base = Typeface.create(name, Typeface.NORMAL);
                    // An unknown family resolves to the default typeface; try the next one.
                    if (base != Typeface.DEFAULT) break families;
                }
            }
        }
        // API 28 and later take the weight clamped to 1 to 1000; older versions only switch to
        // bold at weight 600 or above.
        if (Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(base, Math.max(1, Math.min(1000, weight)), italic);
        }
        int style = (weight >= 600 ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        return Typeface.create(base, style);
    }
}
