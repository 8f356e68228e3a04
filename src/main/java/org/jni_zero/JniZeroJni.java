/*
 * Routes the JniZero class-loader call to GEN_JNI, or to a test substitute that get returns while
 * its value is non-null.
 */
package org.jni_zero;

class JniZeroJni implements JniZero.Natives {
    private static JniTestInstanceHolder sOverride;

    public static JniZero.Natives get() {
        if (sOverride != null && sOverride.value != null) {
            return (JniZero.Natives) sOverride.value;
        }
        return new JniZeroJni();
    }

    /**
     * The holder is created on first use; passing null makes get fall back to a new forwarding
     * instance.
     */
    public static void setInstanceForTesting(JniZero.Natives instance) {
        if (sOverride == null) {
            sOverride = JniTestInstanceHolder.create();
        }
        sOverride.value = instance;
    }

    @Override
    public void setJniClassLoader(ClassLoader classLoader) {
        GEN_JNI.org_jni_1zero_JniZero_setJniClassLoader(classLoader);
    }
}
