package org.telegram.ui.Dictation;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the microphone: Robolectric's AudioRecord reads stubs/voice.wav (16 kHz mono
 * PCM16, spoken by espeak-ng), resampled to the rate each AudioRecord asks for, then silence;
 * reads block as a real microphone does.
 */
public class WavMic {

    /** The clip's PCM16 samples after the 44-byte WAV header. */
    public static byte[] pcm16k() {
        File f = new File("stubs/voice.wav");
        if (!f.exists()) f = new File("../stubs/voice.wav");
        try {
            byte[] b = Files.readAllBytes(f.toPath());
            return Arrays.copyOfRange(b, 44, b.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Feeds every AudioRecord from the clip. */
    public static void install() {
        final byte[] clip = pcm16k();
        final java.util.Map<Object, ShadowAudioRecord.AudioRecordSource> sources = new java.util.WeakHashMap<>();
        // Robolectric asks for the source on each read: each AudioRecord keeps its own position.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            final int factor = Math.max(1, ((android.media.AudioRecord) r).getSampleRate() / 16000);
            final int rate = ((android.media.AudioRecord) r).getSampleRate();
            long pos;
            long startedAt;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                fill(ByteBuffer.wrap(data, offset, size), size);
                return size;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                fill(buffer.duplicate(), size);
                return size;
            }

            private void fill(ByteBuffer out, int size) {
                // A blocking read returns when the samples have been "spoken": real time.
                if (startedAt == 0) startedAt = System.nanoTime();
                long due = startedAt + (pos + size / 2) * 1_000_000_000L / rate;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException ignore) {
                    }
                }
                for (int i = 0; i + 1 < size; i += 2, pos++) {
                    int s = (int) (pos / factor) * 2;
                    out.put(s + 1 < clip.length ? clip[s] : 0);
                    out.put(s + 1 < clip.length ? clip[s + 1] : 0);
                }
            }
        }));
    }
}
