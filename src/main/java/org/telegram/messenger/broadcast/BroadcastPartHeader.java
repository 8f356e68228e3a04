package org.telegram.messenger.broadcast;

/**
 * The header in front of each live-stream part as the server sends it:
 * [int32 LE header size][int32 LE duration ms][int32 LE payload size], then the media file
 * (a small MP4) of that size. Parts are read only through {@link #parse}.
 */
public final class BroadcastPartHeader {

	static final int MIN_SIZE = 12;

	/** Where the media file starts and how long it is. */
	public final int sliceOffset;
	public final int sliceLength;
	/** The part's duration in ms, 0 when not given. */
	public final int durationMs;

	private BroadcastPartHeader(int sliceOffset, int sliceLength, int durationMs) {
		this.sliceOffset = sliceOffset;
		this.sliceLength = sliceLength;
		this.durationMs = durationMs;
	}

	/** The header of the first {@code length} bytes of {@code data}, or null when they don't hold one. */
	public static BroadcastPartHeader parse(byte[] data, int length) {
		if (data == null || length < MIN_SIZE || length > data.length) {
			return null;
		}
		int size = readInt(data, 0);
		int durationMs = readInt(data, 4);
		int payload = readInt(data, 8);
		if (size < MIN_SIZE || durationMs < 0 || payload < 0 || (long) size + payload > length) {
			return null;
		}
		return new BroadcastPartHeader(size, payload, durationMs);
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}
}
