/*
 * Finds a video embedded in a HEIF (ISO BMFF) still image and the photo's presentation timestamp.
 * parse walks the top-level boxes, keeping the first meta box body and stopping at an mpvd box,
 * whose payload start becomes the candidate video offset. If there is no mpvd box, readXmp uses
 * the iinf and iloc children of meta to load the XMP packet. The XMP is parsed with media3, and
 * the offset is counted back from the file end by the MotionPhoto item's length. A candidate is
 * accepted only if an "ftyp" box type sits four bytes past it.
 */
package org.telegram.messenger;

import androidx.media3.extractor.jpeg.MotionPhotoDescription;
import androidx.media3.extractor.jpeg.XmpMotionPhotoDescriptionParser;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class HeifMotionPhoto {

    // ISO BMFF box types
    private static final int FOURCC_FTYP = 0x66747970; // "ftyp"
    private static final int FOURCC_META = 0x6D657461; // "meta"
    private static final int FOURCC_MPVD = 0x6D707664; // "mpvd"
    private static final int FOURCC_IINF = 0x69696E66; // "iinf"
    private static final int FOURCC_INFE = 0x696E6665; // "infe"
    private static final int FOURCC_MIME = 0x6D696D65; // "mime"
    private static final int FOURCC_ILOC = 0x696C6F63; // "iloc"

    /**
     * Absolute offset of the embedded video's first box, or -1 when no candidate passed the ftyp
     * check.
     */
    public final long videoOffset;
    /**
     * Taken from the XMP description; 0 when there is no XMP or its timestamp is negative.
     */
    public final long timestampUs;

    private HeifMotionPhoto(long videoOffset, long timestampUs) {
        this.videoOffset = videoOffset;
        this.timestampUs = timestampUs;
    }

    public boolean isMotionPhoto() {
        return videoOffset > 0;
    }

    /**
     * Returns null when the scan never advances past offset 0. That happens when the file is under
     * 8 bytes, the first box is not ftyp, or the first box's size is invalid.
     */
    public static HeifMotionPhoto parse(File file) throws Exception {
        long fileSize = file.length();
        ByteBuffer meta = null;
        long pos = 0;
        long mdatOffset = -1;
        String xmp = null;
        MotionPhotoDescription description = null;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            int iterations = 0;
            // At most 64 top-level boxes are examined, and each needs a full 8-byte header inside
            // the file.
            while (iterations < 64 && pos + 8 <= fileSize) {
                raf.seek(pos);
                // The size is read as unsigned 32 bits. A size of 1 means a 64-bit size follows
                // the type, and 0 means the box runs to the end of the file.
                long size = raf.readInt() & 0xFFFFFFFFL;
                int type = raf.readInt();
                int headerSize = 8;
                if (size == 1) {
                    if (pos + 16 > fileSize) break;
                    size = raf.readLong();
                    headerSize = 16;
                } else if (size == 0) {
                    size = fileSize - pos;
                }
                // Only the first box is required to be ftyp; later boxes can be any type.
                if (pos != 0 || type == FOURCC_FTYP) {
                    // Rejects sizes smaller than the header, which includes negative 64-bit sizes,
                    // and boxes that overrun the file.
                    if (size < headerSize || size > fileSize - pos) break;
                    // The read starts right after the header because the header reads already
                    // moved the file pointer. Only the first meta box with a body of at most 1 MiB
                    // is kept.
                    if (type == FOURCC_META && meta == null && size - headerSize <= 1024 * 1024) {
                        byte[] data = new byte[(int) (size - headerSize)];
                        raf.readFully(data);
                        meta = ByteBuffer.wrap(data);
                    } else if (type == FOURCC_MPVD) {
                        if (size > headerSize) {
                            mdatOffset = pos + headerSize;
                        }
                        break;
                    }
                    pos += size;
                    iterations++;
                } else {
                    break;
                }
            }
            if (pos == 0) {
                return null;
            }
            if (meta != null) {
                try {
                    // An XMP read failure is only logged, so the mpvd offset or a missing video
                    // still produces a result.
                    xmp = readXmp(raf, meta, fileSize);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        }
        if (xmp != null) {
            description = XmpMotionPhotoDescriptionParser.parse(xmp);
        }
        // Used only without a usable mpvd offset. For example, a 5,000,000-byte file with a
        // 1,200,000-byte MotionPhoto item gives offset 3,800,000. A later matching item overwrites
        // an earlier one.
        if (mdatOffset <= 0 && description != null) {
            for (int i = 0; i < description.items.size(); ++i) {
                MotionPhotoDescription.ContainerItem item = description.items.get(i);
                if ("MotionPhoto".equalsIgnoreCase(item.semantic) && item.length > 0 && item.length < fileSize) {
                    mdatOffset = fileSize - item.length;
                }
            }
        }
        long videoOffset = -1;
        // Bytes 4 to 7 of a box header hold its type, so this checks that an ftyp box starts at
        // the candidate offset.
        if (mdatOffset > 0 && mdatOffset + 8 <= fileSize) {
            // the embedded video must start with an "ftyp" box
            try (RandomAccessFile check = new RandomAccessFile(file, "r")) {
                check.seek(mdatOffset + 4);
                if (check.readInt() == FOURCC_FTYP) {
                    videoOffset = mdatOffset;
                }
            }
        }
        long timestampUs = description != null && description.photoPresentationTimestampUs >= 0 ? description.photoPresentationTimestampUs : 0;
        return new HeifMotionPhoto(videoOffset, timestampUs);
    }

    private static String readXmp(RandomAccessFile raf, ByteBuffer meta, long fileSize) throws Exception {
        // meta is a full box, so its first 4 bytes are version and flags, and child boxes follow
        // them.
        meta.position(4);
        int xmpItemId = -1;
        ByteBuffer iloc = null;
        while (meta.remaining() >= 8) {
            int boxStart = meta.position();
            long size = meta.getInt() & 0xFFFFFFFFL;
            int type = meta.getInt();
            // Children must fit inside meta. A 64-bit size marker of 1 fails the size < 8 test.
            if (size < 8 || size > meta.limit() - boxStart) break;
            ByteBuffer body = meta.duplicate();
            body.position(boxStart + 8);
            body.limit(boxStart + (int) size);
            if (type == FOURCC_IINF) {
                int version = body.get() & 0xFF;
                body.position(body.position() + 3);
                // The entry count is 16 bits in version 0 and 32 bits otherwise.
                long entryCount = version == 0 ? (body.getShort() & 0xFFFF) : (body.getInt() & 0xFFFFFFFFL);
                // Stops at the first XMP item found.
                for (long entry = 0; entry < entryCount && body.remaining() >= 8 && xmpItemId < 0; ++entry) {
                    int entryStart = body.position();
                    long entrySize = body.getInt() & 0xFFFFFFFFL;
                    int entryType = body.getInt();
                    if (entrySize < 8 || entrySize > body.limit() - entryStart) break;
                    if (entryType == FOURCC_INFE && body.remaining() >= 12) {
                        int infeVersion = body.get() & 0xFF;
                        body.position(body.position() + 3);
                        // Only infe versions 2 and up carry an item type. The item id is 16 bits
                        // in version 2 and 32 bits in later versions.
                        if (infeVersion >= 2) {
                            int itemId = infeVersion == 2 ? (body.getShort() & 0xFFFF) : body.getInt();
                            body.getShort();
                            if (body.getInt() == FOURCC_MIME) {
                                // After the item type come item_name and content_type, so index 1
                                // is the content type. It is null when the entry ends early, and
                                // equalsIgnoreCase then returns false.
                                String contentType = readStrings(body, entryStart + (int) entrySize, 2)[1];
                                if ("application/rdf+xml".equalsIgnoreCase(contentType)) {
                                    xmpItemId = itemId;
                                }
                            }
                        }
                    }
                    // Moves to the entry's declared end however many fields were consumed.
                    body.position(entryStart + (int) entrySize);
                }
            } else if (type == FOURCC_ILOC) {
                iloc = body;
            }
            meta.position(boxStart + (int) size);
        }

        if (xmpItemId < 0 || iloc == null) {
            return null;
        }
        int version = iloc.get() & 0xFF;
        iloc.position(iloc.position() + 3);
        // The four nibbles of this field give offset_size, length_size, base_offset_size and
        // index_size; index_size applies only in versions 1 and 2. For example, 0x4400 gives
        // 4-byte offsets and lengths and no base offset or index, so each extent takes 8 bytes.
        int packed = iloc.getShort() & 0xFFFF;
        int offsetSize = (packed >> 12) & 0xF;
        int lengthSize = (packed >> 8) & 0xF;
        int baseOffsetSize = (packed >> 4) & 0xF;
        int indexSize = (version == 1 || version == 2) ? packed & 0xF : 0;
        if (!isValidFieldSize(offsetSize) || !isValidFieldSize(lengthSize) || !isValidFieldSize(baseOffsetSize) || !isValidFieldSize(indexSize)) {
            return null;
        }
        int extentEntrySize = indexSize + offsetSize + lengthSize;

        long itemCount = version < 2 ? (iloc.getShort() & 0xFFFF) : (iloc.getInt() & 0xFFFFFFFFL);
        for (long itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
            int itemId = version < 2 ? (iloc.getShort() & 0xFFFF) : iloc.getInt();
            // The construction method is the low 4 bits of a 16-bit field in versions 1 and 2; 0
            // means plain file offsets.
            int constructionMethod = (version == 1 || version == 2) ? iloc.getShort() & 0xF : 0;
            // Skips data_reference_index.
            iloc.getShort();
            long baseOffset = readSized(iloc, baseOffsetSize);
            int extentCount = iloc.getShort() & 0xFFFF;
            // Checked before skipping or reading this item's extents, so a truncated table returns
            // null.
            if ((long) extentEntrySize * extentCount > iloc.remaining()) return null;
            if (itemId != xmpItemId) {
                iloc.position(iloc.position() + extentCount * extentEntrySize);
                continue;
            }
            // Only file-offset items with 1 to 64 extents are read.
            if (constructionMethod != 0 || extentCount == 0 || extentCount > 64) return null;

            long[] extentOffsets = new long[extentCount];
            long[] extentLengths = new long[extentCount];
            long totalLength = 0;
            for (int extentIndex = 0; extentIndex < extentCount; ++extentIndex) {
                readSized(iloc, indexSize);
                extentOffsets[extentIndex] = baseOffset + readSized(iloc, offsetSize);
                extentLengths[extentIndex] = readSized(iloc, lengthSize);
                // Each extent must be non-empty and lie wholly inside the file.
                if (extentOffsets[extentIndex] < 0 || extentLengths[extentIndex] <= 0 || extentLengths[extentIndex] > fileSize - extentOffsets[extentIndex]) return null;
                totalLength += extentLengths[extentIndex];
            }
            // The 1 MiB cap keeps the int casts and the buffer size in range.
            if (totalLength > 1024 * 1024) return null;
            byte[] xmp = new byte[(int) totalLength];
            int written = 0;
            // Extents are concatenated in table order.
            for (int extentIndex = 0; extentIndex < extentCount; ++extentIndex) {
                raf.seek(extentOffsets[extentIndex]);
                raf.readFully(xmp, written, (int) extentLengths[extentIndex]);
                written += (int) extentLengths[extentIndex];
            }
            return new String(xmp, "UTF-8");
        }
        return null;
    }

    /**
     * 0 means the field is absent, and readSized then consumes nothing and returns 0.
     */
    private static boolean isValidFieldSize(int size) {
        return size == 0 || size == 4 || size == 8;
    }

    private static long readSized(ByteBuffer buffer, int size) {
        switch (size) {
            case 4:
                return buffer.getInt() & 0xFFFFFFFFL;
            case 8:
                return buffer.getLong();
            default:
                return 0;
        }
    }

    /**
     * Reads up to count NUL-terminated strings that end before limit. Slots left unread stay null.
     */
    private static String[] readStrings(ByteBuffer buffer, int limit, int count) {
        String[] strings = new String[count];
        for (int index = 0; index < count && buffer.position() < limit; ++index) {
            int start = buffer.position();
            while (buffer.position() < limit && buffer.get() != 0) {
            }
            // The terminator is dropped only when the last byte consumed is NUL. For example,
            // "ab\0" gives length 2, while a string cut off at limit keeps its final byte.
            strings[index] = new String(buffer.array(), buffer.arrayOffset() + start, Math.max(0, buffer.position() - start - (buffer.get(buffer.position() - 1) == 0 ? 1 : 0)));
        }
        return strings;
    }
}
