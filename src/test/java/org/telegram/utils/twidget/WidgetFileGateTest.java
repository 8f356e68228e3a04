/*
 * Drives WidgetFileGate, a Binder, directly through transact with hand-built Parcels, to check
 * that path requests outside its allowed roots, or asking for more than a plain read, come back as
 * errno codes. setUp builds the gate through its non-public constructor and uses reflection to
 * replace its private roots field with one temporary directory holding a.ttf, while a file named
 * secret sits beside that directory, outside the root. open writes the interface token, the path
 * as UTF-8 bytes and the flags, sends transaction 1 and rewinds the reply. Both tests then read
 * only the reply's leading int.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;
import android.system.OsConstants;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetFileGateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WidgetFileGate gate;
    private File fonts;

    @Before
    public void setUp() throws Exception {
        // The no-argument constructor is not public, so it is reached by reflection and made
        // accessible before newInstance.
        Constructor<WidgetFileGate> constructor = WidgetFileGate.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        gate = constructor.newInstance();
        // The host has no system font directories; a temporary one stands in as the only root.
        fonts = folder.newFolder("fonts");
        Field roots = WidgetFileGate.class.getDeclaredField("roots");
        roots.setAccessible(true);
        // The single root is given in canonical form, so a request counts as inside only if it
        // resolves under this directory.
        roots.set(gate, new String[]{fonts.getCanonicalPath()});
        Files.write(new File(fonts, "a.ttf").toPath(), "font".getBytes(StandardCharsets.UTF_8));
        // secret is created at the temporary folder's top level, next to fonts rather than inside
        // it, so both ../secret and the symlink below point outside the root.
        Files.write(folder.newFile("secret").toPath(), "no".getBytes(StandardCharsets.UTF_8));
    }

    private Parcel open(String path, int flags) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(WidgetFileGate.DESCRIPTOR);
        // A null path goes over as a null byte array, which the test expects to be refused with
        // EACCES rather than to throw.
        data.writeByteArray(path == null ? null : path.getBytes(StandardCharsets.UTF_8));
        data.writeInt(flags);
        // Flag 0 makes the call synchronous, so the reply is filled when transact returns.
        gate.transact(1, data, reply, 0);
        // Writing left the reply's position at its end; without the rewind readInt would not see
        // the result code.
        reply.setDataPosition(0);
        return reply;
    }

    @Test
    public void servesOnlyPlainReadsOfFilesUnderTheRoots() throws Exception {
        String font = fonts.getPath() + "/a.ttf";
        assertEquals(OsConstants.EACCES, open(font, OsConstants.O_RDWR).readInt());
        // Truncation is refused even with a read-only access mode, so any flag that could change
        // the file fails, not only a write mode.
        assertEquals(OsConstants.EACCES, open(font, OsConstants.O_RDONLY | OsConstants.O_TRUNC).readInt());
        // ENOTDIR is only reached once the path itself was accepted.
        assertEquals(OsConstants.ENOTDIR, open(font, OsConstants.O_RDONLY | 0x4000).readInt());
        // A missing file inside the root gets ENOENT, not EACCES: the path check passes and the
        // failure comes from the file not existing.
        assertEquals(OsConstants.ENOENT, open(fonts.getPath() + "/missing.ttf", OsConstants.O_RDONLY).readInt());
        assertEquals(OsConstants.EACCES, open(fonts.getPath() + "/../secret", OsConstants.O_RDONLY).readInt());
        // A relative path is refused outright rather than resolved against some working directory.
        assertEquals(OsConstants.EACCES, open("a.ttf", OsConstants.O_RDONLY).readInt());
        assertEquals(OsConstants.EACCES, open(null, OsConstants.O_RDONLY).readInt());
        // A link inside a root is judged by where it points.
        Files.createSymbolicLink(new File(fonts, "link.ttf").toPath(), new File(folder.getRoot(), "secret").toPath());
        assertEquals(OsConstants.EACCES, open(fonts.getPath() + "/link.ttf", OsConstants.O_RDONLY).readInt());
    }

    @Test
    public void statOfARefusedPathAnswersWithoutNativeCode() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(WidgetFileGate.DESCRIPTOR);
        data.writeByteArray("/etc/hostname".getBytes(StandardCharsets.UTF_8));
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(0);
        gate.transact(2, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(OsConstants.EACCES, reply.readInt());
        assertEquals(0, reply.dataAvail());
    }
}
