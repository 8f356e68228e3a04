/*
 * Builds, locates and flattens structured quotes of rich messages. collectNodes walks the
 * message's page blocks in document order and gathers the inline text roots; their flat texts
 * joined by single newlines form the coordinate space for quote offsets. fromSelection maps layout
 * selection offsets to root spans through resolve, cuts the first and last roots with Sliced,
 * trims the node range in Range to MAX_FRAGMENTS and the configured length, and replaces buttons
 * with plain text. findQuote and findCollapsedDetails go the other way: they find a quote's text
 * in the joined flat text and map it to layout offsets or to the closed details blocks hiding it.
 * fillFlat and flatText turn fragments into plain text plus message entities.
 */
package org.telegram.messenger;

import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.ui.iv.RichTextStyle;

/**
 * Result of fromSelection: the quoted fragments in document order and the flat offset where the
 * quote starts.
 */
public class RichQuote {

    /**
     * Upper bound on fragments in one quote; fromSelection trims the node range to this many
     * before cutting for length, and rejects a result that still has more.
     */
    public final static int MAX_FRAGMENTS = 32;

    /**
     * Each entry is a whole root or a slice of one, with any textButton turned into textPlain.
     */
    public final ArrayList<TL_iv.RichText> fragments;
    /**
     * Flat offset of the quote start in the newline-joined flat texts of all roots, counted in
     * UTF-16 chars. For roots "ab" and "cde" with the selection starting at "d", this is 2 + 1 for
     * the first root and its newline, plus 1 for "c", giving 4.
     */
    public final int offset;

    private RichQuote(ArrayList<TL_iv.RichText> fragments, int offset) {
        this.fragments = fragments;
        this.offset = offset;
    }

    /**
     * All the inline text roots of the message, in document order. The order defines the quote
     * offset, as the roots' flat texts are joined with newlines.
     */
    public static ArrayList<TL_iv.RichText> collectNodes(TL_iv.RichMessage message) {
        ArrayList<TL_iv.RichText> nodes = new ArrayList<>();
        if (message != null) {
            collect(message.blocks, nodes);
        }
        return nodes;
    }

    /**
     * A null list contributes nothing, so blocks without children are skipped silently.
     */
    private static void collect(ArrayList<TL_iv.PageBlock> blocks, ArrayList<TL_iv.RichText> out) {
        if (blocks == null) return;
        for (TL_iv.PageBlock b : blocks) {
            collect(b, out);
        }
    }

    /**
     * Text-bearing blocks add their text; containers recurse into their children before adding
     * their caption; media add the caption text, then the credit. Block kinds not listed
     * contribute nothing. The visiting order fixes each node's index and therefore every quote
     * offset, so it must stay in step between producing and resolving quotes.
     */
    private static void collect(TL_iv.PageBlock b, ArrayList<TL_iv.RichText> out) {
        if (
            b instanceof TL_iv.pageBlockParagraph ||
            b instanceof TL_iv.pageBlockHeading1 ||
            b instanceof TL_iv.pageBlockHeading2 ||
            b instanceof TL_iv.pageBlockHeading3 ||
            b instanceof TL_iv.pageBlockHeading4 ||
            b instanceof TL_iv.pageBlockHeading5 ||
            b instanceof TL_iv.pageBlockHeading6 ||
            b instanceof TL_iv.pageBlockFooter ||
            b instanceof TL_iv.pageBlockThinking ||
            b instanceof TL_iv.pageBlockPreformatted
        ) {
            add(b.text, out);
        } else if (b instanceof TL_iv.pageBlockMath) {
            // The math source is wrapped in a new textMath so it counts as text, and an empty
            // source is skipped just as add skips empty texts.
            String source = ((TL_iv.pageBlockMath) b).source;
            if (!TextUtils.isEmpty(source)) {
                TL_iv.textMath math = new TL_iv.textMath();
                math.source = source;
                out.add(math);
            }
        } else if (b instanceof TL_iv.pageBlockBlockquote) {
            add(b.text, out);
            add(((TL_iv.pageBlockBlockquote) b).caption, out);
        } else if (b instanceof TL_iv.pageBlockBlockquoteBlocks) {
            collect(((TL_iv.pageBlockBlockquoteBlocks) b).blocks, out);
            add(((TL_iv.pageBlockBlockquoteBlocks) b).caption, out);
        } else if (b instanceof TL_iv.pageBlockPullquote) {
            add(b.text, out);
            add(((TL_iv.pageBlockPullquote) b).caption, out);
        } else if (b instanceof TL_iv.pageBlockList) {
            for (TL_iv.PageListItem item : ((TL_iv.pageBlockList) b).items) {
                if (item instanceof TL_iv.TL_pageListItemText) {
                    add(((TL_iv.TL_pageListItemText) item).text, out);
                } else if (item instanceof TL_iv.TL_pageListItemBlocks) {
                    collect(((TL_iv.TL_pageListItemBlocks) item).blocks, out);
                }
            }
        } else if (b instanceof TL_iv.pageBlockOrderedList) {
            for (TL_iv.PageListOrderedItem item : ((TL_iv.pageBlockOrderedList) b).items) {
                if (item instanceof TL_iv.TL_pageListOrderedItemText) {
                    add(((TL_iv.TL_pageListOrderedItemText) item).text, out);
                } else if (item instanceof TL_iv.TL_pageListOrderedItemBlocks) {
                    collect(((TL_iv.TL_pageListOrderedItemBlocks) item).blocks, out);
                }
            }
        } else if (b instanceof TL_iv.pageBlockTable) {
            // Title first, then every cell row by row, left to right.
            TL_iv.pageBlockTable table = (TL_iv.pageBlockTable) b;
            add(table.title, out);
            for (TL_iv.pageTableRow row : table.rows) {
                for (TL_iv.pageTableCell cell : row.cells) {
                    add(cell.text, out);
                }
            }
        } else if (b instanceof TL_iv.pageBlockDetails) {
            add(((TL_iv.pageBlockDetails) b).title, out);
            collect(((TL_iv.pageBlockDetails) b).blocks, out);
        } else if (
            b instanceof TL_iv.pageBlockPhoto ||
            b instanceof TL_iv.pageBlockVideo ||
            b instanceof TL_iv.pageBlockAudio ||
            b instanceof TL_iv.pageBlockMap
        ) {
            addCaption(b.caption, out);
        } else if (b instanceof TL_iv.pageBlockCollage) {
            collect(((TL_iv.pageBlockCollage) b).items, out);
            addCaption(b.caption, out);
        } else if (b instanceof TL_iv.pageBlockSlideshow) {
            collect(((TL_iv.pageBlockSlideshow) b).items, out);
            addCaption(b.caption, out);
        }
    }

    /**
     * A null caption contributes nothing; its text comes before its credit.
     */
    private static void addCaption(TL_iv.PageCaption caption, ArrayList<TL_iv.RichText> out) {
        if (caption == null) return;
        add(caption.text, out);
        add(caption.credit, out);
    }

    /**
     * Roots with empty flat text are dropped, so every collected node has a positive flat length
     * and the joined text has no empty segment between two newlines.
     */
    private static void add(TL_iv.RichText text, ArrayList<TL_iv.RichText> out) {
        if (text != null && flatLength(text) > 0) {
            out.add(text);
        }
    }

    /**
     * Plain text only, without entities; textEmpty and textImage contribute nothing.
     */
    public static String flatText(TL_iv.RichText text) {
        StringBuilder sb = new StringBuilder();
        appendFlat(text, sb, null);
        return sb.toString();
    }

    /**
     * Builds the whole flat string each time, so the cost is linear in the text size. The count is
     * in UTF-16 chars, not code points.
     */
    public static int flatLength(TL_iv.RichText text) {
        return flatText(text).length();
    }

    /**
     * Text of the given fragments separated by newlines, with the formatting entities at the
     * corresponding positions collected into the given list, if any.
     */
    public static String flatText(ArrayList<TL_iv.RichText> fragments, ArrayList<TLRPC.MessageEntity> entities) {
        StringBuilder sb = new StringBuilder();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); ++i) {
                if (i > 0) {
                    // The separator is exactly one char, which matches the "+ 1" per node in
                    // fromSelection's offset and the starts arrays in findQuote and
                    // findCollapsedDetails.
                    sb.append('\n');
                }
                appendFlat(fragments.get(i), sb, entities);
            }
        }
        return sb.toString();
    }

    /**
     * Recursive: plain, math and emoji are leaves; concat and diff descend; any other wrapper
     * appends its child first and then records an entity over what the child appended. Inner
     * entities are therefore added before outer ones: textBold(textItalic("hi")) at position 0
     * gives italic (0, 2) and then bold (0, 2).
     */
    private static void appendFlat(TL_iv.RichText text, StringBuilder sb, ArrayList<TLRPC.MessageEntity> entities) {
        // An image adds no chars, so it never shifts later offsets.
        if (text == null || text instanceof TL_iv.textEmpty || text instanceof TL_iv.textImage) {
            return;
        }
        if (text instanceof TL_iv.textPlain) {
            String str = ((TL_iv.textPlain) text).text;
            if (str != null) {
                sb.append(str);
            }
            return;
        }
        if (text instanceof TL_iv.textMath) {
            String source = ((TL_iv.textMath) text).source;
            if (source != null) {
                sb.append(source);
            }
            return;
        }
        // Captured before the wrapper's content is appended, so the entity covers exactly that
        // content.
        final int start = sb.length();
        if (text instanceof TL_iv.textCustomEmoji) {
            TL_iv.textCustomEmoji emoji = (TL_iv.textCustomEmoji) text;
            // A custom emoji with an empty alt gets a fixed surrogate-pair fallback, so its entity
            // still covers some text.
            sb.append(TextUtils.isEmpty(emoji.alt) ? "\uD83D\uDE00" : emoji.alt);
            if (entities != null) {
                TLRPC.TL_messageEntityCustomEmoji entity = new TLRPC.TL_messageEntityCustomEmoji();
                entity.document_id = emoji.document_id;
                addEntity(entities, entity, start, sb.length());
            }
            return;
        }
        if (text instanceof TL_iv.textConcat) {
            for (TL_iv.RichText t : text.texts) {
                appendFlat(t, sb, entities);
            }
            return;
        }
        if (text instanceof TL_iv.textDiff) {
            TL_iv.textDiff diff = (TL_iv.textDiff) text;
            // The new text is shown unless it is empty, in which case the old text is used;
            // flatToFormatted makes the same choice so both walks stay aligned.
            appendFlat(RichTextStyle.isEmpty(((TL_iv.textDiff) text).text) ? diff.old_text : diff.text, sb, entities);
            return;
        }
        // Wrapper types not listed below still contribute their child's text but add no entity.
        appendFlat(text.text, sb, entities);
        if (entities == null) return;
        TLRPC.MessageEntity entity = null;
        if (text instanceof TL_iv.textBold) {
            entity = new TLRPC.TL_messageEntityBold();
        } else if (text instanceof TL_iv.textItalic) {
            entity = new TLRPC.TL_messageEntityItalic();
        } else if (text instanceof TL_iv.textUnderline) {
            entity = new TLRPC.TL_messageEntityUnderline();
        } else if (text instanceof TL_iv.textStrike) {
            entity = new TLRPC.TL_messageEntityStrike();
        } else if (text instanceof TL_iv.textFixed) {
            entity = new TLRPC.TL_messageEntityCode();
        } else if (text instanceof TL_iv.textSpoiler) {
            entity = new TLRPC.TL_messageEntitySpoiler();
        } else if (text instanceof TL_iv.textUrl) {
            entity = new TLRPC.TL_messageEntityTextUrl();
            // Only textUrl carries extra data into its entity, the target url.
            entity.url = ((TL_iv.textUrl) text).url;
        }
        if (entity != null) {
            addEntity(entities, entity, start, sb.length());
        }
    }

    private static void addEntity(ArrayList<TLRPC.MessageEntity> entities, TLRPC.MessageEntity entity, int start, int end) {
        // Zero-length ranges are dropped, for instance a style wrapped around an image.
        if (end <= start) return;
        entity.offset = start;
        entity.length = end - start;
        entities.add(entity);
    }

    /**
     * Fills the flat quote_text and quote_entities of the reply header from the structured
     * quote_rich, if the flat text isn't set yet.
     */
    public static void fillFlat(TLRPC.MessageReplyHeader header) {
        // An already set quote_text is never overwritten; the conversion is also skipped in the
        // Android test environment.
        if (header == null || header.quote_rich == null || header.quote_text != null || ApplicationLoader.isAndroidTestEnvironment()) {
            return;
        }
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        header.quote_text = flatText(header.quote_rich, entities);
        // Bit 0x40 is set together with quote_text; 0x80 only when at least one entity was
        // produced, so an empty entity list leaves it unset.
        header.flags |= 0x40;
        header.quote_entities = entities;
        if (!entities.isEmpty()) {
            header.flags |= 0x80;
        }
    }

    public static boolean canQuote(MessageObject messageObject) {
        // The layout must have been built for this very rich_message instance (reference
        // equality), so offsets from a layout of another message object are never used.
        return messageObject != null && messageObject.messageOwner != null && messageObject.messageOwner.rich_message != null && messageObject.richLayout != null && messageObject.richLayout.richMessage == messageObject.messageOwner.rich_message;
    }

    /**
     * Builds the structured quote for a selection between the given layout offsets of the quoted
     * message, cut to the configured length limit and to at most MAX_FRAGMENTS fragments, with
     * buttons replaced by plain text. Null if nothing can be quoted.
     */
    public static RichQuote fromSelection(MessageObject messageObject, int start, int end) {
        if (!canQuote(messageObject)) {
            return null;
        }
        RichMessageLayout layout = messageObject.richLayout;
        // Compared below against code-point counts, not UTF-16 chars.
        int maxLength = MessagesController.getInstance(messageObject.currentAccount).config.quoteLengthMax.get();
        ArrayList<TL_iv.RichText> nodes = collectNodes(layout.richMessage);
        // Keyed by identity because layout spans are matched against these exact node objects;
        // equal-looking roots in different places stay distinct.
        IdentityHashMap<TL_iv.RichText, Integer> indexes = new IdentityHashMap<>();
        for (int i = 0; i < nodes.size(); ++i) {
            indexes.put(nodes.get(i), i);
        }
        // The smaller offset is resolved forward and the larger backward, so a selection made in
        // either direction gives the same range, and ends falling between roots snap inward to the
        // nearest span.
        Position from = resolve(layout, Math.min(start, end), true, indexes);
        Position to = resolve(layout, Math.max(start, end), false, indexes);
        if (from == null || to == null) {
            return null;
        }
        // These lookups cannot miss, because resolve only returns spans whose text is a key of
        // indexes.
        final int fromIndex = indexes.get(from.root.text);
        final int toIndex = indexes.get(to.root.text);
        // An empty or inverted range, such as a selection lying wholly between two roots whose
        // ends snapped past each other, gives no quote.
        if (fromIndex > toIndex || (fromIndex == toIndex && from.offset >= to.offset)) {
            return null;
        }
        Sliced fromSliced = Sliced.of(layout, from);
        // When both ends are in one root, the verified Sliced is shared.
        Sliced toSliced = fromIndex == toIndex ? fromSliced : Sliced.of(layout, to);
        if (fromSliced == null || toSliced == null) {
            return null;
        }
        Range range = new Range(layout, nodes, fromIndex, from.offset, fromSliced, toIndex, to.offset, toSliced);
        // For example, a selection from node 5 to node 50 becomes 5 through 36, ending at the end
        // of node 36.
        if (range.toIndex - range.fromIndex + 1 > MAX_FRAGMENTS) {
            // keep at most MAX_FRAGMENTS nodes
            range.setEnd(range.fromIndex + MAX_FRAGMENTS - 1, Integer.MAX_VALUE);
        }
        // cutting a fragment changes its text, so the length check is repeated a few times
        for (int iteration = 0; iteration < 8 && range.toIndex >= range.fromIndex; ++iteration) {
            // Each pass sums the code-point lengths of the current fragments from the first one;
            // the first fragment that overflows is cut or dropped and the pass restarts, for at
            // most 8 passes.
            int used = 0;
            boolean changed = false;
            for (int i = range.fromIndex; i <= range.toIndex; ++i) {
                String flat = flatText(range.fragment(i));
                int flatLength = flat.codePointCount(0, flat.length());
                if (used + flatLength <= maxLength) {
                    used += flatLength;
                    continue;
                }
                // part is the number of code points still allowed; offsetByCodePoints turns it
                // into a UTF-16 index in the fragment's flat text, and formattedOffset maps that
                // to the root's formatted offset. With maxLength 10, 7 already used and fragment
                // "hello world", part is 3 and the cut falls after "hel".
                int part = maxLength - used;
                int partOffset = part <= 0 ? -1 : range.formattedOffset(i, flat.offsetByCodePoints(0, part));
                // A cut is kept only if it leaves text after the fragment's start and, on the last
                // fragment, really shortens it; otherwise the end moves to the end of the previous
                // node, which may empty the range.
                if (part > 0 && partOffset > range.startOffset(i) && (i != range.toIndex || partOffset < range.toOffset)) {
                    range.setEnd(i, partOffset);
                } else {
                    // the fragment can't be cut there — exclude it
                    range.setEnd(i - 1, Integer.MAX_VALUE);
                }
                changed = true;
                break;
            }
            if (!changed) {
                break;
            }
        }
        // Every fragment was excluded by the length cut.
        if (range.toIndex < range.fromIndex) {
            return null;
        }
        ArrayList<TL_iv.RichText> fragments = new ArrayList<>();
        for (int i = range.fromIndex; i <= range.toIndex; ++i) {
            // Fragments left empty after button removal are skipped, so there can be fewer
            // fragments than nodes in the range.
            TL_iv.RichText fragment = withoutButtons(range.fragment(i));
            if (fragment != null && flatLength(fragment) > 0) {
                fragments.add(fragment);
            }
        }
        if (fragments.isEmpty() || fragments.size() > MAX_FRAGMENTS) {
            return null;
        }
        int offset = 0;
        // The offset is the flat lengths of all nodes before the first one, plus one newline each,
        // then the flat length of the first root's part before the selection.
        for (int i = 0; i < fromIndex; ++i) {
            offset += flatLength(nodes.get(i)) + 1;
        }
        // The prefix is cut in formatted offsets of the first root; its flat length can differ
        // from from.offset.
        TL_iv.RichText prefix = fromSliced.slice(0, from.offset);
        if (prefix != null) {
            offset += flatLength(prefix);
        }
        return new RichQuote(fragments, offset);
    }

    /**
     * Finds the quote (by text and offset) in the flat text of the message's nodes and returns
     * its [start, end) range in the layout text, or null if it isn't found or not displayed.
     */
    public static int[] findQuote(MessageObject messageObject, String quote, int quoteOffset) {
        // Unlike fromSelection, this does not require canQuote; it only needs some layout.
        if (messageObject == null || messageObject.richLayout == null || TextUtils.isEmpty(quote)) {
            return null;
        }
        RichMessageLayout layout = messageObject.richLayout;
        ArrayList<TL_iv.RichText> nodes = collectNodes(layout.richMessage);
        if (nodes.isEmpty()) {
            return null;
        }
        // starts[i] is node i's start in the joined flat text, built the same way as flatText of a
        // list.
        final int[] starts = new int[nodes.size()];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.size(); ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            starts[i] = sb.length();
            appendFlat(nodes.get(i), sb, null);
        }
        // A negative result is treated as not found.
        int flatStart = MessageObject.findQuoteStart(sb.toString(), quote, quoteOffset);
        if (flatStart < 0) {
            return null;
        }
        // The end is measured in UTF-16 chars of the quote, the same unit as starts.
        final int flatEnd = flatStart + quote.length();
        IdentityHashMap<TL_iv.RichText, int[]> displayed = findDisplayed(layout);
        int firstNode = -1;
        int lastNode = -1;
        // firstNode is the first displayed node whose flat range ends after the quote start;
        // lastNode is the last displayed node that starts before the quote end. Nodes that are not
        // laid out are skipped, so the result snaps to visible roots.
        for (int i = 0; i < nodes.size(); ++i) {
            final int nodeEnd = starts[i] + flatLength(nodes.get(i));
            if (firstNode < 0 && flatStart < nodeEnd && displayed.containsKey(nodes.get(i))) {
                firstNode = i;
            }
            if (starts[i] < flatEnd && displayed.containsKey(nodes.get(i))) {
                lastNode = i;
            }
        }
        if (firstNode < 0 || lastNode < 0 || firstNode > lastNode) {
            return null;
        }
        int[] firstBounds = displayed.get(nodes.get(firstNode));
        int[] lastBounds = displayed.get(nodes.get(lastNode));
        // Offsets inside each node are clamped to its flat bounds, then mapped to formatted
        // offsets; the end mapping rounds up to the end of a leaf that cannot be cut by char.
        int startOffset = flatToFormatted(layout, nodes.get(firstNode), firstBounds[2], Math.max(0, flatStart - starts[firstNode]), false);
        int endOffset = flatToFormatted(layout, nodes.get(lastNode), lastBounds[2], Math.min(flatLength(nodes.get(lastNode)), flatEnd - starts[lastNode]), true);
        // Shifted into layout-wide offsets and clamped to the span's length, so a mismatch between
        // the formatted and laid out text cannot reach past the span.
        startOffset = firstBounds[0] + Math.min(startOffset, firstBounds[1] - firstBounds[0]);
        endOffset = lastBounds[0] + Math.min(endOffset, lastBounds[1] - lastBounds[0]);
        if (endOffset <= startOffset) {
            return null;
        }
        return new int[] {startOffset, endOffset};
    }

    /**
     * A plain substring search over the joined flat text, ignoring any offset; a match may cross
     * node boundaries through the separating newline.
     */
    public static boolean containsQuote(TL_iv.RichMessage message, String quote) {
        if (message == null || TextUtils.isEmpty(quote)) {
            return false;
        }
        ArrayList<TL_iv.RichText> nodes = collectNodes(message);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.size(); ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            appendFlat(nodes.get(i), sb, null);
        }
        return sb.indexOf(quote) >= 0;
    }

    /**
     * The collapsed details blocks that hide any part of the given quote (found by text and
     * offset): the closed ancestors of the hidden blocks the quote overlaps.
     */
    public static ArrayList<RichMessageLayout.RichDetailsBlock> findCollapsedDetails(MessageObject messageObject, String quote, int quoteOffset) {
        ArrayList<RichMessageLayout.RichDetailsBlock> result = new ArrayList<>();
        if (messageObject == null || messageObject.richLayout == null || TextUtils.isEmpty(quote)) {
            return result;
        }
        RichMessageLayout layout = messageObject.richLayout;
        ArrayList<TL_iv.RichText> nodes = collectNodes(layout.richMessage);
        final int[] starts = new int[nodes.size()];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.size(); ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            starts[i] = sb.length();
            appendFlat(nodes.get(i), sb, null);
        }
        int flatStart = MessageObject.findQuoteStart(sb.toString(), quote, quoteOffset);
        if (flatStart < 0) {
            return result;
        }
        final int flatEnd = flatStart + quote.length();
        // Maps each root to the first block whose laid out text holds a span of it.
        IdentityHashMap<TL_iv.RichText, RichMessageLayout.RichBlock> owners = new IdentityHashMap<>();
        for (RichMessageLayout.RichBlock block : layout.blocks) {
            TextSelectionHelper.TextLayoutBlock[] textBlocks = block.getText();
            if (textBlocks == null) continue;
            for (TextSelectionHelper.TextLayoutBlock tb : textBlocks) {
                CharSequence text = getText(tb);
                if (text instanceof Spanned) {
                    for (RichMessageLayout.QuoteRootSpan span : ((Spanned) text).getSpans(0, text.length(), RichMessageLayout.QuoteRootSpan.class)) {
                        if (!owners.containsKey(span.text)) {
                            owners.put(span.text, block);
                        }
                    }
                }
            }
        }
        // For each node overlapping the quote whose owning block is hidden, walks up parentDetails
        // and gathers every closed ancestor once, nearest first.
        for (int i = 0; i < nodes.size(); ++i) {
            final int nodeEnd = starts[i] + flatLength(nodes.get(i));
            if (nodeEnd <= flatStart || starts[i] >= flatEnd) continue;
            RichMessageLayout.RichBlock block = owners.get(nodes.get(i));
            if (block == null || block.isVisible()) continue;
            RichMessageLayout.RichDetailsBlock details = block.parentDetails;
            while (details != null) {
                if (!details.isOpen() && !result.contains(details)) {
                    result.add(details);
                }
                details = details.parentDetails;
            }
        }
        return result;
    }

    /**
     * For every root laid out in the message: the [start, end] range of its span inside the
     * layout text, and its flags.
     */
    private static IdentityHashMap<TL_iv.RichText, int[]> findDisplayed(RichMessageLayout layout) {
        IdentityHashMap<TL_iv.RichText, int[]> result = new IdentityHashMap<>();
        for (int i = 0; i < layout.textBlocks.size(); ++i) {
            CharSequence text = getText(layout.textBlocks.get(i));
            if (!(text instanceof Spanned)) continue;
            Spanned spanned = (Spanned) text;
            // Span positions are local to the text block, so the block's char offset is added to
            // get layout-wide offsets.
            int blockOffset = layout.textBlockCharOffsets.get(i);
            int length = text.length();
            for (RichMessageLayout.QuoteRootSpan span : spanned.getSpans(0, length, RichMessageLayout.QuoteRootSpan.class)) {
                // If a root has spans in several blocks, only the first is kept, so both bounds
                // come from one block.
                if (!result.containsKey(span.text)) {
                    result.put(span.text, new int[] {spanned.getSpanStart(span) + blockOffset, spanned.getSpanEnd(span) + blockOffset, span.flags});
                }
            }
        }
        return result;
    }

    /**
     * The offset in the formatted (displayed) text corresponding to the given flat text offset
     * inside the given root. The formatted text length if the offset is unreachable.
     */
    private static int flatToFormatted(RichMessageLayout layout, TL_iv.RichText root, int flags, int flatOffset, boolean end) {
        IdentityHashMap<TL_iv.RichText, int[]> ranges = new IdentityHashMap<>();
        // ranges is filled with the formatted ranges of root's descendants, which the recursive
        // overload reads.
        CharSequence formatted = layout.formatTextRecording(root, flags, ranges);
        int[] flatPosition = new int[1];
        final int[] result = new int[1];
        result[0] = flatToFormatted(root, ranges, flatOffset, end, flatPosition);
        // A miss is reported as the formatted length, placing the offset at the end of the root.
        return result[0] < 0 ? formatted.length() : result[0];
    }

    /**
     * Walks leaves in the same order as appendFlat, with flatPosition[0] accumulating the flat
     * length of the leaves passed; the first leaf containing the target decides the result.
     * Returns -1 when no leaf contains it.
     */
    private static int flatToFormatted(TL_iv.RichText r, IdentityHashMap<TL_iv.RichText, int[]> ranges, int targetFlatOffset, boolean isEnd, int[] flatPosition) {
        if (r == null || r instanceof TL_iv.textEmpty || r instanceof TL_iv.textImage) {
            return -1;
        }
        int[] range = ranges.get(r);
        if (r instanceof TL_iv.textConcat) {
            for (TL_iv.RichText t : r.texts) {
                int result = flatToFormatted(t, ranges, targetFlatOffset, isEnd, flatPosition);
                if (result >= 0) {
                    return result;
                }
            }
            return -1;
        }
        if (r instanceof TL_iv.textDiff) {
            TL_iv.textDiff diff = (TL_iv.textDiff) r;
            return flatToFormatted(RichTextStyle.isEmpty(((TL_iv.textDiff) r).text) ? diff.old_text : diff.text, ranges, targetFlatOffset, isEnd, flatPosition);
        }
        // textButton counts as a leaf here, and its flat length is that of its label text.
        boolean verbatim = r instanceof TL_iv.textPlain || r instanceof TL_iv.textMath || r instanceof TL_iv.textCustomEmoji || r instanceof TL_iv.textButton;
        if (!verbatim) {
            return flatToFormatted(r.text, ranges, targetFlatOffset, isEnd, flatPosition);
        }
        int flatLength = flatLength(r);
        int position = targetFlatOffset - flatPosition[0];
        flatPosition[0] += flatLength;
        // A start offset must lie strictly inside the leaf, while an end offset may equal its
        // length. With plain leaves "ab" and "cd", start 2 moves on to the start of "cd", while
        // end 2 maps to the end of "ab".
        if (range == null || (isEnd ? position > flatLength : position >= flatLength)) {
            return -1;
        }
        // Plain text whose formatted length equals its flat length maps char for char.
        if (r instanceof TL_iv.textPlain && (range[1] - range[0]) == flatLength) {
            return range[0] + Math.max(0, position);
        }
        // Other leaves cannot be cut, so a start snaps to their beginning and an end inside them
        // snaps to their end.
        return isEnd && position > 0 ? range[1] : range[0];
    }

    /**
     * flatOffset here is a layout-wide offset, matched against textBlockCharOffsets.
     */
    private static Position resolve(RichMessageLayout layout, int flatOffset, boolean forward, IdentityHashMap<TL_iv.RichText, Integer> indexes) {
        final int blockCount = layout.textBlocks.size();
        final int step = forward ? 1 : -1;
        // skip blocks that are entirely before (after) the position
        int block = forward ? 0 : blockCount - 1;
        // Going forward, blocks ending at or before the offset are skipped; going backward, blocks
        // starting at or after it.
        while (forward ? block < blockCount : block >= 0) {
            int offset = layout.textBlockCharOffsets.get(block);
            CharSequence text = getText(layout.textBlocks.get(block));
            int length = text == null ? 0 : text.length();
            if (forward ? offset + length > flatOffset : offset < flatOffset) {
                break;
            }
            block += step;
        }
        boolean first = true;
        while (forward ? block < blockCount : block >= 0) {
            int offset = layout.textBlockCharOffsets.get(block);
            CharSequence text = getText(layout.textBlocks.get(block));
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                // Only the first block examined uses the offset; later blocks are searched from
                // their start (forward) or their end (backward).
                int localOffset = first ? Math.max(0, Math.min(text.length(), flatOffset - offset)) : (forward ? 0 : text.length());
                RichMessageLayout.QuoteRootSpan[] spans = spanned.getSpans(0, text.length(), RichMessageLayout.QuoteRootSpan.class);
                if (spans != null && spans.length > 0) {
                    // Forward sorts by span start; backward sorts by span end, latest first, so
                    // the nearest span in the search direction is tried first.
                    Arrays.sort(spans, (a, b) -> forward ? spanned.getSpanStart(a) - spanned.getSpanStart(b) : spanned.getSpanEnd(b) - spanned.getSpanEnd(a));
                    for (RichMessageLayout.QuoteRootSpan span : spans) {
                        if (!indexes.containsKey(span.text)) continue;
                        int spanStart = spanned.getSpanStart(span), spanEnd = spanned.getSpanEnd(span);
                        if (forward ? spanEnd > localOffset : spanStart < localOffset) {
                            // A position between spans snaps to the next span's start going
                            // forward, or to the previous span's end going backward.
                            int rootOffset = forward ? Math.max(localOffset, spanStart) : Math.min(localOffset, spanEnd);
                            return new Position(span, rootOffset - spanStart, text, spanStart);
                        }
                    }
                }
            }
            first = false;
            block += step;
        }
        return null;
    }

    private static CharSequence getText(TextSelectionHelper.TextLayoutBlock block) {
        // Null when the block or its layout is missing; callers treat that as no text.
        Layout layout = block == null ? null : block.getLayout();
        return layout != null ? layout.getText() : null;
    }

    private static TL_iv.RichText copy(TL_iv.RichText r) {
        try {
            // A deep copy made through serialization; a failure is logged and yields null, which
            // withoutButtons and slice pass on.
            return TLObject.deepCopy(r, TL_iv.RichText::TLdeserialize);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Subtrees without buttons are returned as they are and stay shared; each button becomes
     * textPlain holding its label, concats are rebuilt, and other wrappers are copied with their
     * child replaced.
     */
    private static TL_iv.RichText withoutButtons(TL_iv.RichText r) {
        if (r == null || !hasButtons(r)) {
            return r;
        }
        if (r instanceof TL_iv.textButton) {
            TL_iv.textPlain plain = new TL_iv.textPlain();
            plain.text = RichMessageLayout.getString(r.text);
            return plain;
        }
        if (r instanceof TL_iv.textConcat) {
            TL_iv.textConcat concat = new TL_iv.textConcat();
            for (TL_iv.RichText t : r.texts) {
                concat.texts.add(withoutButtons(t));
            }
            return concat;
        }
        TL_iv.RichText copy = copy(r);
        if (copy == null) {
            return null;
        }
        copy.text = withoutButtons(r.text);
        return copy;
    }

    /**
     * Looks through concat children and the text chain of wrappers.
     */
    private static boolean hasButtons(TL_iv.RichText r) {
        if (r == null) return false;
        if (r instanceof TL_iv.textButton) return true;
        if (r instanceof TL_iv.textConcat) {
            for (TL_iv.RichText t : r.texts) {
                if (hasButtons(t)) return true;
            }
            return false;
        }
        return hasButtons(r.text);
    }

    public static ArrayList<TL_iv.RichText> copyList(ArrayList<TL_iv.RichText> list) {
        // Shallow: the RichText elements are shared with the source list.
        return list == null ? null : new ArrayList<>(list);
    }

    /**
     * Only the flat texts are compared, so fragments differing only in formatting count as equal.
     */
    public static boolean equals(ArrayList<TL_iv.RichText> a, ArrayList<TL_iv.RichText> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return TextUtils.equals(flatText(a, null), flatText(b, null));
    }

    /**
     * A root together with the formatted character ranges of all its descendants, so slice()
     * can cut it by formatted offsets.
     */
    private static class Sliced {
        final TL_iv.RichText root;
        final IdentityHashMap<TL_iv.RichText, int[]> ranges;
        final int length;
        final int flags;

        Sliced(TL_iv.RichText root, IdentityHashMap<TL_iv.RichText, int[]> ranges, int length, int flags) {
            this.root = root;
            this.ranges = ranges;
            this.length = length;
            this.flags = flags;
        }

        static Sliced of(RichMessageLayout layout, Position position) {
            IdentityHashMap<TL_iv.RichText, int[]> ranges = new IdentityHashMap<>();
            // Formats with the span's flags so the recorded ranges match what was laid out.
            CharSequence formatted = layout.formatTextRecording(position.root.text, position.root.flags, ranges);
            // the laid out text must be exactly the formatted one
            int length = ((Spanned) position.text).getSpanEnd(position.root) - position.textStart;
            if (formatted.length() != length || !TextUtils.regionMatches(formatted, 0, position.text, position.textStart, length)) {
                FileLog.e("RichQuote: laid out text doesn't match the formatted one");
                return null;
            }
            return new Sliced(position.root.text, ranges, formatted.length(), position.root.flags);
        }

        /**
         * Formats with flags 0 rather than a span's flags.
         */
        static Sliced ofNode(RichMessageLayout layout, TL_iv.RichText root) {
            IdentityHashMap<TL_iv.RichText, int[]> ranges = new IdentityHashMap<>();
            CharSequence formatted = layout.formatTextRecording(root, 0, ranges);
            return new Sliced(root, ranges, formatted.length(), 0);
        }

        /**
         * Offsets are clamped to the formatted length; the full range returns the root itself
         * without copying.
         */
        TL_iv.RichText slice(int start, int end) {
            start = Math.max(0, start);
            end = Math.min(length, end);
            if (start >= end) {
                return null;
            }
            if (start == 0 && end == length) {
                return root;
            }
            return slice(root, start, end);
        }

        /**
         * Nodes without a recorded range or with an empty one drop out; nodes wholly inside the
         * cut are shared rather than copied.
         */
        private TL_iv.RichText slice(TL_iv.RichText r, int start, int end) {
            if (r == null) return null;
            int[] range = ranges.get(r);
            if (range == null) return null;
            int rangeStart = range[0], rangeEnd = range[1];
            if (rangeStart == rangeEnd || rangeEnd <= start || rangeStart >= end) {
                return null;
            }
            if (start <= rangeStart && rangeEnd <= end) {
                return r;
            }
            if (r instanceof TL_iv.textPlain) {
                String text = ((TL_iv.textPlain) r).text;
                // Plain text whose formatted length differs from its own length cannot be cut by
                // char and is kept whole.
                if (text == null || text.length() != rangeEnd - rangeStart) {
                    return r;
                }
                int from = Math.max(start, rangeStart) - rangeStart, to = Math.min(end, rangeEnd) - rangeStart;
                // The cut widens so no surrogate pair is split: for "a" plus a two-char emoji plus
                // "b" cut at [2, 3), from moves back to 1 and the slice is the whole emoji.
                if (from > 0 && from < text.length() && Character.isLowSurrogate(text.charAt(from))) from--;
                if (to > 0 && to < text.length() && Character.isLowSurrogate(text.charAt(to))) to++;
                TL_iv.textPlain plain = new TL_iv.textPlain();
                plain.text = text.substring(from, to);
                return plain;
            }
            if (r instanceof TL_iv.textConcat) {
                ArrayList<TL_iv.RichText> list = new ArrayList<>();
                for (TL_iv.RichText t : r.texts) {
                    TL_iv.RichText sliced = slice(t, start, end);
                    if (sliced != null) list.add(sliced);
                }
                if (list.isEmpty()) return null;
                // A concat left with one child is replaced by that child.
                if (list.size() == 1) return list.get(0);
                TL_iv.textConcat concat = new TL_iv.textConcat();
                concat.texts = list;
                return concat;
            }
            // these are kept whole
            if (r instanceof TL_iv.textMath || r instanceof TL_iv.textCustomEmoji || r instanceof TL_iv.textDate || r instanceof TL_iv.textDiff || r instanceof TL_iv.textButton || r.text == null) {
                return r;
            }
            // Other wrappers keep their type: the child is sliced and set on a copy of the
            // wrapper.
            TL_iv.RichText text = slice(r.text, start, end);
            if (text == null) return null;
            TL_iv.RichText copy = RichQuote.copy(r);
            if (copy == null) return null;
            copy.text = text;
            return copy;
        }
    }

    /**
     * The selected range of nodes; its end moves while the quote is cut to the length limit,
     * and the nodes in between are laid out on demand.
     */
    private static class Range {
        final RichMessageLayout layout;
        final ArrayList<TL_iv.RichText> nodes;
        final int fromIndex;
        final int fromOffset;
        final Sliced first;
        /**
         * toIndex, toOffset and last move together in setEnd as the quote is cut; toOffset is
         * Integer.MAX_VALUE when the last node is kept to its end.
         */
        int toIndex;
        int toOffset;
        Sliced last;

        Range(RichMessageLayout layout, ArrayList<TL_iv.RichText> nodes, int fromIndex, int fromOffset, Sliced first, int toIndex, int toOffset, Sliced last) {
            this.layout = layout;
            this.nodes = nodes;
            this.fromIndex = fromIndex;
            this.fromOffset = fromOffset;
            this.first = first;
            this.toIndex = toIndex;
            this.toOffset = toOffset;
            this.last = last;
        }

        void setEnd(int index, int offset) {
            // The cached last slicer belongs to the old end node, so it is dropped when the end
            // moves to another node.
            if (index != toIndex) {
                last = null;
            }
            toIndex = index;
            toOffset = offset;
        }

        int startOffset(int index) {
            return index == fromIndex ? fromOffset : 0;
        }

        /**
         * Nodes strictly inside the range are returned whole; only the ends are sliced.
         */
        TL_iv.RichText fragment(int index) {
            int start = startOffset(index), end = index == toIndex ? toOffset : Integer.MAX_VALUE;
            if (start == 0 && end == Integer.MAX_VALUE) {
                return nodes.get(index);
            }
            return slicer(index).slice(start, end);
        }

        int formattedOffset(int index, int flatOffset) {
            Sliced sliced = slicer(index);
            // The first fragment starts at fromOffset, so the prefix's flat length is added to
            // turn a fragment-relative flat offset into a root-relative one.
            if (index == fromIndex && fromOffset > 0) {
                TL_iv.RichText prefix = first.slice(0, fromOffset);
                if (prefix != null) {
                    flatOffset += flatLength(prefix);
                }
            }
            return flatToFormatted(layout, nodes.get(index), sliced.flags, flatOffset, false);
        }

        /**
         * The first node uses the Sliced checked against the layout, the end node's slicer is
         * cached, and interior nodes are formatted again on each call.
         */
        Sliced slicer(int index) {
            if (index == fromIndex) {
                return first;
            }
            if (index == toIndex) {
                if (last == null) last = Sliced.ofNode(layout, nodes.get(index));
                return last;
            }
            return Sliced.ofNode(layout, nodes.get(index));
        }
    }

    /**
     * A selection position: the root span it falls into, the offset relative to the span start,
     * and the laid out text containing the span.
     */
    private static class Position {
        /**
         * The span whose text is the root node, giving both its identity and its formatting flags.
         */
        final RichMessageLayout.QuoteRootSpan root;
        /**
         * Offset of the position in formatted chars from the span's start.
         */
        final int offset;

        /**
         * The laid out text of the block holding the span, and the span's start in it; Sliced.of
         * compares them with the formatted root.
         */
        final CharSequence text;
        final int textStart;

        Position(RichMessageLayout.QuoteRootSpan root, int offset, CharSequence text, int textStart) {
            this.root = root;
            this.offset = offset;
            this.text = text;
            this.textStart = textStart;
        }
    }
}
