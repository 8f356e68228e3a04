// Stands in for me.vkryl.core.BitwiseUtils (the messenger X utility library, served by no package
// registry); written from the callers in this project.
package me.vkryl.core;

public final class BitwiseUtils {
    private BitwiseUtils() {}

    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
