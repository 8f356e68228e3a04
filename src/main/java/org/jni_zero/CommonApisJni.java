/*
 * Routes CommonApis native calls to GEN_JNI static entry points, or to a test substitute installed
 * through setInstanceForTesting. get returns that substitute while one is set, and otherwise a new
 * forwarding instance.
 */
package org.jni_zero;

class CommonApisJni implements CommonApis.Natives {
    private static JniTestInstanceHolder sOverride;

    public static CommonApis.Natives get() {
        // A holder whose value is null falls back to the forwarding instance.
        if (sOverride != null && sOverride.value != null) {
            return (CommonApis.Natives) sOverride.value;
        }
        return new CommonApisJni();
    }

    public static void setInstanceForTesting(CommonApis.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public void deleteDeleterBasePtr(long valueDeletionContextPtr, long value) {
        GEN_JNI.org_jni_1zero_CommonApis_deleteDeleterBasePtr(valueDeletionContextPtr, value);
    }
    @Override
    public void releaseRawPtr(long destructCallbackPtr) {
        GEN_JNI.org_jni_1zero_CommonApis_releaseRawPtr(destructCallbackPtr);
    }
}
