package org.telegram.utils.wallpaper;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.telegram.tgnet.SerializedData;

/**
 * Where one gift sits in a wallpaper pattern: the rect it is drawn into, under a matrix.
 * Serialized as 13 floats (the 9 matrix values, then left, top, right, bottom), 52 bytes.
 */
public class WallpaperGiftPatternPosition {

    public final Matrix matrix = new Matrix();
    public final RectF rect = new RectF();

    public void serialize(SerializedData data) {
        float[] values = new float[9];
        matrix.getValues(values);
        for (float v : values) {
            data.writeInt32(Float.floatToIntBits(v));
        }
        data.writeInt32(Float.floatToIntBits(rect.left));
        data.writeInt32(Float.floatToIntBits(rect.top));
        data.writeInt32(Float.floatToIntBits(rect.right));
        data.writeInt32(Float.floatToIntBits(rect.bottom));
    }

    public static WallpaperGiftPatternPosition deserialize(SerializedData data) {
        WallpaperGiftPatternPosition position = new WallpaperGiftPatternPosition();
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) {
            values[i] = Float.intBitsToFloat(data.readInt32(false));
        }
        position.matrix.setValues(values);
        position.rect.set(
            Float.intBitsToFloat(data.readInt32(false)),
            Float.intBitsToFloat(data.readInt32(false)),
            Float.intBitsToFloat(data.readInt32(false)),
            Float.intBitsToFloat(data.readInt32(false))
        );
        return position;
    }
}
