/*
 * Serves OPEN and STAT binder transactions for the engine process. Each request path goes through
 * allowed, which canonicalizes it and accepts only regular files under a font directory or equal
 * to a listed time zone file. An accepted path is then opened read-only as a ParcelFileDescriptor
 * or stat'ed through WidgetClientNative. The reply always starts with an errno value, zero on
 * success, followed only then by the descriptor or the stat bytes. Font directories are worked out
 * once on first use and cached in roots, and instance() hands out one shared gate.
 */
package org.telegram.utils.twidget;

import android.graphics.fonts.Font;
import android.graphics.fonts.SystemFonts;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Binder through which the engine process opens and stats files read-only:
 * files under the font directories and the listed time zone databases.
 */
final class WidgetFileGate extends Binder {

    static final String DESCRIPTOR = "org.telegram.utils.twidget.WidgetFileGate";
    private static final int OPEN = 1;
    private static final int STAT = 2;
    private static final int PATH_MAX = 4096;

    private static WidgetFileGate instance;

    static synchronized WidgetFileGate instance() {
        if (instance == null) instance = new WidgetFileGate();
        return instance;
    }

    private static final String[] FONT_DIRECTORIES = {
        "/system/fonts", "/product/fonts", "/system_ext/fonts",
        "/vendor/fonts", "/odm/fonts", "/data/fonts/files",
    };
    private static final String[] FILES = {
        "/data/misc/zoneinfo/current/tzdata",
        "/apex/com.android.tzdata/etc/tz/tzdata",
        "/system/usr/share/zoneinfo/tzdata",
    };

    private volatile String[] roots;

    /**
     * Attaching a null owner makes queryLocalInterface return null even for this descriptor.
     */
    private WidgetFileGate() { attachInterface(null, DESCRIPTOR); }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
        // Any other code, interface queries included, is handled by Binder itself.
        if (code != OPEN && code != STAT) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        final byte[] raw = data.createByteArray();
        final int openFlags = data.readInt();
        // A missing array, or one of PATH_MAX bytes or more, becomes null, which allowed rejects
        // and denyOrMissing answers with EACCES.
        final String requested = raw == null || raw.length >= PATH_MAX ? null
            : new String(raw, StandardCharsets.UTF_8);
        final String path = allowed(requested);
        if (code == OPEN) {
            // Path checks come before flag checks, so a refused path reports EACCES or ENOENT
            // whatever flags were asked for.
            int error = path == null ? denyOrMissing(requested) : openError(openFlags);
            ParcelFileDescriptor descriptor = null;
            if (error == 0) {
                try {
                    descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException e) {
                    // A file that passed the checks but cannot be opened is reported as missing.
                    error = OsConstants.ENOENT;
                }
            }
            log("open", requested, error);
            reply.writeInt(error);
            if (descriptor != null) {
                // The 1 before the descriptor marks it as present; a failed reply stops after the
                // error code.
                reply.writeInt(1);
                descriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        } else {
            final int kind = data.readInt();
            final int mask = data.readInt();
            // The one-element array lets statPath report an errno back; a null result with no
            // errno set is answered as EIO.
            final int[] error = new int[] { path == null ? denyOrMissing(requested) : 0 };
            final byte[] result = error[0] == 0 ? WidgetClientNative.statPath(
                path, kind, openFlags, mask, error) : null;
            if (result == null && error[0] == 0) error[0] = OsConstants.EIO;
            log("stat", requested, error[0]);
            reply.writeInt(error[0]);
            if (result != null) reply.writeByteArray(result);
        }
        return true;
    }

    /** Only plain read-only opens pass; a directory open is answered with ENOTDIR. */
    private static int openError(int openFlags) {
        final int forbidden = OsConstants.O_CREAT | OsConstants.O_TRUNC | OsConstants.O_APPEND
            | 0x200000 /* O_PATH */ | 0x400000 /* O_TMPFILE */;
        final int mode = openFlags & OsConstants.O_ACCMODE;
        // The access mode and forbidden flags are checked before O_DIRECTORY, so a write-only
        // directory open gets EACCES, not ENOTDIR.
        if (mode != OsConstants.O_RDONLY || (openFlags & forbidden) != 0)
            return OsConstants.EACCES;
        if ((openFlags & 0x4000 /* O_DIRECTORY */) != 0) return OsConstants.ENOTDIR;
        return 0;
    }

    /** Paths under the font roots that are not served read as missing; everything else is refused. */
    private int denyOrMissing(String requested) {
        if (requested == null) return OsConstants.EACCES;
        final String path = canonical(requested);
        // For example a missing file below /system/fonts gets ENOENT, while any path outside the
        // font roots, a listed time zone file included, gets EACCES.
        return path != null && under(path) ? OsConstants.ENOENT : OsConstants.EACCES;
    }

    private String allowed(String requested) {
        // Relative paths and paths with an embedded NUL are rejected before any file system
        // lookup.
        if (requested == null || !requested.startsWith("/") || requested.indexOf(0) >= 0)
            return null;
        final String path = canonical(requested);
        // Canonicalizing first resolves symlinks and .. segments, so the root check applies to the
        // real path; listed files are compared in canonical form too.
        if (path == null || !(under(path) || listed(path))) return null;
        return new File(path).isFile() ? path : null;
    }

    private static boolean listed(String path) {
        for (String file : FILES) if (path.equals(canonical(file))) return true;
        return false;
    }

    private static String canonical(String requested) {
        try {
            return new File(requested).getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    private boolean under(String path) {
        for (String root : roots()) {
            // The character after the root must be a slash, so /system/fonts-x/a is not under
            // /system/fonts, and the root itself never counts.
            if (!path.startsWith(root)) continue;
            if (path.length() <= root.length()) continue;
            if (path.charAt(root.length()) != '/') continue;
            return true;
        }
        return false;
    }

    private String[] roots() {
        String[] cached = roots;
        if (cached != null) return cached;
        final Set<String> found = new LinkedHashSet<>();
        for (String directory : FONT_DIRECTORIES) found.add(directory);
        // SystemFonts needs API 29; a runtime failure there leaves only the fixed directories.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) try {
            /* Adds the directories of the fonts the system reports. */
            for (Font font : SystemFonts.getAvailableFonts()) {
                final File file = font.getFile();
                if (file == null || file.getParent() == null) continue;
                found.add(file.getParent());
            }
        } catch (RuntimeException ignore) { }
        final List<String> canonical = new ArrayList<>();
        for (String directory : found) {
            final String path = canonical(directory);
            // /system/fonts splits into three parts and is kept, while /system gives two and is
            // dropped, as is /, so no top-level directory becomes a root.
            if (path == null || path.equals("/") || path.split("/").length < 3) continue;
            if (!canonical.contains(path)) canonical.add(path);
        }
        cached = canonical.toArray(new String[0]);
        roots = cached;
        Log.i("WidgetFiles", "font directories: " + String.join(", ", cached));
        return cached;
    }

    private static void log(String operation, String requested, int error) {
        if (error == 0) Log.d("WidgetFiles", operation + " " + requested);
        else Log.i("WidgetFiles", operation + " " + requested + " -> " + Os.strerror(error));
    }
}
