package com.google.firebase.pnv;

/**
 * Formats one argument of a Preconditions message. A null argument prints as "null".
 */
public abstract class ArgumentFormatter {
    public static String toDisplayString(Object arg) {
        return String.valueOf(arg);
    }
}
