/*
 * Code blocks ride in text as Span objects, which hold the language and source but leave drawing
 * unchanged. highlight scans a range with one regular expression and marks each comment, string,
 * number or keyword with a ColorSpan that sets the paint colour. Whether '#' or '//' opens a line
 * comment depends on the language name passed in.
 */
package org.telegram.utils.code.highlight;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks code blocks in text and colours their tokens: comments, strings, numbers and the
 * keywords common to C-like languages, Python and shell.
 */
public class CodeHighlighting {

    /** A code block: its language (may be empty) and its source text. */
    public static class Span extends CharacterStyle {
        public final String lng;
        public final String code;
        /** How many points smaller than the message text the code is set. */
        public final float decrementSize;

        public Span(String lng, String code, float decrementSize) {
            this.lng = lng;
            this.code = code;
            this.decrementSize = decrementSize;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
        }
    }

    /** The colour of one highlighted token. */
    public static class ColorSpan extends CharacterStyle {
        public final int color;

        public ColorSpan(int color) {
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(color);
        }
    }

    private static final int COLOR_COMMENT = 0xff808080;
    private static final int COLOR_STRING = 0xff4c9a2a;
    private static final int COLOR_NUMBER = 0xff1c7ed6;
    private static final int COLOR_KEYWORD = 0xffc2185b;

    /**
     * Matched case-sensitively against whole identifiers, so 'None' is a keyword but 'none' is
     * not.
     */
    private static final HashSet<String> KEYWORDS = new HashSet<>(Arrays.asList(
        "if", "else", "for", "while", "do", "return", "break", "continue", "switch", "case", "default",
        "class", "interface", "enum", "struct", "public", "private", "protected", "static", "final",
        "void", "int", "long", "float", "double", "boolean", "char", "byte", "short", "new", "this",
        "null", "true", "false", "try", "catch", "finally", "throw", "throws", "import", "package",
        "const", "let", "var", "function", "def", "lambda", "from", "as", "in", "is", "not", "and",
        "or", "None", "True", "False", "fun", "val", "fn", "func", "go", "select", "where", "then",
        "fi", "done", "echo", "elif", "with", "yield", "async", "await"
    ));

    /**
     * Groups are tried in order at each position: 1 comments (line comments after '//' or '#', or
     * block comments across lines), 2 quoted strings with backslash escapes that stop at a line
     * break, 3 integers or decimals, 4 identifiers. A comment matches first, so quotes inside it
     * are not coloured separately.
     */
    private static final Pattern TOKEN = Pattern.compile(
        "(//[^\\n]*|#[^\\n]*|/\\*[\\s\\S]*?\\*/)|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*')|(\\b\\d+(?:\\.\\d+)?\\b)|([A-Za-z_][A-Za-z0-9_]*)"
    );

    /**
     * Colours the tokens of text[start, end) written in language lng. '#' starts a comment only in
     * languages that use it (python, shell, ruby, ...).
     */
    public static void highlight(Spannable text, int start, int end, String lng, int theme, Object resourcesProvider, boolean replace) {
        // An empty, reversed or out-of-range span is ignored rather than throwing.
        if (text == null || start < 0 || end > text.length() || start >= end) return;
        if (replace) {
            // Only earlier token colours are removed; Span objects in the range stay.
            for (ColorSpan span : text.getSpans(start, end, ColorSpan.class)) {
                text.removeSpan(span);
            }
        }
        // The whole lowercased name must equal one in the list, so 'python3' does not turn on '#'
        // comments, and a null language keeps '//' ones.
        boolean hashComments = lng != null && lng.toLowerCase().matches("python|py|sh|bash|shell|ruby|rb|perl|r|yaml|yml|toml|make|makefile|dockerfile");
        Matcher m = TOKEN.matcher(text.subSequence(start, end));
        while (m.find()) {
            int color;
            if (m.group(1) != null) {
                if (m.group(1).startsWith("#") && !hashComments || m.group(1).startsWith("//") && hashComments) {
                    // A line comment of the wrong style is skipped by restarting one character
                    // after its start, so its contents are tokenized as code: in Java, '# if x'
                    // colours 'if'.
                    m.region(m.start() + 1, m.regionEnd());
                    continue;
                }
                color = COLOR_COMMENT;
            } else if (m.group(2) != null) {
                color = COLOR_STRING;
            } else if (m.group(3) != null) {
                color = COLOR_NUMBER;
            } else if (KEYWORDS.contains(m.group(4))) {
                color = COLOR_KEYWORD;
            } else {
                continue;
            }
            // Match offsets are relative to the subsequence, hence the shift by start.
            text.setSpan(new ColorSpan(color), start + m.start(), start + m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
