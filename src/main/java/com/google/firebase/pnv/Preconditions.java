/*
 * Throws IllegalArgumentException with a formatted message when a condition is false, and does
 * nothing when it is true.
 */
package com.google.firebase.pnv;

public abstract class Preconditions {
    public static void checkArgument(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        if (!expression) {
            // Formatting runs only on failure, so a passing check costs nothing beyond evaluating
            // the arguments.
            int length = errorMessageTemplate.length();
            // Sizes the buffer at the template length plus 16 characters per argument, as an
            // estimate; StringBuilder still grows if that is not enough.
            int capacity = errorMessageArgs.length * 16 + length;
            StringBuilder builder = new StringBuilder(capacity);
            int argIndex = 0;
            int templateStart = 0;
            // Fills each "%s" in order with the next argument. For the template "a %s b" with
            // arguments 1 and 2, the first placeholder gives "a 1", no second placeholder is
            // found, and the loop stops with argIndex at 1.
            for (; argIndex < errorMessageArgs.length; argIndex++) {
                int placeholderStart = errorMessageTemplate.indexOf("%s", templateStart);
                if (placeholderStart == -1) {
                    break;
                }
                builder.append(errorMessageTemplate, templateStart, placeholderStart);
                builder.append(ArgumentFormatter.toDisplayString(errorMessageArgs[argIndex]));
                templateStart = placeholderStart + 2;
            }
            // Copies the template's remaining text. Any placeholders beyond the argument count
            // stay in the message as literal "%s".
            builder.append(errorMessageTemplate, templateStart, errorMessageTemplate.length());
            // Arguments without a placeholder are appended in brackets.
            if (argIndex < errorMessageArgs.length) {
                String separator = " [";
                while (argIndex < errorMessageArgs.length) {
                    builder.append(separator);
                    builder.append(ArgumentFormatter.toDisplayString(errorMessageArgs[argIndex]));
                    argIndex++;
                    separator = ", ";
                }
                // Completes the worked example as "a 1 b [2]".
                builder.append(']');
            }
            throw new IllegalArgumentException(builder.toString());
        }
    }
}
