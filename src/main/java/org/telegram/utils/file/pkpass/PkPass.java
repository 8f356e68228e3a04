/*
 * Plain data holder for one parsed pass, with bitmaps for each image slot, colours, style, barcode
 * settings, text, and five arrays of label/value fields. PkPassLoader gets instances from
 * PkPassParser.parse. It then swaps the background for a blurred copy and sizes its cache by the
 * summed allocation of the seven bitmaps.
 */
package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;

public class PkPass {

    public static final int STYLE_GENERIC = 0;
    public static final int STYLE_BOARDING = 1;
    public static final int STYLE_EVENT = 2;
    public static final int STYLE_COUPON = 3;
    public static final int STYLE_STORE = 4;

    public static final int BARCODE_NONE = 0;
    public static final int BARCODE_QR = 1;
    public static final int BARCODE_PDF417 = 2;
    public static final int BARCODE_AZTEC = 3;
    public static final int BARCODE_CODE128 = 4;

    public static final int ALIGN_NATURAL = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 3;

    public static class Field {
        public String label;
        public String value;
        public String key;
        public int align;
    }

    /**
     * Each non-null bitmap counts toward PkPassLoader's cache size, so a pass whose images
     * together exceed that cache's 24 MiB budget cannot stay cached.
     */
    public Bitmap icon;
    public Bitmap logo;
    public Bitmap strip;
    public Bitmap thumbnail;
    public Bitmap background;
    public Bitmap footer;
    public Bitmap barcode;

    public int backgroundColor;
    public int foregroundColor;
    public int labelColor;
    public String logoText;

    public int style;
    public int barcodeFormat;
    public String barcodeAltText;

    public String description;
    public String organizationName;

    public String transitType;

    public Field[] headerFields;
    public Field[] primaryFields;
    public Field[] secondaryFields;
    public Field[] auxiliaryFields;
    public Field[] backFields;

    /**
     * Like every field here, this is public and mutable, and the loader changes the background
     * after parsing.
     */
    public boolean voided;

    public boolean manifestValid;
}
