/*
 * Holds one frame of attach-sheet layout in public fields and detects whether the frame differs
 * from the previous one. The caller must call begin, fill the fields, then call commit. commit
 * flattens the fields into a float buffer through put and compares it with the last committed
 * buffer, plus the current/next items. On any difference it increments generation, so consumers
 * can skip repeated frames. lerp is plain linear interpolation.
 */
package org.telegram.ui.Components;

import android.graphics.RectF;

import java.util.Arrays;

// One frame of the attach-sheet layout. begin/commit/put/lerp serve the
// coalesce-on-change snapshot.
public final class AttachSheetMetrics {

  // per-container geometry
  public final int[] itemTop = new int[2];
  public int windowHeight, containerWidth, containerHeight, insetTop, insetBottom;
  public int columnLeft, columnRight;
  public float headerOffset;
  public final float[] restTop = new float[2];
  public float pin, switchFade, openOvershoot;
  public float topFadeAlpha, topFadeBottom, bottomFadeAlpha, bottomFadeTop;
  public boolean switching, sliding;

  // chrome
  public float slide, switchDip, switchFromTop, switchFromEdge, sheetTop, round;
  public int backgroundColor;
  public boolean backgroundOpaque;
  public float topPanelAlpha, bottomPanelAlpha;
  public int headerRowHeight;
  public float headerRowTop;
  public final RectF topPanel = new RectF(), bottomPanel = new RectF();

  public int generation;

  /**
   * Two buffers that commit swaps; commit writes 42 values per frame, so the initial 48 slots
   * suffice.
   */
  private float[] values = new float[48];
  private float[] lastValues = new float[48];
  /**
   * lastCount of -1 can never match a real count, so the first commit always reports a change.
   */
  private int valueCount, lastCount = -1;
  private Object lastCurrent, lastNext;

  void begin() {
    // Must run before each frame is filled; without it put keeps appending, the counts never
    // match, and every commit reports a change.
    valueCount = 0;
  }

  // The current/next items are compared by identity alongside the collected
  // values; any difference bumps the generation.
  boolean commit(Object current, Object next) {
    put(itemTop[0]); put(itemTop[1]);
    put(windowHeight); put(containerWidth); put(containerHeight); put(insetTop); put(insetBottom);
    put(columnLeft); put(columnRight);
    put(headerOffset); put(restTop[0]); put(restTop[1]); put(pin); put(switching ? 1 : 0); put(switchFade);
    put(switchDip); put(switchFromTop); put(switchFromEdge); put(sliding ? 1 : 0); put(slide); put(openOvershoot);
    // The color is split into two 16-bit halves because a float holds only 24 mantissa bits; the
    // whole int would lose low bits and small color changes could go unnoticed.
    put(sheetTop); put(round); put(backgroundColor >>> 16); put(backgroundColor & 0xffff); put(backgroundOpaque ? 1 : 0);
    put(topPanel.left); put(topPanel.top); put(topPanel.right); put(topPanel.bottom); put(topPanelAlpha);
    put(bottomPanel.left); put(bottomPanel.top); put(bottomPanel.right); put(bottomPanel.bottom); put(bottomPanelAlpha);
    put(headerRowHeight); put(headerRowTop);
    put(topFadeBottom); put(topFadeAlpha); put(bottomFadeTop); put(bottomFadeAlpha);

    boolean changed = current != lastCurrent || next != lastNext || valueCount != lastCount;
    // Float.compare treats NaN as equal to NaN and 0.0 as distinct from -0.0, so a NaN field does
    // not flag a change on every frame.
    if (!changed) for (int i = 0; i < valueCount; i++) if (Float.compare(values[i], lastValues[i]) != 0) { changed = true; break; }
    // The buffer just written becomes the baseline; the old baseline is reused for the next frame
    // without allocating.
    float[] spare = lastValues; lastValues = values; values = spare;
    lastCount = valueCount;
    lastCurrent = current;
    lastNext = next;
    if (changed) generation++;
    return changed;
  }

  void put(float value) {
    if (valueCount == values.length) {
      // Both arrays double together so they keep the same length and can be swapped.
      values = Arrays.copyOf(values, valueCount * 2);
      lastValues = Arrays.copyOf(lastValues, valueCount * 2);
    }
    values[valueCount++] = value;
  }

  /**
   * Example: base 10, next 20, progress 0.25 gives 12.5.
   */
  static float lerp(float base, float next, float progress) {
    return base + (next - base) * progress;
  }
}
