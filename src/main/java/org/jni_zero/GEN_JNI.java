/*
 * Declares only static native methods with no Java bodies, so calling one before the native
 * library is loaded throws UnsatisfiedLinkError. Each name joins the Java package, class and
 * method with underscores and writes an underscore inside a name as "_1". So
 * org_jni_1zero_CommonApis_releaseRawPtr stands for CommonApis.releaseRawPtr in package
 * org.jni_zero.
 */
package org.jni_zero;

/**
 * The Java side of every native entry point of the glue, bound by the native library (by exported
 * names for org/jni_zero/GEN_JNI or RegisterNatives). Object parameters and results are passed as
 * Object; the *Jni classes cast them.
 */
public final class GEN_JNI {
    /**
     * Matches CommonApis.Natives.deleteDeleterBasePtr parameter for parameter.
     */
    public static native void org_jni_1zero_CommonApis_deleteDeleterBasePtr(long valueDeletionContextPtr, long value);
    /**
     * Matches CommonApis.Natives.releaseRawPtr, which JniZero.init installs as the releaser of raw
     * pointers.
     */
    public static native void org_jni_1zero_CommonApis_releaseRawPtr(long destructCallbackPtr);
    /**
     * Backs the setJniClassLoader that JniZero.init calls only on its first run; its ClassLoader
     * parameter is widened to Object here.
     */
    public static native void org_jni_1zero_JniZero_setJniClassLoader(Object classLoader);
    /**
     * The webrtc entries come in two forms: a long callerAddress, as in AudioTrack and DtmfSender,
     * or an Object caller, as in DataChannel, where the native side receives the Java object
     * itself.
     */
    public static native void org_webrtc_AudioTrack_setVolume(long callerAddress, double volume);
    public static native long org_webrtc_BuiltinAudioDecoderFactoryFactory_createBuiltinAudioDecoderFactory();
    public static native long org_webrtc_BuiltinAudioEncoderFactoryFactory_createBuiltinAudioEncoderFactory();
    public static native long org_webrtc_CallSessionFileRotatingLogSink_addSink(Object dirPath, int maxFileSize, int severity);
    public static native void org_webrtc_CallSessionFileRotatingLogSink_deleteSink(long nativeSink);
    public static native Object org_webrtc_CallSessionFileRotatingLogSink_getLogData(Object dirPath);
    public static native long org_webrtc_DataChannel_bufferedAmount(Object caller);
    public static native void org_webrtc_DataChannel_close(Object caller);
    public static native int org_webrtc_DataChannel_id(Object caller);
    public static native Object org_webrtc_DataChannel_label(Object caller);
    public static native long org_webrtc_DataChannel_registerObserver(Object caller, Object observer);
    public static native boolean org_webrtc_DataChannel_send(Object caller, Object data, boolean binary);
    public static native Object org_webrtc_DataChannel_state(Object caller);
    public static native void org_webrtc_DataChannel_unregisterObserver(Object caller, long observer);
    public static native long org_webrtc_Dav1dDecoder_createDecoder();
    public static native boolean org_webrtc_DtmfSender_canInsertDtmf(long callerAddress);
    public static native int org_webrtc_DtmfSender_duration(long callerAddress);
    public static native boolean org_webrtc_DtmfSender_insertDtmf(long callerAddress, Object tones, int duration, int interToneGap);
    public static native int org_webrtc_DtmfSender_interToneGap(long callerAddress);
    public static native Object org_webrtc_DtmfSender_tones(long callerAddress);
    public static native long org_webrtc_EglBase10Impl_getCurrentNativeEGLContext();
    /**
     * create returns a long, and currentTimeNanos and free each take a long named
     * environmentPointer.
     */
    public static native long org_webrtc_Environment_create(Object fieldTrials);
    public static native long org_webrtc_Environment_currentTimeNanos(long environmentPointer);
    public static native void org_webrtc_Environment_free(long environmentPointer);
    public static native boolean org_webrtc_H264Utils_isSameH264Profile(Object params1, Object params2);
    public static native void org_webrtc_Histogram_addSample(long nativeHistogramPointer, int sample);
    public static native long org_webrtc_Histogram_createCounts(Object name, int min, int max, int bucketCount);
    public static native long org_webrtc_Histogram_createEnumeration(Object name, int maxValue);
    public static native void org_webrtc_JniCommon_addRef(long refCountedPointer);
    /**
     * allocateByteBuffer returns an Object and freeByteBuffer takes one back; both are untyped
     * here.
     */
    public static native Object org_webrtc_JniCommon_allocateByteBuffer(int size);
    public static native void org_webrtc_JniCommon_freeByteBuffer(Object buffer);
    public static native void org_webrtc_JniCommon_releaseRef(long refCountedPointer);
    /**
     * These codec creators take a long webrtcEnvRef, the same type that Environment_create
     * returns.
     */
    public static native long org_webrtc_LibaomAv1Encoder_create(long webrtcEnvRef);
    public static native long org_webrtc_LibvpxVp8Decoder_createDecoder(long webrtcEnvRef);
    public static native long org_webrtc_LibvpxVp8Encoder_create(long webrtcEnvRef);
}
