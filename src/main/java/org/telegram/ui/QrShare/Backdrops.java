package org.telegram.ui.QrShare;

import org.telegram.tgnet.TLRPC;

import java.util.List;

/** The backdrop palette the QR screen shows now: its options and their ids by palette index. */
final class Backdrops {

    /** The ids by palette index; null until a palette is applied. */
    static long[] IDS;
    static List<TLRPC.TL_shareThemeBackdropOption> options;

    private Backdrops() {
    }

    static void apply(List<TLRPC.TL_shareThemeBackdropOption> list) {
        if (list == null) return;
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).id;
        }
        options = list;
        IDS = ids;
    }
}
