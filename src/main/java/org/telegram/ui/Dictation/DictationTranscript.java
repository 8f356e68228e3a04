package org.telegram.ui.Dictation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Multi-phrase transcript assembly for dictation. Engine callbacks arrive per sub-session:
 * every {@code onPartial} hypothesis replaces the previous working phrase, {@code onSegment}
 * confirms the working phrase within the session, and {@code onFinal} ends the session.
 *
 * This class owns the state: committed text (accumulated across finished sessions), the
 * current session's confirmed text, the current working phrase, and the rules that merge
 * raw engine callbacks into transcript text without repeating words already shown.
 * There is no internal synchronization.
 */
public class DictationTranscript {

    /** Optional trace callback. No-op when null. */
    public interface Log {
        void d(String line);
    }

    /** Words whose leading capital is lowered when they continue an unfinished sentence. */
    private static final HashSet<String> FUNCTION_WORDS = new HashSet<>(Arrays.asList(
            "a", "an", "and", "the", "but", "so", "or", "to", "of", "in", "on", "at", "for",
            "with", "it", "it's", "that", "this", "these", "those", "then", "than", "also",
            "because", "which", "who", "if", "when", "while", "just", "like", "is", "are",
            "was", "were", "be", "been", "we", "you", "they", "he", "she", "my", "our", "your",
            "their", "his", "her", "not", "as", "what", "how", "why", "where", "there", "here",
            "now", "do", "does", "did", "have", "has", "had", "will", "would", "can", "could",
            "should", "maybe", "really", "very", "too",
            "и", "а", "но", "что", "как", "это", "в", "во", "на", "с", "со", "к", "по", "за",
            "из", "у", "о", "об", "от", "до", "для", "что-то", "где", "почему", "зачем",
            "сейчас", "не", "ни", "же", "ли", "бы", "то", "так", "там", "тут", "вот", "ну",
            "или", "если", "когда", "потому", "чтобы", "мы", "вы", "он", "она", "они", "оно",
            "ты", "я", "мой", "моя", "мне", "меня", "его", "её", "их", "был", "была",
            "было", "были", "будет", "уже", "ещё", "еще", "тоже", "очень", "просто", "наверное",
            "может"));

    /**
     * Text of finished sessions, already deduplicated against itself. It only grows, and only
     * through closeSession.
     */
    private final StringBuilder committed = new StringBuilder();
    private String sessionDone = "";
    private String partial = "";
    private boolean partialLead;
    /**
     * -1 with sessionOpen false means no session has begun, so isOpen rejects every id until
     * beginSession.
     */
    private int session = -1;
    private boolean sessionOpen;
    private Log log;

    public void setLog(Log log) {
        this.log = log;
    }

    private void log(String line) {
        if (log != null) {
            log.d(line);
        }
    }

    // --- Session lifecycle -------------------------------------------------------

    /** Starts a new sub-session, closing any session that is still open. */
    public void beginSession(int newSession) {
        if (sessionOpen) {
            // The open session is committed before its fields are reset, so starting a new session
            // never loses its text.
            closeSession("superseded");
        }
        session = newSession;
        sessionOpen = true;
        sessionDone = "";
        partial = "";
        partialLead = false;
        log("session " + newSession + " begin");
    }

    public int currentSession() {
        return session;
    }

    /** Whether callbacks carrying {@code sessionId} should be processed at all: only the
     * current session, and only while it is open, so late callbacks of a closed session
     * are ignored. */
    public boolean isOpen(int sessionId) {
        return sessionOpen && sessionId == session;
    }

    // --- Callback handling -------------------------------------------------------

    /** Returns true when {@link #text()} changed. */
    public boolean onPartial(int sessionId, String hypothesis) {
        if (!isOpen(sessionId)) {
            log("session " + sessionId + " STALE partial ignored (current " + session + ", open " + sessionOpen + "): " + clip(hypothesis));
            return false;
        }
        if (hypothesis == null) {
            return false;
        }
        String before = text();
        // The leading-whitespace flag must be read from the raw hypothesis because the trim
        // removes it. The isEmpty check guards charAt(0). A blank hypothesis trims to "" and
        // leaves the working phrase unchanged.
        applyPartial(hypothesis.trim(), !hypothesis.isEmpty() && Character.isWhitespace(hypothesis.charAt(0)));
        // Compares the rendered text, so a new hypothesis that renders the same reports no change.
        return !before.equals(text());
    }

    /** Returns true when {@link #text()} changed. */
    public boolean onFinal(int sessionId, String hypothesis) {
        if (!isOpen(sessionId)) {
            log("session " + sessionId + " STALE final ignored (current " + session + ", open " + sessionOpen + "): " + clip(hypothesis));
            return false;
        }
        String before = text();
        String clean = hypothesis == null ? "" : hypothesis.trim();
        if (!clean.isEmpty()) {
            // When the final opens with the words already confirmed this session, it
            // replaces the session's text from its own start.
            List<String> fw = words(clean);
            List<String> dw = words(sessionDone);
            // Only the first min(3, n) confirmed words need to match. For example, confirmed "we
            // went home" and final "We went home today" replace the session text with the final.
            // Committed-text dedup still happens in closeSession.
            if (!dw.isEmpty() && startsWithWords(fw, dw, Math.min(3, dw.size()))) {
                sessionDone = "";
                partial = clean;
            } else {
                // Otherwise the final is merged like a partial, keeping the current lead flag.
                applyPartial(clean);
            }
        }
        // Runs even for a null or blank final, so the confirmed text and working phrase are
        // committed.
        closeSession("final");
        return !before.equals(text());
    }

    /** A segment finished while the session stays open: the working phrase becomes
     * confirmed session text. Returns true when {@link #text()} changed. */
    public boolean onSegment(int sessionId, String segment) {
        if (!isOpen(sessionId)) {
            log("session " + sessionId + " STALE segment ignored: " + clip(segment));
            return false;
        }
        String before = text();
        if (segment != null && !segment.trim().isEmpty()) {
            // Applied first so a segment that starts a new phrase splits before the working phrase
            // is confirmed.
            applyPartial(segment.trim());
        }
        // A null or blank segment still confirms whatever working phrase exists.
        sessionDone = join(sessionDone, partial);
        partial = "";
        partialLead = false;
        return !before.equals(text());
    }

    /** Closes the sub-session, committing its text. */
    public void endSession(int sessionId, String reason) {
        if (!isOpen(sessionId)) {
            log("session " + sessionId + " end(" + reason + ") for a closed session ignored");
            return;
        }
        closeSession(reason);
    }

    /** Drops the current session's text while keeping the session open. */
    public void restartSession(int sessionId) {
        if (!isOpen(sessionId)) {
            return;
        }
        log("session " + sessionId + " restarted (language switch): dropped " + clip(join(sessionDone, partial)));
        sessionDone = "";
        partial = "";
        partialLead = false;
    }

    /** Drops the current session's text and closes the session; committed text stays. */
    public void discardSession(int sessionId) {
        if (!isOpen(sessionId)) {
            return;
        }
        log("session " + sessionId + " discarded: " + clip(join(sessionDone, partial)));
        sessionDone = "";
        partial = "";
        partialLead = false;
        // Nothing is committed, and later callbacks with this id fail isOpen.
        sessionOpen = false;
    }

    private void closeSession(String why) {
        // Fields are cleared before committing. The session number is kept, so late callbacks of
        // this id stay stale and the log names the closed session.
        String text = join(sessionDone, partial);
        sessionDone = "";
        partial = "";
        partialLead = false;
        sessionOpen = false;
        if (!text.isEmpty()) {
            // Drop words that repeat the committed text before they become permanent.
            String add = dedupAgainst(committed.toString(), text);
            if (!add.isEmpty()) {
                // join trims the committed text and may recapitalize the addition. That is why the
                // builder is replaced as a whole rather than appended to.
                String joined = join(committed.toString(), add);
                committed.setLength(0);
                committed.append(joined);
            }
            log("session " + session + " close(" + why + ") +\"" + clip(add) + "\" → " + committed.length() + " chars");
        } else {
            log("session " + session + " close(" + why + ") empty");
        }
    }

    private void applyPartial(String hypothesis) {
        // Internal merges reuse the stored lead flag, so they never count as a new whitespace-led
        // phrase.
        applyPartial(hypothesis, partialLead);
    }

    private void applyPartial(String hypothesis, boolean lead) {
        // Strip whatever the hypothesis repeats of the committed text.
        String fresh = dedupAgainst(committed.toString(), hypothesis);
        if (fresh.isEmpty()) {
            return;
        }
        // Strip words already confirmed this session: either the whole confirmed text as
        // the hypothesis' head, or an overlap with its tail.
        if (!sessionDone.isEmpty()) {
            List<String> hyp = words(fresh);
            List<String> head = words(sessionDone);
            // The whole confirmed text heads the hypothesis. For example, confirmed "turn left
            // here" and hypothesis "turn left here now" leave "now".
            if (startsWithWords(hyp, head, head.size())) {
                fresh = dropWords(fresh, head.size());
                if (fresh.isEmpty()) {
                    // The hypothesis only repeated confirmed words, so the stale working phrase is
                    // cleared.
                    partial = "";
                    return;
                }
            } else {
                fresh = dedupAgainst(sessionDone, fresh);
                if (fresh.isEmpty()) {
                    // Unlike the head case above, the working phrase is kept when a tail overlap
                    // leaves nothing.
                    return;
                }
            }
        }
        // Phrase split: a leading-whitespace hypothesis after a non-leading one, or one
        // that is not a regrowth of the working phrase, keeps the old phrase as confirmed.
        if (!partial.isEmpty() && (lead && !partialLead || isNewPhrase(partial, fresh))) {
            log("session " + session + " phrase reset: kept \"" + clip(partial) + "\", new \"" + clip(fresh) + "\"");
            sessionDone = join(sessionDone, partial);
            // The moved phrase is now confirmed, so the new text is deduplicated against it too.
            fresh = dedupAgainst(sessionDone, fresh);
        }
        partial = fresh;
        partialLead = lead;
    }

    /**
     * Does {@code next} start something other than an in-place regrowth of {@code prev}?
     * A single-word {@code prev} counts as replaced only by a phrase of at least three words
     * that neither contains it nor opens with a similar word or the same first letter.
     * Otherwise the first words are compared, each against its neighbourhood in
     * {@code next}; if at least half of them match (equal or similar), it is a regrowth.
     * If not, {@code next} is new unless it is a shorter prefix of {@code prev}.
     */
    static boolean isNewPhrase(String prev, String next) {
        List<String> p = words(prev);
        List<String> n = words(next);
        if (p.isEmpty() || n.isEmpty()) {
            // An empty side is never a new phrase, so no split happens.
            return false;
        }
        if (p.size() == 1) {
            String w = p.get(0);
            // For example, "hello" followed by "how are you" shares the first letter, so it is
            // regrowth.
            return n.size() >= 3
                    && !n.contains(w)
                    && !similar(w, n.get(0))
                    && w.charAt(0) != n.get(0).charAt(0);
        }
        int k = Math.min(4, Math.min(p.size(), n.size()));
        int same = 0;
        for (int i = 0; i < k; i++) {
            String w = p.get(i);
            // Position i is checked against i-1..i+1, which tolerates one word inserted or dropped
            // near the start.
            for (int j = Math.max(0, i - 1); j <= Math.min(n.size() - 1, i + 1); j++) {
                if (w.equals(n.get(j)) || similar(w, n.get(j))) {
                    same++;
                    break;
                }
            }
        }
        // Thresholds are k=2 → 1 match, k=3 → 2 matches, k=4 → 2 matches.
        if (same >= Math.max(1, (k + 1) / 2)) {
            return false;
        }
        // A shorter next that is a prefix of prev is a regrowth, not a new phrase.
        return n.size() >= p.size() || !startsWithWords(p, n, n.size());
    }

    /** Words of at least three letters that share their first three letters and differ in
     * length by at most four are taken as the same heard word. */
    private static boolean similar(String a, String b) {
        // Words are already normalized to lowercase, so this comparison is case-insensitive in
        // effect. For example, "walk" and "walking" share "wal" and differ in length by 3, so they
        // count as similar.
        return a.length() >= 3 && b.length() >= 3 && a.regionMatches(0, b, 0, Math.min(3, Math.min(a.length(), b.length())))
                && Math.abs(a.length() - b.length()) <= 4;
    }

    /**
     * Returns {@code addition} with its redundant head stripped against {@code base}:
     *  - the addition begins with all of base (at least two words) → the rest;
     *  - the addition (at least three words) is entirely a suffix of base → empty;
     *  - the addition's head repeats base's tail (at least three words) → the matched
     *    words are dropped.
     * Word-level comparison on normalized words.
     */
    static String dedupAgainst(String base, String addition) {
        if (base.isEmpty() || addition.isEmpty()) {
            return addition;
        }
        List<String> b = words(base);
        List<String> a = words(addition);
        // An addition of only punctuation has no words and is returned raw.
        if (a.isEmpty()) {
            return addition;
        }
        // A one-word base is never stripped by this rule.
        if (b.size() >= 2 && startsWithWords(a, b, b.size())) {
            return dropWords(addition, b.size());
        }
        if (a.size() >= 3 && a.size() <= b.size() && endsWithWords(b, a)) {
            return "";
        }
        int max = Math.min(16, Math.min(a.size(), b.size()));
        for (int k = max; k >= 3; k--) {
            boolean ok = true;
            for (int i = 0; i < k; i++) {
                if (!b.get(b.size() - k + i).equals(a.get(i))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                // Words are dropped from the raw addition, so the remainder keeps its punctuation
                // and case.
                return dropWords(addition, k);
            }
        }
        return addition;
    }

    // --- Rendering ----------------------------------------------------------------

    /** Committed text and the current session, joined with the sentence-awareness rule. */
    public String text() {
        return join(join(committed.toString(), sessionDone), partial);
    }

    /** Character length of the stable part of {@link #text()}: committed text and the
     * session's confirmed text. The +1 covers the separator space before a live phrase. */
    public int stableLength() {
        String stable = join(committed.toString(), sessionDone);
        // A separator space exists only when both parts are non-empty. The min keeps the result
        // within text().
        return partial.isEmpty() || stable.isEmpty() ? stable.length() : Math.min(stable.length() + 1, text().length());
    }

    /** True when the current session holds no text yet. */
    public boolean sessionEmpty() {
        return sessionDone.isEmpty() && partial.isEmpty();
    }

    public String committedText() {
        return committed.toString();
    }

    /**
     * Concatenates two trimmed text segments with a single space. After .?!… the
     * continuation's first letter is capitalized; otherwise a leading capital is lowered
     * when the first word is a function word with no other capitals. Code-point safe for
     * the first character.
     */
    static String join(String left, String right) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        // Both sides are trimmed, so this is the last non-space character.
        char last = a.charAt(a.length() - 1);
        boolean sentenceEnd = last == '.' || last == '?' || last == '!' || last == '…';
        // Read as a code point so a surrogate pair is recased as one character.
        int cp = b.codePointAt(0);
        if (sentenceEnd) {
            if (Character.isLowerCase(cp)) {
                b = new String(Character.toChars(Character.toUpperCase(cp)))
                        + b.substring(Character.charCount(cp));
            }
        } else if (Character.isUpperCase(cp)) {
            int end = 0;
            // The first word runs over letters and apostrophes, so "it's" is looked up whole.
            while (end < b.length() && Character.isLetter(b.charAt(end)) || end < b.length() && b.charAt(end) == '\'') {
                end++;
            }
            String w = b.substring(0, end).toLowerCase(Locale.ROOT);
            // A word with more capitals stays as is. For example, "IT" is kept, while "It" becomes
            // "it". "I" is not a function word, so it is never lowered.
            boolean restLower = b.substring(Character.charCount(cp), end)
                    .equals(b.substring(Character.charCount(cp), end).toLowerCase(Locale.ROOT));
            if (restLower && FUNCTION_WORDS.contains(w)) {
                b = new String(Character.toChars(Character.toLowerCase(cp))) + b.substring(Character.charCount(cp));
            }
        }
        return a + " " + b;
    }

    static List<String> words(String s) {
        ArrayList<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        // A blank string splits to [""], and that entry is filtered out below, giving an empty
        // list.
        for (String w : s.trim().split("\\s+")) {
            String n = norm(w);
            if (!n.isEmpty()) {
                out.add(n);
            }
        }
        return out;
    }

    /** Letters, digits and apostrophes only, lowercased, so punctuation changes between
     * hypotheses do not break word comparison. */
    private static String norm(String w) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            // For example, "Hello," and "hello" normalize to the same word.
            if (Character.isLetterOrDigit(c) || c == '\'') {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    private static boolean startsWithWords(List<String> s, List<String> prefix, int n) {
        // n of zero or less never matches, so an empty prefix is not treated as a match.
        if (n <= 0 || s.size() < n || prefix.size() < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (!s.get(i).equals(prefix.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean endsWithWords(List<String> s, List<String> suffix) {
        if (suffix.size() > s.size()) {
            return false;
        }
        int off = s.size() - suffix.size();
        for (int i = 0; i < suffix.size(); i++) {
            if (!s.get(off + i).equals(suffix.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Removes the first {@code n} words (counting only those with a normalized form) from
     * the raw string and rejoins the rest with single spaces. */
    private static String dropWords(String s, int n) {
        String[] parts = s.trim().split("\\s+");
        int seen = 0;
        int i = 0;
        // Punctuation-only tokens before the n-th counted word are dropped along with the counted
        // words.
        while (i < parts.length && seen < n) {
            if (!norm(parts[i]).isEmpty()) {
                seen++;
            }
            i++;
        }
        StringBuilder sb = new StringBuilder();
        for (; i < parts.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** Length summary for traces, so the dictated text itself is never logged. */
    static String clip(String s) {
        return s == null ? "null" : ("<" + s.length() + " chars>");
    }
}
