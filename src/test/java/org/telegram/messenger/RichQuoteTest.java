/*
 * Checks how a text selection in a rich message becomes a reply quote and how that quote is found
 * again. Each test builds a message from TL_iv page blocks and lays it out with RichMessageLayout.
 * RichQuote.fromSelection then cuts fragments from layout char offsets, and fillFlat and flatText
 * turn fragments into plain text plus entities. findQuote and findCollapsedDetails map quote text
 * back to layout offsets. Paragraphs sit back to back in layout text but are joined by a newline
 * in the flat quote.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RichQuoteTest {

    /**
     * Leaf rich text with no formatting.
     */
    private static TL_iv.textPlain plain(String text) {
        TL_iv.textPlain plain = new TL_iv.textPlain();
        plain.text = text;
        return plain;
    }

    /**
     * Sets the inner text of a formatting wrapper and returns it with its own type, so wrappers
     * can nest inline.
     */
    private static <T extends TL_iv.RichText> T wrap(T wrapper, TL_iv.RichText text) {
        wrapper.text = text;
        return wrapper;
    }

    /**
     * Same for a page block's text.
     */
    private static TL_iv.PageBlock block(TL_iv.PageBlock block, TL_iv.RichText text) {
        block.text = text;
        return block;
    }

    /** A chat message carrying the given rich blocks, laid out the way its cell shows it. */
    private static MessageObject message(TL_iv.PageBlock... blocks) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.rich_message = new TL_iv.RichMessage();
        for (TL_iv.PageBlock b : blocks) message.rich_message.blocks.add(b);
        MessageObject messageObject = new MessageObject(0, message);
        messageObject.richLayout = new RichMessageLayout(messageObject);
        messageObject.richLayout.build(message.rich_message, 2000);
        return messageObject;
    }

    /**
     * Applies a server-style app config holding only quote_length_max, which is where
     * fromSelection gets its limit; the config is shared per account, so callers must put the old
     * value back.
     */
    private static void setQuoteLengthMax(int max) {
        TLRPC.TL_jsonNumber number = new TLRPC.TL_jsonNumber();
        number.value = max;
        TLRPC.TL_jsonObjectValue value = new TLRPC.TL_jsonObjectValue();
        value.key = "quote_length_max";
        value.value = number;
        TLRPC.TL_jsonObject object = new TLRPC.TL_jsonObject();
        object.value.add(value);
        TLRPC.TL_help_appConfig config = new TLRPC.TL_help_appConfig();
        config.config = object;
        MessagesController.getInstance(0).config.apply(config);
    }

    // "Hello world" (world in italics, all bold) then "Second line": one layout text "Hello worldSecond line".
    private static MessageObject twoParagraphs() {
        TL_iv.textConcat hello = new TL_iv.textConcat();
        hello.texts.add(plain("Hello "));
        hello.texts.add(wrap(new TL_iv.textItalic(), plain("world")));
        return message(block(new TL_iv.pageBlockParagraph(), wrap(new TL_iv.textBold(), hello)),
            block(new TL_iv.pageBlockParagraph(), plain("Second line")));
    }

    @Test
    public void selectionBecomesReplyQuoteAndIsFoundAgain() {
        MessageObject messageObject = twoParagraphs();
        // Layout offsets 6 to 17 span "world" (6 to 11) and "Second" (11 to 17); quote.offset is
        // the start of that span.
        RichQuote quote = RichQuote.fromSelection(messageObject, 17, 6);
        assertEquals(6, quote.offset);

        TLRPC.TL_messageReplyHeader header = new TLRPC.TL_messageReplyHeader();
        header.quote_rich = quote.fragments;
        // Build.FINGERPRINT is swapped to "device" only around fillFlat and put back in finally,
        // so no other test sees the changed static field.
        String fingerprint = Build.FINGERPRINT;
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "device");
        try {
            RichQuote.fillFlat(header);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        }
        // The paragraph break becomes "\n"; the italic entity covers "world", and the bold one,
        // cut to the quoted part of the first paragraph, also has length 5.
        assertEquals("world\nSecond", header.quote_text);
        assertEquals(0xC0, header.flags);
        assertEquals(2, header.quote_entities.size());
        assertTrue(header.quote_entities.get(0) instanceof TLRPC.TL_messageEntityItalic);
        assertTrue(header.quote_entities.get(1) instanceof TLRPC.TL_messageEntityBold);
        assertEquals(5, header.quote_entities.get(1).length);

        // Given the flat text and the offset hint, findQuote returns the same layout range the
        // selection started from.
        assertArrayEquals(new int[] {6, 17}, RichQuote.findQuote(messageObject, header.quote_text, quote.offset));
    }

    @Test
    public void quoteIsCutToConfiguredLengthInCodePoints() {
        // "ab😀cd": 5 code points in 6 chars; the limit of 3 keeps the emoji whole.
        MessageObject messageObject = message(block(new TL_iv.pageBlockParagraph(), plain("ab\uD83D\uDE00cd")), block(new TL_iv.pageBlockParagraph(), plain("next")));
        setQuoteLengthMax(3);
        try {
            // Offsets 0 to 10 cover the six chars of the first paragraph and the four of "next";
            // the limit keeps the first 3 code points, which are 4 chars.
            RichQuote quote = RichQuote.fromSelection(messageObject, 0, 10);
            assertEquals("ab\uD83D\uDE00", RichQuote.flatText(quote.fragments, null));
        } finally {
            // Puts the limit back to 1024 whether or not the assert passed.
            setQuoteLengthMax(1024);
        }
    }

    @Test
    public void buttonIsQuotedAsItsPlainWords() {
        TL_iv.textConcat text = new TL_iv.textConcat();
        text.texts.add(plain("Tap "));
        text.texts.add(wrap(new TL_iv.textButton(), wrap(new TL_iv.textBold(), plain("here"))));
        MessageObject messageObject = message(block(new TL_iv.pageBlockParagraph(), text));
        // Offsets 0 to 8 cover "Tap " and "here".
        RichQuote quote = RichQuote.fromSelection(messageObject, 0, 8);
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        assertEquals("Tap here", RichQuote.flatText(quote.fragments, entities));
        // The button wrapper, and the bold inside it, are replaced by a bare textPlain, so no
        // entities come out.
        assertTrue(((TL_iv.textConcat) quote.fragments.get(0)).texts.get(1) instanceof TL_iv.textPlain);
        assertTrue(entities.isEmpty());
    }

    @Test
    public void quoteInClosedDetailsNamesTheDetailsToOpen() {
        TL_iv.pageBlockDetails details = new TL_iv.pageBlockDetails();
        details.title = plain("More");
        details.blocks.add(block(new TL_iv.pageBlockParagraph(), plain("hidden words")));
        MessageObject messageObject = message(block(new TL_iv.pageBlockParagraph(), plain("Intro")), details);
        // The text lies only inside a closed details block, so it is reported as a block to open,
        // while findQuote returns null.
        ArrayList<RichMessageLayout.RichDetailsBlock> closed = RichQuote.findCollapsedDetails(messageObject, "hidden", 11);
        assertEquals(1, closed.size());
        assertEquals(null, RichQuote.findQuote(messageObject, "hidden", 11));

        // Once the block is open, the same search finds "hidden" at layout offsets 9 to 15, its
        // six chars.
        closed.get(0).setOpen(true);
        assertTrue(RichQuote.findCollapsedDetails(messageObject, "hidden", 11).isEmpty());
        assertArrayEquals(new int[] {9, 15}, RichQuote.findQuote(messageObject, "hidden", 11));
    }
}
