package org.telegram.utils.recorder.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.junit.Test;

/** The release-once rules of the owners of the native Opus writer and noise suppressor. */
public class AudioNativeOwnersTest {

    /** An owner whose native handle is already gone, so no native code is reached. */
    private static <T> T detached(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(0L);
    }

    @Test
    public void recorderRefusesWorkAfterRelease() throws Exception {
        AudioRecorderNative recorder = detached(AudioRecorderNative.class);
        recorder.recycle();
        recorder.recycle();
        assertFalse(recorder.finish());
        assertThrows(IllegalStateException.class, () -> recorder.writeFrame(ByteBuffer.allocateDirect(1920), 1920));
        assertThrows(IllegalStateException.class, recorder::flush);

        AudioRecorderNative finished = detached(AudioRecorderNative.class);
        // A zero handle cannot be finished, and a second finish is refused too.
        assertFalse(finished.finish());
        assertFalse(finished.finish());
        assertThrows(IllegalStateException.class, finished::flush);
    }

    @Test
    public void suppressorRefusesWorkAfterRelease() throws Exception {
        AudioNoiseSuppressor suppressor = detached(AudioNoiseSuppressor.class);
        suppressor.recycle();
        suppressor.recycle();
        assertThrows(IllegalStateException.class, () -> suppressor.process(ByteBuffer.allocateDirect(960), 480));
    }
}
