/*
 * Each native call here only updates the static tables of this class. Nothing is encoded, decoded,
 * sent or written to a log, and no observer is ever called back, unlike the WebRTC library, whose
 * natives do that work.
 */
package org.jni_zero;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.DataChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the WebRTC and jni_zero native library behind org.jni_zero.GEN_JNI (a Robolectric
 * shadow). Every native object is a handle in one table, freed by its release call: a track keeps
 * the volume it is set to, an environment its field trials and a clock (this machine's, from its
 * creation), a codec is made only in a live environment, a histogram counts its samples, a
 * reference count goes up and down, byte buffers are direct buffers of the asked size, a log sink
 * writes the files of its directory, a DTMF sender queues its tones and a data channel is open
 * until closed.
 */
@Implements(className = "org.jni_zero.GEN_JNI", isInAndroidSdk = false)
public class ShadowGEN_JNI {

    private static final AtomicLong nextHandle = new AtomicLong(0x7e000);
    /** The live native objects by handle. */
    public static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    /** The volume each audio track was last set to, by track address. */
    public static final Map<Long, Double> volumes = new ConcurrentHashMap<>();
    /** The direct buffers native code allocated and not yet freed. */
    public static final Map<ByteBuffer, Boolean> buffers = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<DataChannel, Object[]> channels = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Long, Integer> refs = new ConcurrentHashMap<>();
    static volatile ClassLoader classLoader;

    private static long put(Object object) {
        long handle = nextHandle.addAndGet(16);
        objects.put(handle, object);
        return handle;
    }

    private static class Env {
        final String fieldTrials;
        final long startNanos = System.nanoTime();

        Env(String fieldTrials) {
            this.fieldTrials = fieldTrials;
        }
    }

    private static long inEnvironment(long env, String kind) {
        return objects.get(env) instanceof Env ? put(kind) : 0;
    }

    @Implementation
    protected static void org_jni_1zero_CommonApis_deleteDeleterBasePtr(long valueDeletionContextPtr, long value) {
        objects.remove(value);
    }

    @Implementation
    protected static void org_jni_1zero_CommonApis_releaseRawPtr(long destructCallbackPtr) {
        objects.remove(destructCallbackPtr);
    }

    @Implementation
    protected static void org_jni_1zero_JniZero_setJniClassLoader(Object loader) {
        classLoader = (ClassLoader) loader;
    }

    @Implementation
    protected static void org_webrtc_AudioTrack_setVolume(long callerAddress, double volume) {
        if (volume < 0 || volume > 10) {
            throw new IllegalArgumentException("volume " + volume);
        }
        volumes.put(callerAddress, volume);
    }

    @Implementation
    protected static long org_webrtc_BuiltinAudioDecoderFactoryFactory_createBuiltinAudioDecoderFactory() {
        return put("audio decoder factory");
    }

    @Implementation
    protected static long org_webrtc_BuiltinAudioEncoderFactoryFactory_createBuiltinAudioEncoderFactory() {
        return put("audio encoder factory");
    }

    /**
     * The maximum file size and severity are ignored, and only the directory is made. The
     * library's sink writes rotating log files there, capped at that size.
     */
    @Implementation
    protected static long org_webrtc_CallSessionFileRotatingLogSink_addSink(Object dirPath, int maxFileSize, int severity) {
        File dir = new File((String) dirPath);
        return dir.mkdirs() || dir.isDirectory() ? put(dir) : 0;
    }

    @Implementation
    protected static void org_webrtc_CallSessionFileRotatingLogSink_deleteSink(long nativeSink) {
        objects.remove(nativeSink);
    }

    @Implementation
    protected static Object org_webrtc_CallSessionFileRotatingLogSink_getLogData(Object dirPath) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        File[] files = new File((String) dirPath).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            out.write(Files.readAllBytes(files[i].toPath()));
        }
        return out.toByteArray();
    }

    private static Object[] channel(Object caller) {
        return channels.computeIfAbsent((DataChannel) caller, c -> new Object[]{channels.size(), DataChannel.State.OPEN, 0L});
    }

    /**
     * This is always 0, where the library reports the bytes queued but not yet sent.
     */
    @Implementation
    protected static long org_webrtc_DataChannel_bufferedAmount(Object caller) {
        return 0;
    }

    @Implementation
    protected static void org_webrtc_DataChannel_close(Object caller) {
        channel(caller)[1] = DataChannel.State.CLOSED;
    }

    /**
     * The id is the channel's index in order of first use, and the label below is built from it.
     * The library returns the stream id and the label the channel was created with.
     */
    @Implementation
    protected static int org_webrtc_DataChannel_id(Object caller) {
        return (Integer) channel(caller)[0];
    }

    @Implementation
    protected static Object org_webrtc_DataChannel_label(Object caller) {
        return "channel" + channel(caller)[0];
    }

    /**
     * The observer is only stored; closing the channel never calls it, unlike the library.
     */
    @Implementation
    protected static long org_webrtc_DataChannel_registerObserver(Object caller, Object observer) {
        return put(observer);
    }

    /**
     * The data is dropped; the result only tells whether the channel is open.
     */
    @Implementation
    protected static boolean org_webrtc_DataChannel_send(Object caller, Object data, boolean binary) {
        return channel(caller)[1] == DataChannel.State.OPEN;
    }

    @Implementation
    protected static Object org_webrtc_DataChannel_state(Object caller) {
        return channel(caller)[1];
    }

    @Implementation
    protected static void org_webrtc_DataChannel_unregisterObserver(Object caller, long observer) {
        objects.remove(observer);
    }

    @Implementation
    protected static long org_webrtc_Dav1dDecoder_createDecoder() {
        return put("dav1d decoder");
    }

    private static StringBuilder tones(long sender) {
        return (StringBuilder) objects.computeIfAbsent(sender, s -> new StringBuilder());
    }

    @Implementation
    protected static boolean org_webrtc_DtmfSender_canInsertDtmf(long callerAddress) {
        return callerAddress != 0;
    }

    @Implementation
    protected static int org_webrtc_DtmfSender_duration(long callerAddress) {
        // The duration and gap are fixed at 100 and 50 whenever tones are queued, not the values
        // given to insertDtmf. Queued tones are never used up as they would be played, unlike the
        // library.
        return tones(callerAddress).length() > 0 ? 100 : 0;
    }

    @Implementation
    protected static boolean org_webrtc_DtmfSender_insertDtmf(long callerAddress, Object tones, int duration, int interToneGap) {
        if (duration < 40 || duration > 6000 || interToneGap < 30 || !((String) tones).matches("[0-9A-Da-d*#,]*")) {
            return false;
        }
        tones(callerAddress).setLength(0);
        tones(callerAddress).append(tones);
        return true;
    }

    @Implementation
    protected static int org_webrtc_DtmfSender_interToneGap(long callerAddress) {
        return tones(callerAddress).length() > 0 ? 50 : 0;
    }

    @Implementation
    protected static Object org_webrtc_DtmfSender_tones(long callerAddress) {
        return tones(callerAddress).toString();
    }

    @Implementation
    protected static long org_webrtc_EglBase10Impl_getCurrentNativeEGLContext() {
        // no EGL context is ever current on this machine
        return 0;
    }

    @Implementation
    protected static long org_webrtc_Environment_create(Object fieldTrials) {
        return put(new Env((String) fieldTrials));
    }

    @Implementation
    protected static long org_webrtc_Environment_currentTimeNanos(long environmentPointer) {
        Env env = (Env) objects.get(environmentPointer);
        if (env == null) {
            throw new IllegalStateException("environment " + environmentPointer + " is freed");
        }
        return System.nanoTime() - env.startNanos;
    }

    @Implementation
    protected static void org_webrtc_Environment_free(long environmentPointer) {
        objects.remove(environmentPointer);
    }

    @Implementation
    protected static boolean org_webrtc_H264Utils_isSameH264Profile(Object params1, Object params2) {
        return profile(params1).equals(profile(params2));
    }

    private static String profile(Object params) {
        Object id = ((Map<?, ?>) params).get("profile-level-id");
        // the profile is the id's first two bytes; the level (last byte) may differ
        return (id != null ? id.toString() : "42e01f").substring(0, 4).toLowerCase();
    }

    /**
     * The sample value, name and bucket bounds are ignored; only the calls are counted, where the
     * library records each sample in a bucket.
     */
    @Implementation
    protected static void org_webrtc_Histogram_addSample(long nativeHistogramPointer, int sample) {
        ((AtomicLong) objects.get(nativeHistogramPointer)).incrementAndGet();
    }

    @Implementation
    protected static long org_webrtc_Histogram_createCounts(Object name, int min, int max, int bucketCount) {
        return put(new AtomicLong());
    }

    @Implementation
    protected static long org_webrtc_Histogram_createEnumeration(Object name, int maxValue) {
        return put(new AtomicLong());
    }

    @Implementation
    protected static void org_webrtc_JniCommon_addRef(long refCountedPointer) {
        // a native object starts with the one reference of its creator
        refs.merge(refCountedPointer, 2, (count, one) -> count + 1);
    }

    @Implementation
    protected static void org_webrtc_JniCommon_releaseRef(long refCountedPointer) {
        // the object is freed when its last reference goes
        if (refs.merge(refCountedPointer, 0, (count, zero) -> count > 1 ? count - 1 : null) == null || refs.get(refCountedPointer) == 0) {
            refs.remove(refCountedPointer);
            objects.remove(refCountedPointer);
        }
    }

    @Implementation
    protected static Object org_webrtc_JniCommon_allocateByteBuffer(int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffers.put(buffer, true);
        return buffer;
    }

    @Implementation
    protected static void org_webrtc_JniCommon_freeByteBuffer(Object buffer) {
        if (buffers.remove(buffer) == null) {
            throw new IllegalStateException("not a native buffer");
        }
    }

    @Implementation
    protected static long org_webrtc_LibaomAv1Encoder_create(long webrtcEnvRef) {
        return inEnvironment(webrtcEnvRef, "av1 encoder");
    }

    @Implementation
    protected static long org_webrtc_LibvpxVp8Decoder_createDecoder(long webrtcEnvRef) {
        return inEnvironment(webrtcEnvRef, "vp8 decoder");
    }

    @Implementation
    protected static long org_webrtc_LibvpxVp8Encoder_create(long webrtcEnvRef) {
        return inEnvironment(webrtcEnvRef, "vp8 encoder");
    }
}
