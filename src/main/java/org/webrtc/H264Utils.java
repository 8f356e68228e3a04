package org.webrtc;

import java.util.Map;

/** Compares H.264 format parameters in the native codec code. */
public class H264Utils {
    interface Natives {
        boolean isSameH264Profile(Map params1, Map params2);
    }
}
