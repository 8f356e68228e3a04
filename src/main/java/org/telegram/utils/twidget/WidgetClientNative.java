/*
 * Declares native entry points for the widget client: a drag arbiter addressed by a long handle
 * and fed pointer down, move, up, cancel and tick events with timestamps, a bitmap pixel filter,
 * and a path stat that returns bytes.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;

/** JNI entry points for the widget client: drag arbiter, pixel filter and path stat. */
final class WidgetClientNative {
  /**
   * The private constructor keeps this static-only holder of native methods from being
   * instantiated.
   */
  private WidgetClientNative() {}

  /**
   * The returned long is the handle that every other arbiter method takes as ptr.
   */
  static native long arbiterCreate();
  static native void arbiterDestroy(long ptr);
  static native int arbiterDown(long ptr, double x, double y, double timestampMs, boolean shift, boolean ctrl, boolean alt, boolean meta, int button);
  static native int arbiterMove(long ptr, double x, double y, double timestampMs);
  static native int arbiterUp(long ptr, double x, double y, double timestampMs);
  static native void arbiterCancel(long ptr);
  static native int arbiterTick(long ptr, double timestampMs);
  static native double arbiterHoldDeadline(long ptr);

  static native void filterPixels(Bitmap bitmap, int[] others, float[] alphas, float[] darks, float[] lights, int[] colors, float color);

  static native byte[] statPath(String path, int thumbnailWidth, int thumbnailHeight, int maxThumbnailEdge, int[] flags);
}
