/*
 * Checks that WidgetSandboxResources.prepare copies the sandbox scripts out of the app's assets
 * into a directory, but only when each file's SHA-256 matches the manifest, and that it returns
 * the same directory on a later call. Each test zips a throwaway package whose assets hold a
 * manifest and scripts, then loads it through non-SDK AssetManager classes by reflection. The app
 * context is wrapped so that its assets and files directory point at that package and the
 * temporary folder.
 */
package org.telegram.utils.twidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetSandboxResourcesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // prepare keeps its result in this static field. Resetting it to null before each test
        // makes every test extract afresh instead of reusing an earlier test's directory.
        Field prepared = WidgetSandboxResources.class.getDeclaredField("prepared");
        prepared.setAccessible(true);
        prepared.set(null, null);
    }

    /**
     * Returns the SHA-256 of the UTF-8 text as 64 lower-case hex digits, the form the manifest
     * lines use.
     */
    private static String sha(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 255 turns the signed byte into 0..255, which formats as exactly two hex
            // digits.
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    /** A context whose assets come from a package holding the given files under assets/. */
    private Context withAssets(String... pathsAndContents) throws Exception {
        // Builds a zip with entries under assets/, which the framework loader reads as the
        // package's assets.
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments come in path and content pairs; an odd count would run past the end of the
            // array.
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + pathsAndContents[i]));
                zip.write(pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // ApkAssets and AssetManager.Builder are not in the public SDK, so they are reached by
        // reflection.
        Class<?> apkAssets = Class.forName("android.content.res.ApkAssets");
        Object loaded = apkAssets.getMethod("loadFromPath", String.class).invoke(null, apk.getPath());
        Class<?> builderClass = Class.forName("android.content.res.AssetManager$Builder");
        Object builder = builderClass.getDeclaredConstructor().newInstance();
        builderClass.getMethod("addApkAssets", apkAssets).invoke(builder, loaded);
        Method build = builderClass.getMethod("build");
        AssetManager assets = (AssetManager) build.invoke(builder);
        // The inner wrapper swaps in the built assets and a files directory inside the temporary
        // folder.
        Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
            @Override public File getFilesDir() { return new File(folder.getRoot(), "files"); }
        };
        // The outer wrapper returns the inner one from getApplicationContext, so code that
        // switches to the application context still sees the swapped assets and files directory.
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return app; }
        };
    }

    @Test
    public void extractsCheckedBundlesOnce() throws Exception {
        String bundle = "console.log(1)";
        // Each manifest line is a hash, a space, and a path relative to WidgetSandbox/WidgetJS.
        String manifest = sha(bundle) + " js/sandbox-bundle.js\n";
        Context context = withAssets("WidgetSandbox/manifest.txt", manifest, "WidgetSandbox/WidgetJS/js/sandbox-bundle.js", bundle);
        File root = WidgetSandboxResources.prepare(context);
        assertEquals(bundle, new String(Files.readAllBytes(new File(root, "js/sandbox-bundle.js").toPath()), StandardCharsets.UTF_8));
        // A ready marker is written next to the extracted scripts.
        assertTrue(new File(root, "ready").isFile());
        // The test fixes the name of the extraction directory at 24 characters.
        assertEquals(24, root.getName().length());
        // A second call returns the same File object, so nothing is extracted again.
        assertSame(root, WidgetSandboxResources.prepare(context));
    }

    @Test
    public void refusesTamperedOrEscapingBundles() throws Exception {
        // The manifest hashes "a" but the file holds "b", and the mismatch raises
        // IllegalStateException.
        Context tampered = withAssets("WidgetSandbox/manifest.txt", sha("a") + " x.js\n", "WidgetSandbox/WidgetJS/x.js", "b");
        assertThrows(IllegalStateException.class, () -> WidgetSandboxResources.prepare(tampered));
        // Here the hash does match, but a path with .. would leave the root, so
        // IllegalArgumentException is raised first.
        Context escaping = withAssets("WidgetSandbox/manifest.txt", sha("a") + " ../x.js\n", "WidgetSandbox/WidgetJS/x.js", "a");
        assertThrows(IllegalArgumentException.class, () -> WidgetSandboxResources.prepare(escaping));
    }
}
