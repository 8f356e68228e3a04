/*
 * Keeps a Widget per handle in a shared map, numbered upward from 0x5101, and runs every call that
 * changes a session's page on that widget's single daemon worker, so layout, storage and counters
 * are touched by one thread in arrival order; visible alone is set straight from the caller. The
 * Widget reaches the backend object only by reflection, taking the first declared method with the
 * wanted name and argument count. Each render asks the backend for fonts and text widths, then
 * sends signals and a recorded TWDL frame. After destroy the worker is shut down and later posts
 * are dropped.
 */
package org.telegram.utils.twidget;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the widget engine's native library (libtwidget, WidgetSandboxNative), a Robolectric
 * shadow. Each session runs on its own worker thread a tiny interpretation of the widget HTML it is
 * given: block tags (h1, p, button, a) are laid out top to bottom with the fonts and text widths
 * the app's backend gives it, in the theme's colours, and sent back as a real display list with
 * diagnostics. {{publicData}}, {{chatData}}, {{answer}} and {{local.KEY}} in the text are filled
 * from the widget's data, its last request answer and its storage. A tap on a
 * button[data-request] sends a query (signal 12), on a button[data-wallet="ADDRESS NANOTONS"] a
 * wallet transfer request (signal 19), on a button[data-store] a storage commit
 * (signal 8), on a button[data-copy] a copy (signal 13), on a[href] a link (signal 5); every tick
 * is answered as done. In conformance mode each frame also sends the page's verdict (signal 9):
 * a block with data-check="NAME" passes when its filled text contains its data-expect and its
 * lines fit the width. A page showing {{publicData}} watches it (signal 14).
 */
@Implements(className = "org.telegram.utils.twidget.WidgetSandboxNative", isInAndroidSdk = false)
public class ShadowWidgetSandboxNative {

    private static final AtomicLong nextHandle = new AtomicLong(0x5100);
    static volatile boolean conformance;
    static final ConcurrentHashMap<Long, Widget> sessions = new ConcurrentHashMap<>();

    @Implementation
    protected static boolean available() {
        return true;
    }

    @Implementation
    protected static void prepare(byte[] resources) {
    }

    @Implementation
    protected static void registerResources(byte[] names, byte[] types, byte[] paths, byte[] classes) {
    }

    @Implementation
    protected static long create(byte[] html, byte[] css, byte[] script, float density, float width,
            int roundedNames, byte[] theme, byte[] capabilities, byte[] accounts,
            byte[] cachedResources, boolean freshWidget, Object session) throws Exception {
        // As called: (resources, html, theme, width dp, density, cpu, locale, storage, sdk, stopped label, visible, backend).
        Widget widget = new Widget(text(css), text(script), density, width, text(capabilities), text(accounts), freshWidget, session);
        long handle = nextHandle.incrementAndGet();
        sessions.put(handle, widget);
        widget.post(widget::render);
        return handle;
    }

    @Implementation
    protected static void answerRequest(long handle, long scopedHandle, int status, byte[] body) {
        Widget widget = sessions.get(handle);
        if (widget == null) return;
        widget.post(() -> {
            widget.answers.add(scopedHandle + ":" + status);
            widget.answer = status == 0 ? text(body) : "error " + status;
            widget.render();
        });
    }

    @Implementation
    protected static void destroy(long handle) {
        Widget widget = sessions.remove(handle);
        if (widget != null) widget.worker.shutdown();
    }

    @Implementation
    protected static void width(long handle, float width) {
        Widget widget = sessions.get(handle);
        if (widget != null) widget.post(() -> {
            widget.width = width;
            widget.render();
        });
    }

    @Implementation
    protected static void touch(long handle, int action, float x, float y, int pointerId, boolean primary, boolean focusSelection, int modifiers, int chooserHandle) {
        Widget widget = sessions.get(handle);
        if (widget != null) widget.post(() -> widget.touch(action, x, y));
    }

    @Implementation
    protected static void tick(long handle, float seconds, boolean appActive, boolean screenVisible, boolean capturingKeys) {
        // As called: (ms, frameWanted, animate, dirty).
        Widget widget = sessions.get(handle);
        if (widget == null) return;
        widget.post(() -> {
            widget.ticks++;
            if (appActive || capturingKeys) widget.render();
            widget.call("state", 4, 0f);
        });
    }

    @Implementation
    protected static void visible(long handle, boolean visible) {
        Widget widget = sessions.get(handle);
        if (widget != null) widget.visible = visible;
    }

    @Implementation
    protected static void hover(long handle, int action, float x, float y, int pointerId) {
        Widget widget = sessions.get(handle);
        if (widget == null) return;
        widget.post(() -> {
            Block block = action == 0 ? widget.hit(x, y) : null;
            widget.call("signal", 11, bytes(block != null && block.actionable() ? "pointer" : "default"));
        });
    }

    @Implementation
    protected static void repaint(long handle) {
        Widget widget = sessions.get(handle);
        if (widget != null) widget.post(widget::render);
    }

    @Implementation
    protected static void theme(long handle, byte[] json) {
        Widget widget = sessions.get(handle);
        if (widget != null) widget.post(() -> {
            widget.theme = text(json);
            widget.render();
        });
    }

    @Implementation
    protected static void safeArea(long handle, byte[] json) {
        Widget widget = sessions.get(handle);
        if (widget != null) widget.post(() -> widget.safeArea = text(json));
    }

    @Implementation
    protected static void data(long handle, byte[] messages) {
        Widget widget = sessions.get(handle);
        if (widget != null) widget.post(() -> {
            try {
                JSONObject data = new JSONObject(text(messages));
                if (data.has("publicData")) widget.publicData = data.isNull("publicData") ? "" : data.optString("publicData");
                if (data.has("chatData")) widget.chatData = data.isNull("chatData") ? "" : data.optString("chatData");
            } catch (Exception ignored) {
            }
            widget.render();
        });
    }

    @Implementation
    protected static int reserveThreads(int count) {
        return count;
    }

    @Implementation
    protected static void limits(byte[] limits) {
    }

    @Implementation
    protected static void conformance(boolean enabled) {
        conformance = enabled;
    }

    @Implementation
    protected static void attackScan(boolean enabled) {
    }

    static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** One laid-out element of the page. */
    static final class Block {
        final String tag, template, request, store, copy, href, check, expect, wallet;
        float top, height;
        boolean fits;
        int font;

        Block(String tag, String attributes, String template) {
            this.tag = tag;
            this.template = template;
            request = attribute(attributes, "data-request");
            store = attribute(attributes, "data-store");
            copy = attribute(attributes, "data-copy");
            href = attribute(attributes, "href");
            check = attribute(attributes, "data-check");
            expect = attribute(attributes, "data-expect");
            wallet = attribute(attributes, "data-wallet");
        }

        boolean actionable() {
            return request != null || store != null || copy != null || href != null || wallet != null;
        }

        private static String attribute(String attributes, String name) {
            Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(attributes);
            return m.find() ? m.group(1) : null;
        }
    }

    /** A running widget: its page, state and worker thread. */
    static final class Widget {
        private static final Pattern BLOCK = Pattern.compile("<(h1|p|button|a)([^>]*)>(.*?)</\\1>", Pattern.DOTALL);
        private static final float PAD = 12f;

        final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "widget-stand-in-worker");
            thread.setDaemon(true);
            return thread;
        });
        final Object backend;
        final float density;
        final ArrayList<Block> blocks = new ArrayList<>();
        final ArrayList<String> answers = new ArrayList<>();
        final JSONObject local;
        volatile float width;
        volatile boolean visible;
        String theme, safeArea, publicData = "", chatData = "", answer = "";
        int ticks, requests, frames;
        boolean watching;
        final String html;
        float height;

        Widget(String html, String theme, float width, float density, String storage, String sdk, boolean visible, Object backend) {
            this.theme = theme;
            this.width = width;
            this.density = density;
            this.visible = visible;
            this.backend = backend;
            this.html = html;
            JSONObject stored;
            try {
                stored = new JSONObject(storage).optJSONObject("local");
            } catch (Exception e) {
                stored = null;
            }
            local = stored != null ? stored : new JSONObject();
            try {
                JSONObject data = new JSONObject(sdk).optJSONObject("data");
                if (data != null) {
                    publicData = data.isNull("publicData") ? "" : data.optString("publicData");
                    chatData = data.isNull("chatData") ? "" : data.optString("chatData");
                }
            } catch (Exception ignored) {
            }
            Matcher m = BLOCK.matcher(html);
            while (m.find()) {
                blocks.add(new Block(m.group(1), m.group(2), m.group(3).replaceAll("<[^>]*>", "").trim()));
            }
        }

        void post(Runnable work) {
            if (!worker.isShutdown()) worker.execute(() -> {
                try {
                    work.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }

        Object call(String name, Object... args) {
            for (Method method : backend.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(backend, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
            throw new IllegalStateException("backend has no " + name);
        }

        String fill(String template) {
            String out = template.replace("{{publicData}}", publicData).replace("{{chatData}}", chatData).replace("{{answer}}", answer);
            Matcher m = Pattern.compile("\\{\\{local\\.(\\w+)\\}\\}").matcher(out);
            StringBuffer sb = new StringBuffer();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(local.optString(m.group(1), "")));
            m.appendTail(sb);
            return sb.toString();
        }

        int color(String key, int fallback) {
            try {
                String value = new JSONObject(theme).getJSONObject("params").getString(key);
                return 0xff000000 | Integer.parseInt(value.substring(1), 16);
            } catch (Exception e) {
                return theme.contains("\"dark\"") ? ~fallback | 0xff000000 : fallback;
            }
        }

        /** Lays the blocks out at the current width and sends diagnostics and the frame. */
        void render() {
            ArrayList<String> strings = new ArrayList<>();
            ArrayList<int[]> commands = new ArrayList<>();
            int text = color("text_color", 0xff000000);
            int link = color("link_color", 0xff2481cc);
            int button = color("button_color", 0xff3390ec);
            int buttonText = color("button_text_color", 0xffffffff);
            commands.add(words(0, null, color("bg_color", 0xffffffff)));
            float y = PAD;
            for (Block block : blocks) {
                if (fill(block.template).isEmpty()) {
                    // nothing to show yet (an answer not received): the block takes no room
                    block.top = y;
                    block.height = 0;
                    continue;
                }
                float size = block.tag.equals("h1") ? 22f : 16f;
                float[] metrics = (float[]) call("createFont", bytes("sans-serif"), size, block.tag.equals("h1") ? 700 : 400, false, new byte[0]);
                block.font = (int) metrics[0];
                float line = metrics[3];
                boolean isButton = block.tag.equals("button");
                float inset = isButton ? 12f : 0f;
                ArrayList<String> lines = wrap(fill(block.template), block.font, width - 2 * PAD - 2 * inset);
                block.fits = true;
                for (String each : lines) block.fits &= (float) call("textWidth", block.font, bytes(each)) <= width - 2 * PAD - 2 * inset;
                block.top = y;
                block.height = lines.size() * line + 2 * inset;
                if (isButton) {
                    commands.add(words(0 | (WidgetDisplayList.HAS_RECT | WidgetDisplayList.HAS_RADII) << 8,
                            new float[]{PAD, y, width - 2 * PAD, block.height, 8, 8, 8, 8, 8, 8, 8, 8}, button));
                }
                float baseline = y + inset + metrics[1];
                for (String each : lines) {
                    float x = PAD + inset;
                    if (isButton) x = (width - (float) call("textWidth", block.font, bytes(each))) / 2f;
                    strings.add(each);
                    commands.add(words(4, null, isButton ? buttonText : block.href != null ? link : text,
                            block.font, Float.floatToIntBits(x), Float.floatToIntBits(baseline), strings.size() - 1));
                    baseline += line;
                }
                y += block.height + 8f;
            }
            height = y + PAD - 8f;
            if (!watching && html.contains("{{publicData}}")) {
                // a page that shows its public data watches it
                watching = true;
                call("signal", 14, bytes("1"));
            }
            call("signal", 4, bytes("{\"loaded\":true,\"rendered\":true,\"height\":" + height + ",\"engine\":\"stand-in\"}"));
            frames++;
            call("record", list(commands, strings), bytes("{}"), System.nanoTime() / 1e9,
                    Math.round(width * density), Math.round(height * density), density, 0f, blocks.size(), 0);
            if (conformance) call("signal", 9, bytes(verdict()));
        }

        /** The checks of the page's data-check blocks: [name, name, pass|fail, the filled text]. */
        String verdict() {
            try {
                org.json.JSONArray checks = new org.json.JSONArray();
                int pass = 0, fail = 0;
                for (Block block : blocks) {
                    if (block.check == null) continue;
                    String text = fill(block.template);
                    boolean ok = block.fits && (block.expect == null || text.contains(block.expect));
                    if (ok) pass++; else fail++;
                    checks.put(new org.json.JSONArray().put(block.check).put(block.check).put(ok ? "pass" : "fail").put(text));
                }
                return new JSONObject().put("status", "done").put("checks", checks)
                        .put("n", new JSONObject().put("pass", pass).put("fail", fail)).toString();
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private ArrayList<String> wrap(String value, int font, float max) {
            ArrayList<String> lines = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            for (String word : value.split("\\s+")) {
                String next = current.length() == 0 ? word : current + " " + word;
                if (current.length() > 0 && (float) call("textWidth", font, bytes(next)) > max) {
                    lines.add(current.toString());
                    current.setLength(0);
                    current.append(word);
                } else {
                    current.setLength(0);
                    current.append(next);
                }
            }
            lines.add(current.toString());
            return lines;
        }

        Block hit(float x, float y) {
            for (Block block : blocks) {
                if (y >= block.top && y < block.top + block.height && x >= PAD && x <= width - PAD) return block;
            }
            return null;
        }

        void touch(int action, float x, float y) {
            if (action != 2) return;
            Block block = hit(x, y);
            if (block == null) return;
            try {
                if (block.request != null) {
                    call("signal", 12, bytes(new JSONObject().put("id", ++requests).put("data", block.request).toString()));
                } else if (block.store != null) {
                    local.put(block.store, local.optInt(block.store) + 1);
                    call("signal", 8, bytes(new JSONObject().put("area", "local").put("values", local).toString()));
                    render();
                } else if (block.copy != null) {
                    call("signal", 13, bytes(fill(block.copy)));
                } else if (block.wallet != null) {
                    // a transfer of "ADDRESS NANOTONS", valid for five minutes from the engine's clock
                    String[] transfer = block.wallet.split(" ");
                    JSONObject message = new JSONObject().put("address", transfer[0]).put("amount", transfer[1]);
                    JSONObject transaction = new JSONObject().put("valid_until", System.currentTimeMillis() / 1000 + 300)
                            .put("messages", new org.json.JSONArray().put(message));
                    call("signal", 19, bytes(new JSONObject().put("id", ++requests)
                            .put("call", new JSONObject().put("method", "sendTransaction").put("transaction", transaction)).toString()));
                } else if (block.href != null) {
                    call("signal", 5, bytes(new JSONObject().put("kind", "openLink").put("url", block.href).toString()));
                }
            } catch (org.json.JSONException ignored) {
            }
        }

        private static int[] words(int head, float[] prefix, int... payload) {
            int n = prefix == null ? 0 : prefix.length;
            int[] out = new int[1 + n + payload.length];
            out[0] = head;
            for (int i = 0; i < n; i++) out[1 + i] = Float.floatToIntBits(prefix[i]);
            System.arraycopy(payload, 0, out, 1 + n, payload.length);
            return out;
        }

        /** TWDL: header (magic, version, count, flags, string section in words), commands, strings. */
        private static byte[] list(ArrayList<int[]> commands, ArrayList<String> strings) {
            int words = 0;
            for (int[] c : commands) words += c.length;
            ByteArrayOutputStream tail = new ByteArrayOutputStream();
            ByteBuffer count = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(strings.size());
            tail.write(count.array(), 0, 4);
            for (String s : strings) {
                byte[] b = bytes(s);
                ByteBuffer entry = ByteBuffer.allocate(4 + ((b.length + 3) & ~3)).order(ByteOrder.LITTLE_ENDIAN);
                entry.putInt(b.length).put(b);
                tail.write(entry.array(), 0, entry.capacity());
            }
            ByteBuffer out = ByteBuffer.allocate(20 + words * 4 + tail.size()).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(WidgetDisplayList.MAGIC).putInt(WidgetDisplayList.VERSION).putInt(commands.size()).putInt(0).putInt(5 + words);
            for (int[] c : commands) for (int w : c) out.putInt(w);
            out.put(tail.toByteArray());
            return out.array();
        }
    }
}
