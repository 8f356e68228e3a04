package org.telegram.ui.Components.blur3;

/**
 * 64-bit FNV-1a hash of a sequence of values, used as a cache key.
 */
public class Blur3HashImpl {

    private static final long OFFSET_BASIS = 0xCBF29CE484222325L;
    private static final long PRIME = 0x100000001B3L;

    private long hash = OFFSET_BASIS;

    public void start() {
        hash = OFFSET_BASIS;
    }

    public void add(int value) {
        // One step per byte, lowest first.
        for (int i = 0; i < 4; i++) {
            hash = (hash ^ ((value >>> (i * 8)) & 0xFF)) * PRIME;
        }
    }

    public void addF(float value) {
        add(Float.floatToIntBits(value));
    }

    public void add(float[] values) {
        add(values.length);
        for (float v : values) {
            addF(v);
        }
    }

    public long get() {
        return hash;
    }
}
