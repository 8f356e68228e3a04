/*
 * Checks that RoundVideoRemuxer.erase on a 4096-byte file leaves it deleted or empty; either
 * outcome passes, so the test does not tie erase to one of them.
 */
package org.telegram.utils.recorder.round;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class RoundVideoRemuxerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void anErasedRecordingLeavesNoContentBehind() throws Exception {
        File file = dir.newFile("round.mp4");
        Files.write(file.toPath(), new byte[4096]);

        RoundVideoRemuxer.erase(file);

        assertTrue(!file.exists() || file.length() == 0);
    }
}
