/*
 * Unit tests of DictationTranscript, which merges partial and final recognition results into one
 * text per numbered session. The tests cover how finals replace partials, how committed words are
 * kept out of the next session, and how callbacks for closed or discarded sessions are rejected.
 * They also cover the static join, dedupAgainst and isNewPhrase helpers on plain strings.
 */
package org.telegram.ui.Dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DictationTranscriptTest {

    @Test
    public void finalReplacesTheWorkingPhrase() {
        DictationTranscript t = new DictationTranscript();
        t.beginSession(1);
        assertTrue(t.onPartial(1, "we went"));
        assertEquals("we went", t.text());
        // nothing is settled yet
        assertEquals(0, t.stableLength());
        // The final text replaces the partial and becomes committed, so text() and committedText()
        // agree.
        assertTrue(t.onFinal(1, "We went home today"));
        assertEquals("We went home today", t.text());
        assertEquals("We went home today", t.committedText());
    }

    @Test
    public void nextSessionDoesNotRepeatCommittedWords() {
        DictationTranscript t = new DictationTranscript();
        t.beginSession(1);
        t.onFinal(1, "Turn left here.");
        t.beginSession(2);
        // Session 2 repeats the three committed words, and only the part after them is appended.
        t.onPartial(2, "turn left here and then right");
        // The repeated head is dropped and the new sentence is capitalised after the full stop.
        assertEquals("Turn left here. And then right", t.text());
        // The stable prefix is the committed "Turn left here." plus the one joining space, 15 + 1
        // = 16 characters.
        assertEquals("Turn left here.".length() + 1, t.stableLength());
    }

    @Test
    public void lateCallbacksOfAClosedSessionAreIgnored() {
        DictationTranscript t = new DictationTranscript();
        t.beginSession(1);
        t.onFinal(1, "hello");
        // Once session 1 has its final, a late partial for it returns false and changes nothing.
        assertFalse(t.onPartial(1, "hello again"));
        t.beginSession(2);
        t.onPartial(2, "world");
        t.discardSession(2);
        // A final for a discarded session is also refused, so only session 1's "hello" remains.
        assertFalse(t.onFinal(2, "world"));
        assertEquals("hello", t.text());
    }

    @Test
    public void newPhraseKeepsTheOldOneConfirmed() {
        DictationTranscript t = new DictationTranscript();
        t.beginSession(1);
        t.onPartial(1, "the weather is nice");
        t.onPartial(1, "Can you book a table");
        // A hypothesis that is not a regrowth moves the old phrase into the session text.
        assertEquals("the weather is nice can you book a table", t.text());
        // The confirmed part is the old phrase plus the joining space, 19 + 1 = 20.
        assertEquals("the weather is nice".length() + 1, t.stableLength());
        t.onSegment(1, null);
        assertFalse(t.sessionEmpty());
        // restartSession drops the session's text even though a segment boundary already confirmed
        // it.
        t.restartSession(1);
        assertTrue(t.sessionEmpty());
        assertEquals("", t.text());
    }

    @Test
    public void joinRecasesOnlyWhereTheSentenceSays() {
        assertEquals("Done. Next step", DictationTranscript.join("Done.", "next step"));
        assertEquals("we went the end", DictationTranscript.join("we went", "The end"));
        // Names, acronyms and "I" keep their capitals.
        assertEquals("we met Anna", DictationTranscript.join("we met", "Anna"));
        assertEquals("we saw IT staff", DictationTranscript.join("we saw", "IT staff"));
        assertEquals("and I said", DictationTranscript.join("and", "I said"));
    }

    @Test
    public void dedupDropsOnlyRealOverlap() {
        assertEquals("now", DictationTranscript.dedupAgainst("go to the shop", "to the shop now"));
        // When the whole new text is covered by the tail of the old one, nothing is left.
        assertEquals("", DictationTranscript.dedupAgainst("we go to the shop", "to the shop"));
        // Two overlapping words are not enough to count as a repeat.
        assertEquals("the shop now", DictationTranscript.dedupAgainst("at the shop", "the shop now"));
        assertFalse(DictationTranscript.isNewPhrase("hello", "how are you"));
        assertTrue(DictationTranscript.isNewPhrase("hello", "can we go"));
        // A hypothesis that is a prefix of the current one is a shrink, not a new phrase.
        assertFalse(DictationTranscript.isNewPhrase("we went home", "we went"));
    }
}
