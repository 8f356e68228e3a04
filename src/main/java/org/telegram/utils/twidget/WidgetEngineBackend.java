package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host services for the engine process. */
final class WidgetEngineBackend {
    private static final int PART = 256 * 1024;

    private static final int TEXT_PIECE = 64 * 1024;
    private static final int MAX_CACHED_TEXT = 1024;
    private static final int MAX_CACHED_WIDTHS = 8 * 1024;
    private static final LinkedHashMap<String, Float> WIDTHS = new LinkedHashMap<String, Float>(4096, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Float> eldest) {
            return size() > MAX_CACHED_WIDTHS;
        }
    };
    private static volatile boolean localFonts = true;

    private final IWidgetEngineCallback client;
    private final float density;
    private final ConcurrentHashMap<Integer, Paint> deviceFonts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, String> fontKeys = new ConcurrentHashMap<>();
    private final Object largeLock = new Object();
    private int nextFont;
    private long imageBytes;

    WidgetEngineBackend(IWidgetEngineCallback client, float density) {
        this.client = client;
        this.density = density;
    }

    float[] createFont(
            byte[] family,
            float size,
            int weight,
            boolean italic,
            byte[] features
    ) throws Exception {
        int id = ++nextFont;
        float[][] result = new float[1][];
        call(() -> result[0] = client.defineFont(
                id,
                family,
                size,
                weight,
                italic,
                features
        ));
        if (result[0] == null || result[0].length != 6) {
            throw new IllegalStateException("Widget client: font");
        }

        // With local fonts widths are measured here; otherwise the font's
        // description keys the cache of widths asked from the client.
        Paint paint = localFonts ? localFont(family, size, weight, italic, features) : null;
        if (paint != null) deviceFonts.put(id, paint);
        else fontKeys.put(id, WidgetSandboxBackend.text(family)
                + '\u0001' + size
                + '\u0001' + weight
                + '\u0001' + italic
                + '\u0001' + WidgetSandboxBackend.text(features)
                + '\u0001');
        Stats.fonts++;
        return result[0];
    }

    private Paint localFont(
            byte[] family,
            float size,
            int weight,
            boolean italic,
            byte[] features
    ) {
        try {
            return WidgetSandboxBackend.paints(
                    WidgetSandboxBackend.text(family),
                    size,
                    weight,
                    italic,
                    WidgetSandboxBackend.text(features),
                    density
            )[1];
        } catch (RuntimeException error) {
            localFonts = false;
            Log.w("WidgetEngine", "no fonts in this process (" +
                    error.getClass().getSimpleName() +
                    "): widths come from the client");
            return null;
        }
    }

    /**
     * Measures a sample text with the default font at two weights so later
     * font use starts warm; turns local fonts off if that fails.
     */
    static void warmFonts(float density) {
        try {
            Rect bounds = new Rect();
            for (int weight : new int[] {400, 700}) {
                Paint paint = WidgetSandboxBackend.paints(
                        "sans-serif",
                        14f,
                        weight,
                        false,
                        "",
                        density
                )[1];
                WidgetSandboxBackend.metrics(0, paint, density, bounds);
                paint.measureText("Widget 0123");
            }
        } catch (RuntimeException e) {
            localFonts = false;
        }
    }

    void deleteFont(int id) {
        deviceFonts.remove(id);
        fontKeys.remove(id);
        try {
            client.deleteFont(id);
        } catch (RemoteException ignored) {
        }
    }

    float textWidth(int id, byte[] text) {
        // Fonts with a local Paint are measured in this process.
        Paint paint = deviceFonts.get(id);
        if (paint != null) {
            return paint.measureText(WidgetSandboxBackend.text(text)) / density;
        }

        // Otherwise the client measures; widths of short texts are cached per font.
        if (text == null || text.length == 0) return 0f;
        String exact = WidgetSandboxBackend.text(text);
        String font = fontKeys.get(id);
        String cacheKey = font == null || exact.length() > MAX_CACHED_TEXT ? null : font + exact;
        if (cacheKey != null) {
            synchronized (WIDTHS) {
                Float cached = WIDTHS.get(cacheKey);
                if (cached != null) {
                    Stats.hits++;
                    return cached;
                }
            }
        }
        float width = 0f;
        if (text.length <= PART) {
            width = remoteWidth(id, text);
        } else {
            int start = 0;
            while (start < exact.length()) {
                int end = Math.min(exact.length(), start + TEXT_PIECE);
                if (end < exact.length() && Character.isHighSurrogate(exact.charAt(end - 1))) {
                    end--;
                }
                width += remoteWidth(id, exact.substring(start, end).getBytes(StandardCharsets.UTF_8));
                start = end;
            }
        }
        if (cacheKey != null) {
            synchronized (WIDTHS) {
                WIDTHS.put(cacheKey, width);
            }
        }
        return width;
    }

    private float remoteWidth(int id, byte[] text) {
        Stats.remote++;
        float[] result = new float[1];
        call(() -> result[0] = client.textWidth(id, text));
        return result[0];
    }

    /**
     * Decodes an image, hands its ARGB_8888 pixels to the client and returns
     * its width and height, or null when it cannot be decoded.
     */
    float[] loadImage(
            int id,
            byte[] url
    ) throws Exception {
        Bitmap bitmap = WidgetSandboxBackend.decodeImage(WidgetSandboxBackend.text(url), imageBytes);
        if (bitmap == null) return null;
        imageBytes += bitmap.getAllocationByteCount();
        Bitmap software = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (software == null) return null;
        ByteBuffer pixels = ByteBuffer.allocate(software.getWidth() * software.getHeight() * 4);
        software.copyPixelsToBuffer(pixels);
        int width = software.getWidth();
        int height = software.getHeight();
        send(pixels.array(), value -> client.defineImage(id, width, height, value));
        return new float[] {width, height};
    }

    byte[] formatIntl(byte[] value) {
        return WidgetSandboxIntl.format(WidgetSandboxBackend.text(value)).getBytes(StandardCharsets.UTF_8);
    }

    void signal(int kind, byte[] bytes) throws Exception {
        send(bytes, value -> client.signal(kind, value));
    }

    void state(int bits, float delay) {
        call(() -> client.state(bits, delay));
    }

    void selectableText(byte[] list) throws Exception {
        send(list, client::selectableText);
    }

    void recordLayer(
            int index,
            int version,
            byte[] list
    ) throws Exception {
        send(list, value -> client.recordLayer(index, version, value));
    }

    void record(
            byte[] list,
            byte[] composition,
            double nativeClock,
            int width,
            int height,
            float density,
            float layoutMs,
            int passes,
            int builds
    ) throws Exception {
        send(list, value -> client.record(
                value,
                composition,
                nativeClock,
                width,
                height,
                density,
                layoutMs,
                passes,
                builds
        ));
    }

    void canvasRun(
            int id,
            int width,
            int height,
            int[] stream
    ) throws Exception {
        call(() -> client.canvasRun(id, width, height, stream));
    }

    byte[] canvasRead(
            int id,
            int x,
            int y,
            int width,
            int height
    ) throws Exception {
        byte[][] result = new byte[1][];
        call(() -> result[0] = client.canvasRead(id, x, y, width, height));
        return result[0];
    }

    void canvasRelease(int id) {
        try {
            client.canvasRelease(id);
        } catch (RemoteException ignored) {
        }
    }

    private void send(byte[] value, Send send) {
        // Values above PART go to the client in parts, followed by the call
        // itself without a value.
        if (value == null || value.length <= PART) {
            call(() -> send.run(value));
            return;
        }
        // The lock spans all parts so concurrent senders cannot interleave them.
        synchronized (largeLock) {
            for (int i = 0; i < value.length; i += PART) {
                byte[] part = new byte[Math.min(PART, value.length - i)];
                System.arraycopy(value, i, part, 0, part.length);
                call(() -> client.part(part));
            }
            call(() -> send.run(null));
        }
    }

    private static void call(Call call) {
        try {
            call.run();
        } catch (RemoteException error) {
            throw new IllegalStateException("Widget client: " + error);
        }
    }

    /**
     * Logs remote width calls, cache hits and created fonts every 5 seconds
     * when any of them changed.
     */
    static final class Stats {
        static volatile long remote, hits, fonts;
        private static long lastRemote, lastHits, lastFonts;

        static void start() {
            Thread thread = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(5_000);
                    } catch (InterruptedException e) {
                        // Interrupted: stop logging.
                        return;
                    }
                    long remote = Stats.remote, hits = Stats.hits, fonts = Stats.fonts;
                    if (remote == lastRemote && hits == lastHits && fonts == lastFonts) continue;
                    int cached;
                    synchronized (WIDTHS) {
                        cached = WIDTHS.size();
                    }
                    Log.d("WidgetEngine", "widths 5 s: remote " +
                            (remote - lastRemote) +
                            ", cache hits " +
                            (hits - lastHits) +
                            ", fonts " + (fonts - lastFonts) +
                            " (cached " + cached +
                            ", local fonts " + localFonts + ")");
                    lastRemote = remote;
                    lastHits = hits;
                    lastFonts = fonts;
                }
            }, "widget-engine-stats");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private interface Send {
        void run(byte[] bytes) throws RemoteException;
    }
}
