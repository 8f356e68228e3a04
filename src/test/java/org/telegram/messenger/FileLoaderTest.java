/*
 * Robolectric tests for FileLoader against files served from a temporary folder whose path goes in
 * the standin.files system property. setUp copies the files from stubs/files into that folder, and
 * a test may add its own. waitFor polls a condition while idling the main looper, so callbacks
 * posted to it run. The tests cover a paced download in parts with its speed estimate, a missing
 * file's failure, a web file fetched by URL, and the choice of the closest photo size.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The stand-in's files plus the test's own, in a folder of the test's. */
    @Before
    public void setUp() throws Exception {
        // The relative path depends on the working directory, so both the module folder and its
        // parent are tried.
        File stubs = new File("stubs/files").isDirectory() ? new File("stubs/files") : new File("../stubs/files");
        for (File file : stubs.listFiles()) {
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        }
        // The property is set before any load and cleared in tearDown, so it never outlives one
        // test.
        System.setProperty("standin.files", folder.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.files");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep, about 5 s of real time. Each round idles the main
        // looper so callbacks posted to it run. The assertion fails if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static TLRPC.Document document(long id, long size) {
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.dc_id = 2;
        document.size = size;
        document.mime_type = "application/octet-stream";
        return document;
    }

    /**
     * Returns as soon as either fileLoaded or fileLoadFailed has fired once, with the event id and
     * arguments.
     */
    private ArrayList<Object[]> load(TLRPC.Document document) throws Exception {
        ArrayList<Object[]> events = new ArrayList<>();
        NotificationCenter center = NotificationCenter.getInstance(0);
        center.addObserver((id, account, args) -> events.add(new Object[]{id, args}), NotificationCenter.fileLoaded);
        center.addObserver((id, account, args) -> events.add(new Object[]{id, args}), NotificationCenter.fileLoadFailed);
        FileLoader.getInstance(0).loadFile(document, null, 3, 1);
        waitFor(() -> !events.isEmpty());
        return events;
    }

    /** The speed estimate is the process's: a test starts without samples. */
    static void forgetSpeedSamples() throws Exception {
        // Sets the estimator's private static updatedAt back to 0 by reflection, so this test's
        // samples don't mix with earlier ones. It is called again at the end.
        Field updatedAt = DownloadSpeedEstimator.class.getDeclaredField("updatedAt");
        updatedAt.setAccessible(true);
        updatedAt.setLong(null, 0);
    }

    @Test
    public void reassemblesAFileServedInPacedPartsAndEstimatesTheSpeed() throws Exception {
        forgetSpeedSamples();
        // Three full parts plus 1000 bytes make four parts, the four progress events awaited
        // below. The file is written under the document's id, 9001.bin.
        byte[] bytes = new byte[FileLoader.PART_SIZE * 3 + 1000];
        new Random(7).nextBytes(bytes);
        Files.write(new File(folder.getRoot(), "9001.bin").toPath(), bytes);
        TLRPC.Document document = document(9001, bytes.length);
        String name = FileLoader.getAttachFileName(document);
        ArrayList<Object> parts = new ArrayList<>();
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> {
            if (name.equals(args[0])) parts.add(args[1]);
        }, NotificationCenter.fileLoadProgressChanged);
        // the server's thread is held by an earlier answer while 20 ms pass: the first part takes 20 ms
        CountDownLatch held = new CountDownLatch(1);
        // This request's callback blocks on the latch and holds the server's thread. The first
        // part can only be answered after the looper has moved 20 ms and the latch is released.
        ConnectionsManager.getInstance(0).sendRequest(new TLRPC.TL_help_getAppConfig(), (response, error) -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        long start = SystemClock.elapsedRealtime();

        ArrayList<File> loaded = new ArrayList<>();
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> {
            if (name.equals(args[0])) loaded.add((File) args[1]);
        }, NotificationCenter.fileLoaded);
        FileLoader.getInstance(0).loadFile(document, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        held.countDown();
        waitFor(() -> parts.size() == 1);
        // the next parts are asked for 50, 40 and 32 ms after the one before
        for (long at : new long[]{50, 90, 122}) {
            int count = parts.size();
            shadowOf(Looper.getMainLooper()).idleFor(start + at - 1 - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(count, parts.size());
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
            waitFor(() -> parts.size() == count + 1);
        }
        waitFor(() -> !loaded.isEmpty());

        File file = FileLoader.getInstance(0).getPathToAttach(document, true);
        assertEquals(file, loaded.get(0));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // 32768 bytes in 20 ms, in bits per second; the later parts came in no time and count for nothing
        assertEquals(FileLoader.PART_SIZE * 8L * 1000 / 20, DownloadSpeedEstimator.getBitrate());
        assertTrue(DownloadSpeedEstimator.isFast());
        forgetSpeedSamples();
    }

    @Test
    public void aFileTheServerLacksFailsAndLeavesNothing() throws Exception {
        TLRPC.Document document = document(9002, 10);

        ArrayList<Object[]> events = load(document);

        assertEquals(NotificationCenter.fileLoadFailed, events.get(0)[0]);
        // The failure's second argument carries the server's error text, and no file is left at
        // the attach path.
        assertEquals("FILE_ID_INVALID", ((Object[]) events.get(0)[1])[1]);
        assertFalse(FileLoader.getInstance(0).getPathToAttach(document, true).exists());
    }

    @Test
    public void webFileIsFetchedByUrl() throws Exception {
        TLRPC.TL_webDocument document = new TLRPC.TL_webDocument();
        // The URL ends in 5001.png, the name of a copied file whose bytes the test compares with
        // the loaded file.
        document.url = "https://nft.example/items/5001.png";
        document.mime_type = "image/png";
        ImageLocation location = ImageLocation.getForWebFile(WebFile.createWithWebDocument(document));
        ArrayList<Object[]> events = new ArrayList<>();
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> events.add(args), NotificationCenter.fileLoaded);

        FileLoader.getInstance(0).loadFile(location, null, null, 1, 0);
        waitFor(() -> !events.isEmpty());

        assertEquals(location.getAttachFileName(), events.get(0)[0]);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "5001.png").toPath()), Files.readAllBytes(((File) events.get(0)[1]).toPath()));
    }

    @Test
    public void closestSizeIsTheSmallestCoveringTheSide() {
        ArrayList<TLRPC.PhotoSize> sizes = new ArrayList<>();
        TLRPC.TL_photoStrippedSize stripped = new TLRPC.TL_photoStrippedSize();
        sizes.add(stripped);
        // The list holds stripped, 800x600, 90x67 and 320x240.
        for (int side : new int[]{800, 90, 320}) {
            TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
            size.w = side;
            size.h = side * 3 / 4;
            sizes.add(size);
        }
        // For 300 the smallest covering size is 320x240. With the extra arguments, 800x600 is
        // chosen, which fits measuring the shorter side: 240 falls short of 300. For 5000 nothing
        // covers it, and the largest, 800x600, is returned.
        assertSame(sizes.get(3), FileLoader.getClosestPhotoSizeWithSize(sizes, 300));
        assertSame(sizes.get(1), FileLoader.getClosestPhotoSizeWithSize(sizes, 300, true, null, true));
        assertSame(sizes.get(1), FileLoader.getClosestPhotoSizeWithSize(sizes, 5000));
        ArrayList<TLRPC.PhotoSize> onlyStripped = new ArrayList<>();
        onlyStripped.add(stripped);
        // The stripped size is returned when it is the only one, unless the last argument is true,
        // which gives null.
        assertSame(stripped, FileLoader.getClosestPhotoSizeWithSize(onlyStripped, 40));
        assertEquals(null, FileLoader.getClosestPhotoSizeWithSize(onlyStripped, 40, false, null, true));
    }
}
