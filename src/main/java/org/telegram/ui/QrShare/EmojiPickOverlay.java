/*
 * Draws the picked emoji as a rounded island centred near the bottom of the emoji panel, and
 * removes a pick when the user taps it. All data comes from the Host: the picked keys, their
 * drawables, the tint, any blur behind the island and the QR view's screen position. layoutIsland
 * rebuilds the island's rect from the current picks and view size before every draw, cut query and
 * touch, so the three always agree. gridCutY and islandCut let the grid stop above the island.
 * Callers set glassRight and topClip to narrow the centring width and to bound the island's top.
 */
package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * The island at the bottom of the emoji panel with the picked emoji; a tap on one removes it.
 * The grid above is cut at the island's top.
 */
public class EmojiPickOverlay extends View {

    public interface Host {
        List<String> pickedKeys();
        Drawable emojiFor(String key);
        void removePickAt(int index);
        int islandTint();
        boolean drawBlur(Canvas canvas, float dx, float dy);
        void qrViewLocation(int[] out);
    }

    /**
     * Sizes in dp: the island's height, its gap above the view's bottom, and each emoji's side.
     * Each slot in the island is EMOJI + 8 dp wide.
     */
    private static final int ISLAND_HEIGHT = 41, ISLAND_MARGIN = 12, EMOJI = 28;

    private final Host host;
    private final Paint islandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF island = new RectF();
    private final int[] qrLocation = new int[2], location = new int[2];
    private QrEmojiPanel panel;
    private QrEmojiPanel.Grid grid;
    /**
     * NaN until setGlassRight is called. While it is NaN, the island is centred on the full view
     * width.
     */
    private float glassRight = Float.NaN;
    /**
     * Lowest y the island's top may reach. It starts at 0, so by default the island keeps its full
     * height.
     */
    private float topClip;

    public EmojiPickOverlay(Context context, Host host) {
        super(context);
        this.host = host;
    }

    public void attach(QrEmojiPanel panel) {
        this.panel = panel;
    }

    public void attachGrid(QrEmojiPanel.Grid grid) {
        this.grid = grid;
    }

    /** Drawn under the grid's cells: nothing, the island lies in the cut below them. */
    public void drawUnder(Canvas canvas, QrEmojiPanel.Grid grid) {
    }

    /** The grid's lower edge: above the island while emoji are picked. */
    public float gridCutY(float bottom) {
        // Example at density 1: with picks present and a bottom of 600 px, the cut is at 600 - (41
        // + 12) = 547.
        return host.pickedKeys().isEmpty() ? bottom : bottom - dp(ISLAND_HEIGHT + ISLAND_MARGIN);
    }

    public void setGlassRight(float right) {
        glassRight = right;
    }

    public void setTopClip(float top) {
        topClip = top;
    }

    /**
     * Returns false when nothing is picked or the view has no height yet, and callers then skip
     * drawing, cutting and touch handling. The width is 16 dp of padding plus one 36 dp slot per
     * pick. For example, three picks at density 1 give 16 + 108 = 124 px, centred between 0 and
     * right.
     */
    private boolean layoutIsland() {
        List<String> keys = host.pickedKeys();
        if (keys.isEmpty() || getHeight() <= 0) return false;
        // Clamping to glassRight centres the island in the part left of that edge, and never wider
        // than the view.
        float right = Float.isNaN(glassRight) ? getWidth() : Math.min(getWidth(), glassRight);
        float width = dp(16) + keys.size() * dp(EMOJI + 8);
        float bottom = getHeight() - dp(ISLAND_MARGIN);
        // When topClip lies below the natural top, the island gets shorter from above rather than
        // rising past topClip.
        float top = Math.max(topClip, bottom - dp(ISLAND_HEIGHT));
        island.set((right - width) / 2f, top, (right + width) / 2f, bottom);
        return true;
    }

    /** The island's rect and corner radius (and its opacity) for the cut in the grid; false without picks. */
    public boolean islandCut(RectF out, float[] radiusAlpha) {
        if (!layoutIsland()) return false;
        out.set(island);
        // A radius of half the height makes both ends full semicircles. The second slot, the cut's
        // opacity, is set to 1 here.
        radiusAlpha[0] = island.height() / 2f;
        radiusAlpha[1] = 1f;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!layoutIsland()) return;
        // The offset between this view and the QR view lets the host draw its own content under
        // the island at the matching place.
        host.qrViewLocation(qrLocation);
        getLocationOnScreen(location);
        canvas.save();
        canvas.clipRect(island);
        // The blur is clipped to the island's rect. When the host draws no blur, a flat rounded
        // fill is drawn instead.
        if (!host.drawBlur(canvas, location[0] - qrLocation[0], location[1] - qrLocation[1])) {
            islandPaint.setColor(0xE6161B26);
            canvas.drawRoundRect(island, island.height() / 2f, island.height() / 2f, islandPaint);
        }
        canvas.restore();
        // The tint is laid over the blur or the flat fill after the clip is restored.
        islandPaint.setColor(host.islandTint());
        canvas.drawRoundRect(island, island.height() / 2f, island.height() / 2f, islandPaint);
        List<String> keys = host.pickedKeys();
        int size = dp(EMOJI);
        for (int i = 0; i < keys.size(); i++) {
            Drawable drawable = host.emojiFor(keys.get(i));
            if (drawable == null) continue;
            // Slot i starts after 8 dp of padding plus i slots of 36 dp. The 28 dp emoji sits 4 dp
            // into its slot, which centres it.
            int left = (int) (island.left + dp(8) + i * dp(EMOJI + 8) + dp(4));
            int top = (int) (island.centerY() - size / 2f);
            drawable.setBounds(left, top, left + size, top + size);
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the island return false, so they pass on to the grid. Touches inside are
        // consumed, so this view keeps the gesture until ACTION_UP.
        if (!layoutIsland() || !island.contains(event.getX(), event.getY())) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // This reverses the drawing layout. Example at density 1: a tap at left + 8 + 50 gives
            // 50 / 36, which truncates to slot 1. A tap on the right padding yields an index equal
            // to the pick count, and the bounds check drops it.
            int index = (int) ((event.getX() - island.left - dp(8)) / dp(EMOJI + 8));
            if (index >= 0 && index < host.pickedKeys().size()) host.removePickAt(index);
        }
        return true;
    }
}
