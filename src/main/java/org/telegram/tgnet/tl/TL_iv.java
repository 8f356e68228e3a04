/*
 * Encodes a message laid out as a tree of blocks and styled text. RichMessage holds a vector of
 * PageBlock. Blocks hold RichText, PageCaption, lists, tables or further blocks, and RichText
 * nodes wrap other RichText nodes, so reading recurses through the PageBlock and RichText
 * dispatchers. Each dispatcher maps a constructor int to an empty subclass before that subclass's
 * readParams runs. Several abstract bases share one readParams and serializeToStream pair across
 * subclasses that differ only in the value their constructor() returns, and a few subclasses
 * declare a field that hides an inherited one of the same name.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.Vector;

/** Rich message layout types: a message shown as blocks (an embedded widget is one block). */
public class TL_iv {
    /**
     * text is used by the text-only and quote blocks, and caption, a PageCaption, by embed, media
     * and gallery blocks. Other kinds leave both inherited fields null.
     */
    public abstract static class PageBlock extends TLObject {
        public RichText text;
        public PageCaption caption;

        /**
         * Maps each of the 25 block constructors to an empty instance. An unknown value leaves
         * result null, and the choice passes to the shared TLObject helper with the exception
         * flag.
         */
        public static PageBlock TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PageBlock result = null;
            switch (constructor) {
            case pageBlockParagraph.constructor: result = new pageBlockParagraph(); break;
            case pageBlockHeading1.constructor: result = new pageBlockHeading1(); break;
            case pageBlockHeading2.constructor: result = new pageBlockHeading2(); break;
            case pageBlockHeading3.constructor: result = new pageBlockHeading3(); break;
            case pageBlockHeading4.constructor: result = new pageBlockHeading4(); break;
            case pageBlockHeading5.constructor: result = new pageBlockHeading5(); break;
            case pageBlockHeading6.constructor: result = new pageBlockHeading6(); break;
            case pageBlockFooter.constructor: result = new pageBlockFooter(); break;
            case pageBlockThinking.constructor: result = new pageBlockThinking(); break;
            case pageBlockPreformatted.constructor: result = new pageBlockPreformatted(); break;
            case pageBlockMath.constructor: result = new pageBlockMath(); break;
            case pageBlockBlockquote.constructor: result = new pageBlockBlockquote(); break;
            case pageBlockPullquote.constructor: result = new pageBlockPullquote(); break;
            case pageBlockBlockquoteBlocks.constructor: result = new pageBlockBlockquoteBlocks(); break;
            case pageBlockList.constructor: result = new pageBlockList(); break;
            case pageBlockOrderedList.constructor: result = new pageBlockOrderedList(); break;
            case pageBlockTable.constructor: result = new pageBlockTable(); break;
            case pageBlockDetails.constructor: result = new pageBlockDetails(); break;
            case pageBlockPhoto.constructor: result = new pageBlockPhoto(); break;
            case pageBlockVideo.constructor: result = new pageBlockVideo(); break;
            case pageBlockAudio.constructor: result = new pageBlockAudio(); break;
            case pageBlockMap.constructor: result = new pageBlockMap(); break;
            case pageBlockCollage.constructor: result = new pageBlockCollage(); break;
            case pageBlockSlideshow.constructor: result = new pageBlockSlideshow(); break;
            case pageBlockEmbed.constructor: result = new pageBlockEmbed(); break;
            }
            return TLdeserialize(PageBlock.class, result, stream, constructor, exception);
        }
    }

    /**
     * text is the single child of one-child nodes (the wrappers, textUrl and textDiff), and texts
     * holds the children of textConcat. texts starts as an empty list rather than null.
     */
    public abstract static class RichText extends TLObject {
        public RichText text;
        public ArrayList<RichText> texts = new ArrayList<>();

        /**
         * Dispatches the same way over the 16 text constructors.
         */
        public static RichText TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            RichText result = null;
            switch (constructor) {
            case textEmpty.constructor: result = new textEmpty(); break;
            case textPlain.constructor: result = new textPlain(); break;
            case textBold.constructor: result = new textBold(); break;
            case textItalic.constructor: result = new textItalic(); break;
            case textUnderline.constructor: result = new textUnderline(); break;
            case textStrike.constructor: result = new textStrike(); break;
            case textFixed.constructor: result = new textFixed(); break;
            case textSpoiler.constructor: result = new textSpoiler(); break;
            case textButton.constructor: result = new textButton(); break;
            case textDate.constructor: result = new textDate(); break;
            case textUrl.constructor: result = new textUrl(); break;
            case textConcat.constructor: result = new textConcat(); break;
            case textDiff.constructor: result = new textDiff(); break;
            case textImage.constructor: result = new textImage(); break;
            case textMath.constructor: result = new textMath(); break;
            case textCustomEmoji.constructor: result = new textCustomEmoji(); break;
            }
            return TLdeserialize(RichText.class, result, stream, constructor, exception);
        }
    }

    // richMessage blocks:Vector<PageBlock> = RichMessage;
    public static class RichMessage extends TLObject {
        public static final int constructor = 0x3f5b1369;
        /**
         * blocks starts empty, so a new RichMessage is written as an empty vector.
         */
        public ArrayList<PageBlock> blocks = new ArrayList<>();

        public static RichMessage TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Accepts only its one constructor; anything else gives the helper null.
            return TLdeserialize(RichMessage.class, constructor == RichMessage.constructor ? new RichMessage() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each element is read with its own constructor int through PageBlock.TLdeserialize,
            // which is what lets blocks nest inside blocks.
            blocks = Vector.deserialize(stream, PageBlock::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, blocks);
        }
    }

    // pageBlockEmbed flags:# url:flags.1?string html:flags.2?string caption:PageCaption = PageBlock;
    public static class pageBlockEmbed extends PageBlock {
        public static final int constructor = 0xf434be1a;
        /**
         * Mask 2 is url (schema flags.1) and mask 4 is html (flags.2); this type does not use mask
         * 1.
         */
        public int flags;
        public String url;
        public String html;

        public void readParams(InputSerializedData stream, boolean exception) {
            // Flags are read first because they decide whether url and html follow.
            flags = stream.readInt32(exception);
            if (hasFlag(flags, 2)) url = stream.readString(exception);
            if (hasFlag(flags, 4)) html = stream.readString(exception);
            // The caption is mandatory and comes after the optional strings, so serializeToStream
            // writes it last and it must be non-null.
            caption = PageCaption.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Flags follow the fields: url set and html null sets bit 2 and clears bit 4. The
            // writes below test the fields themselves, which agree with those bits.
            flags = setFlag(flags, 2, url != null);
            flags = setFlag(flags, 4, html != null);
            stream.writeInt32(flags);
            if (url != null) stream.writeString(url);
            if (html != null) stream.writeString(html);
            caption.serializeToStream(stream);
        }
    }

    // pageCaption text:RichText credit:RichText = PageCaption;
    public static class PageCaption extends TLObject {
        public static final int constructor = 0x6f747657;
        public RichText text;
        /**
         * Both parts are mandatory and must be non-null when writing; textEmpty is the node with
         * no content.
         */
        public RichText credit;

        public static PageCaption TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(PageCaption.class, constructor == PageCaption.constructor ? new PageCaption() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Reads text, then credit, each after its own constructor int.
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
            credit = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            text.serializeToStream(stream);
            credit.serializeToStream(stream);
        }
    }

    // textEmpty = RichText;
    public static class textEmpty extends RichText {
        /**
         * Writes only its constructor and defines no readParams, because it has no fields to read.
         */
        public static final int constructor = 0xdc3d824f;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // textPlain text:string = RichText;
    public static class textPlain extends RichText {
        public static final int constructor = 0x744694e0;
        /**
         * This String text hides the inherited RichText text. Code holding the node as a RichText
         * sees the inherited field, which stays null, so the string can be reached only through a
         * textPlain reference.
         */
        public String text;

        public void readParams(InputSerializedData stream, boolean exception) {
            text = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(text);
        }
    }

    /** A rich text that only wraps its inner {@code text}; the subclass gives the style. */
    public abstract static class RichTextWrapper extends RichText {
        /**
         * Supplies the value to write. The static constructor field that each subclass declares
         * serves the dispatcher switch, and this method serves the shared writer.
         */
        protected abstract int constructor();

        public void readParams(InputSerializedData stream, boolean exception) {
            // The single child is itself a RichText, so wrappers nest: for example textBold around
            // textItalic around textPlain.
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            // Calling constructor() here is what makes each subclass write its own value, since
            // the base has no constructor field.
            stream.writeInt32(constructor());
            text.serializeToStream(stream);
        }
    }

    // textBold text:RichText = RichText;
    public static class textBold extends RichTextWrapper {
        public static final int constructor = 0x6724abc4;
        protected int constructor() { return constructor; }
    }

    // textItalic text:RichText = RichText;
    public static class textItalic extends RichTextWrapper {
        public static final int constructor = 0xd912a59c;
        protected int constructor() { return constructor; }
    }

    // textUnderline text:RichText = RichText;
    public static class textUnderline extends RichTextWrapper {
        public static final int constructor = 0xc12622c4;
        protected int constructor() { return constructor; }
    }

    // textStrike text:RichText = RichText;
    public static class textStrike extends RichTextWrapper {
        public static final int constructor = 0x9bf8bb95;
        protected int constructor() { return constructor; }
    }

    // textFixed text:RichText = RichText;
    public static class textFixed extends RichTextWrapper {
        public static final int constructor = 0x6c3f19b9;
        protected int constructor() { return constructor; }
    }

    // textSpoiler text:RichText = RichText;
    public static class textSpoiler extends RichTextWrapper {
        public static final int constructor = 0x4c2a5d62;
        protected int constructor() { return constructor; }
    }

    // textButton text:RichText = RichText;
    public static class textButton extends RichTextWrapper {
        public static final int constructor = 0x01cd7695;
        protected int constructor() { return constructor; }
    }

    // textDate text:RichText = RichText;
    public static class textDate extends RichTextWrapper {
        public static final int constructor = 0x85bd46b3;
        protected int constructor() { return constructor; }
    }

    // textUrl text:RichText url:string = RichText;
    public static class textUrl extends RichText {
        public static final int constructor = 0xdab0b8ad;
        public String url;

        public void readParams(InputSerializedData stream, boolean exception) {
            // The child text comes first and then the url string, matching serializeToStream.
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
            url = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // text must be non-null when writing.
            text.serializeToStream(stream);
            stream.writeString(url);
        }
    }

    // textConcat texts:Vector<RichText> = RichText;
    public static class textConcat extends RichText {
        public static final int constructor = 0xef1f6371;

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each child is decoded by RichText.TLdeserialize, so a concatenation can hold any
            // node, including another concatenation.
            texts = Vector.deserialize(stream, RichText::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // An empty texts list is written as an empty vector.
            Vector.serialize(stream, texts);
        }
    }

    // textDiff text:RichText old_text:RichText = RichText;
    public static class textDiff extends RichText {
        public static final int constructor = 0x9686cb50;
        public RichText old_text;

        public void readParams(InputSerializedData stream, boolean exception) {
            // text is read before old_text and written in the same order; both are mandatory.
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
            old_text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // Both nodes must be set before writing.
            text.serializeToStream(stream);
            old_text.serializeToStream(stream);
        }
    }

    // textImage = RichText;
    public static class textImage extends RichText {
        /**
         * Like textEmpty, it carries only the constructor.
         */
        public static final int constructor = 0x807de6f4;

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    // textMath source:string = RichText;
    public static class textMath extends RichText {
        public static final int constructor = 0x9d2eac97;
        public String source;

        public void readParams(InputSerializedData stream, boolean exception) {
            // source is a plain string, not a RichText tree, so the text dispatcher does not walk
            // it.
            source = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(source);
        }
    }

    // textCustomEmoji document_id:long alt:string = RichText;
    public static class textCustomEmoji extends RichText {
        public static final int constructor = 0xa26156c0;
        public long document_id;
        public String alt;

        public void readParams(InputSerializedData stream, boolean exception) {
            // document_id comes before alt on the wire.
            document_id = stream.readInt64(exception);
            alt = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(document_id);
            stream.writeString(alt);
        }
    }

    /** A block with only its {@code text}; the subclass gives the kind. */
    public abstract static class PageBlockText extends PageBlock {
        /**
         * As in RichTextWrapper, this supplies the value written; the ten subclasses below differ
         * only in it.
         */
        protected abstract int constructor();

        public void readParams(InputSerializedData stream, boolean exception) {
            // Fills the inherited PageBlock.text; caption stays null for these kinds.
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor());
            text.serializeToStream(stream);
        }
    }

    // pageBlockParagraph text:RichText = PageBlock;
    public static class pageBlockParagraph extends PageBlockText {
        public static final int constructor = 0x467a0766;
        protected int constructor() { return constructor; }
    }

    // pageBlockHeading1 text:RichText = PageBlock;
    public static class pageBlockHeading1 extends PageBlockText {
        public static final int constructor = 0xbaff072f;
        protected int constructor() { return constructor; }
    }

    // pageBlockHeading2 text:RichText = PageBlock;
    public static class pageBlockHeading2 extends PageBlockText {
        public static final int constructor = 0x096b2aec;
        protected int constructor() { return constructor; }
    }

    // pageBlockHeading3 text:RichText = PageBlock;
    public static class pageBlockHeading3 extends PageBlockText {
        public static final int constructor = 0x67e731ad;
        protected int constructor() { return constructor; }
    }

    // pageBlockHeading4 text:RichText = PageBlock;
    public static class pageBlockHeading4 extends PageBlockText {
        public static final int constructor = 0xb532772b;
        protected int constructor() { return constructor; }
    }

    // pageBlockHeading5 text:RichText = PageBlock;
    public static class pageBlockHeading5 extends PageBlockText {
        public static final int constructor = 0xdbbe6c6a;
        protected int constructor() { return constructor; }
    }

    // pageBlockHeading6 text:RichText = PageBlock;
    public static class pageBlockHeading6 extends PageBlockText {
        public static final int constructor = 0x682a41a9;
        protected int constructor() { return constructor; }
    }

    // pageBlockFooter text:RichText = PageBlock;
    public static class pageBlockFooter extends PageBlockText {
        public static final int constructor = 0x48870999;
        protected int constructor() { return constructor; }
    }

    // pageBlockThinking text:RichText = PageBlock;
    public static class pageBlockThinking extends PageBlockText {
        public static final int constructor = 0x3c29a3e2;
        protected int constructor() { return constructor; }
    }

    // pageBlockPreformatted text:RichText = PageBlock;
    public static class pageBlockPreformatted extends PageBlockText {
        public static final int constructor = 0x653940f0;
        protected int constructor() { return constructor; }
    }

    // pageBlockMath source:string = PageBlock;
    public static class pageBlockMath extends PageBlock {
        public static final int constructor = 0x59080c20;
        public String source;

        public void readParams(InputSerializedData stream, boolean exception) {
            // source is a plain string rather than a RichText, so no text node is read here.
            source = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(source);
        }
    }

    /** A quote: its text and a caption line of its own (which hides the block caption). */
    public abstract static class PageBlockQuote extends PageBlock {
        /**
         * Through a PageBlock reference, a quote's caption reads as the inherited field, which
         * stays null; the read value is reached only through a PageBlockQuote reference.
         */
        public RichText caption;

        protected abstract int constructor();

        public void readParams(InputSerializedData stream, boolean exception) {
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
            // Both parts are mandatory and are read in this order; both must be non-null to write.
            caption = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor());
            text.serializeToStream(stream);
            caption.serializeToStream(stream);
        }
    }

    // pageBlockBlockquote text:RichText caption:RichText = PageBlock;
    public static class pageBlockBlockquote extends PageBlockQuote {
        public static final int constructor = 0x263d7c26;
        protected int constructor() { return constructor; }
    }

    // pageBlockPullquote text:RichText caption:RichText = PageBlock;
    public static class pageBlockPullquote extends PageBlockQuote {
        public static final int constructor = 0x4f4456d3;
        protected int constructor() { return constructor; }
    }

    // pageBlockBlockquoteBlocks blocks:Vector<PageBlock> caption:RichText = PageBlock;
    public static class pageBlockBlockquoteBlocks extends PageBlock {
        public static final int constructor = 0x87033815;
        public ArrayList<PageBlock> blocks = new ArrayList<>();
        /**
         * Like the quotes, this RichText caption hides the inherited PageCaption. Because blocks
         * can hold any block kind, quotes of lists or of further quotes nest.
         */
        public RichText caption;

        public void readParams(InputSerializedData stream, boolean exception) {
            blocks = Vector.deserialize(stream, PageBlock::TLdeserialize, exception);
            // The vector comes before the caption on the wire.
            caption = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // blocks is written first and then the caption, the order readParams expects.
            Vector.serialize(stream, blocks);
            caption.serializeToStream(stream);
        }
    }

    public abstract static class PageListItem extends TLObject {
        public static PageListItem TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PageListItem result = null;
            // Dispatches the same way as elsewhere, written as an if chain; an unknown constructor
            // leaves result null.
            if (constructor == TL_pageListItemText.constructor) result = new TL_pageListItemText();
            else if (constructor == TL_pageListItemBlocks.constructor) result = new TL_pageListItemBlocks();
            return TLdeserialize(PageListItem.class, result, stream, constructor, exception);
        }
    }

    // pageListItemText text:RichText = PageListItem;
    public static class TL_pageListItemText extends PageListItem {
        public static final int constructor = 0xb92fb6cd;
        /**
         * Declared here because PageListItem has no text field of its own.
         */
        public RichText text;

        public void readParams(InputSerializedData stream, boolean exception) {
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            text.serializeToStream(stream);
        }
    }

    // pageListItemBlocks blocks:Vector<PageBlock> = PageListItem;
    public static class TL_pageListItemBlocks extends PageListItem {
        public static final int constructor = 0x39db8d10;
        public ArrayList<PageBlock> blocks = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            // Any block kind can sit inside a list item, including another list.
            blocks = Vector.deserialize(stream, PageBlock::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, blocks);
        }
    }

    public abstract static class PageListOrderedItem extends TLObject {
        public static PageListOrderedItem TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            PageListOrderedItem result = null;
            // Same if-chain dispatch over the two ordered item constructors.
            if (constructor == TL_pageListOrderedItemText.constructor) result = new TL_pageListOrderedItemText();
            else if (constructor == TL_pageListOrderedItemBlocks.constructor) result = new TL_pageListOrderedItemBlocks();
            return TLdeserialize(PageListOrderedItem.class, result, stream, constructor, exception);
        }
    }

    // pageListOrderedItemText text:RichText = PageListOrderedItem;
    public static class TL_pageListOrderedItemText extends PageListOrderedItem {
        public static final int constructor = 0xcdf87eeb;
        public RichText text;

        public void readParams(InputSerializedData stream, boolean exception) {
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            text.serializeToStream(stream);
        }
    }

    // pageListOrderedItemBlocks blocks:Vector<PageBlock> = PageListOrderedItem;
    public static class TL_pageListOrderedItemBlocks extends PageListOrderedItem {
        public static final int constructor = 0xdcaaed3f;
        public ArrayList<PageBlock> blocks = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            blocks = Vector.deserialize(stream, PageBlock::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, blocks);
        }
    }

    // pageBlockList items:Vector<PageListItem> = PageBlock;
    public static class pageBlockList extends PageBlock {
        public static final int constructor = 0x2730814f;
        /**
         * items starts empty. Each element is dispatched through PageListItem.TLdeserialize, so
         * text items and block items can mix in one list.
         */
        public ArrayList<PageListItem> items = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            items = Vector.deserialize(stream, PageListItem::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, items);
        }
    }

    // pageBlockOrderedList items:Vector<PageListOrderedItem> = PageBlock;
    public static class pageBlockOrderedList extends PageBlock {
        public static final int constructor = 0x21f8308f;
        public ArrayList<PageListOrderedItem> items = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each item is decoded by the ordered dispatcher, which knows only its own two
            // constructors.
            items = Vector.deserialize(stream, PageListOrderedItem::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, items);
        }
    }

    // pageTableCell text:RichText = PageTableCell;
    public static class pageTableCell extends TLObject {
        public static final int constructor = 0x16af2733;
        public RichText text;

        public static pageTableCell TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // Accepts only the cell constructor; anything else gives the helper null.
            return TLdeserialize(pageTableCell.class, constructor == pageTableCell.constructor ? new pageTableCell() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            text = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            text.serializeToStream(stream);
        }
    }

    // pageTableRow cells:Vector<PageTableCell> = PageTableRow;
    public static class pageTableRow extends TLObject {
        public static final int constructor = 0x3282b845;
        public ArrayList<pageTableCell> cells = new ArrayList<>();

        public static pageTableRow TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            return TLdeserialize(pageTableRow.class, constructor == pageTableRow.constructor ? new pageTableRow() : null, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Cells are read with pageTableCell.TLdeserialize, which accepts only its one
            // constructor.
            cells = Vector.deserialize(stream, pageTableCell::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, cells);
        }
    }

    // pageBlockTable title:RichText rows:Vector<PageTableRow> = PageBlock;
    public static class pageBlockTable extends PageBlock {
        public static final int constructor = 0x8062ea3c;
        /**
         * title is a RichText of its own, separate from the inherited text field, which stays
         * null.
         */
        public RichText title;
        public ArrayList<pageTableRow> rows = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            // The title is read before the rows, and each row then reads its own vector of cells.
            // For example, 2 rows of 3 cells read 2 row objects and 6 cell objects, each cell with
            // one RichText.
            title = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
            rows = Vector.deserialize(stream, pageTableRow::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            title.serializeToStream(stream);
            Vector.serialize(stream, rows);
        }
    }

    // pageBlockDetails title:RichText blocks:Vector<PageBlock> = PageBlock;
    public static class pageBlockDetails extends PageBlock {
        public static final int constructor = 0xe5573979;
        public RichText title;
        public ArrayList<PageBlock> blocks = new ArrayList<>();

        public void readParams(InputSerializedData stream, boolean exception) {
            // The title comes first, then the nested blocks. The blocks go through
            // PageBlock.TLdeserialize, so details can contain details.
            title = RichText.TLdeserialize(stream, stream.readInt32(exception), exception);
            blocks = Vector.deserialize(stream, PageBlock::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            title.serializeToStream(stream);
            Vector.serialize(stream, blocks);
        }
    }

    /** A media block: only its caption is carried here; the subclass gives the kind. */
    public abstract static class PageBlockMedia extends PageBlock {
        /**
         * Supplies the constructor for the four media kinds below, which differ only in it.
         */
        protected abstract int constructor();

        public void readParams(InputSerializedData stream, boolean exception) {
            // Fills the inherited PageBlock.caption, a PageCaption with text and credit; the
            // inherited text stays null.
            caption = PageCaption.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor());
            // caption must be non-null when writing, since no flag makes it optional.
            caption.serializeToStream(stream);
        }
    }

    // pageBlockPhoto caption:PageCaption = PageBlock;
    public static class pageBlockPhoto extends PageBlockMedia {
        public static final int constructor = 0x44e7d6e9;
        protected int constructor() { return constructor; }
    }

    // pageBlockVideo caption:PageCaption = PageBlock;
    public static class pageBlockVideo extends PageBlockMedia {
        public static final int constructor = 0x25f7ab35;
        protected int constructor() { return constructor; }
    }

    // pageBlockAudio caption:PageCaption = PageBlock;
    public static class pageBlockAudio extends PageBlockMedia {
        public static final int constructor = 0xb722de9b;
        protected int constructor() { return constructor; }
    }

    // pageBlockMap caption:PageCaption = PageBlock;
    public static class pageBlockMap extends PageBlockMedia {
        public static final int constructor = 0x64543f99;
        protected int constructor() { return constructor; }
    }

    /** A gallery: its item blocks and a caption; the subclass gives the kind. */
    public abstract static class PageBlockGallery extends PageBlock {
        /**
         * items starts empty and holds blocks of any kind, read through PageBlock.TLdeserialize,
         * so a gallery can contain another gallery.
         */
        public ArrayList<PageBlock> items = new ArrayList<>();

        protected abstract int constructor();

        public void readParams(InputSerializedData stream, boolean exception) {
            // The items come before the caption on the wire, and serializeToStream keeps that
            // order.
            items = Vector.deserialize(stream, PageBlock::TLdeserialize, exception);
            caption = PageCaption.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            // Collage and slideshow both use this writer, and only constructor() tells them apart.
            stream.writeInt32(constructor());
            Vector.serialize(stream, items);
            caption.serializeToStream(stream);
        }
    }

    // pageBlockCollage items:Vector<PageBlock> caption:PageCaption = PageBlock;
    public static class pageBlockCollage extends PageBlockGallery {
        public static final int constructor = 0xb946ed82;
        protected int constructor() { return constructor; }
    }

    // pageBlockSlideshow items:Vector<PageBlock> caption:PageCaption = PageBlock;
    public static class pageBlockSlideshow extends PageBlockGallery {
        public static final int constructor = 0x4142fc84;
        protected int constructor() { return constructor; }
    }
}
