/*
 * Stand-in for the server's rich messages and quoted replies (part of the messaging-server
 * stand-in, used by StandInServer). A server.json message's "rich" is its page blocks: each an
 * object {"heading": TEXT} or {"paragraph": TEXT}, where TEXT is a string, an array (the texts one
 * after another) or {"bold"|"italic": TEXT}. A sent reply's quote (messages.sendMessage's reply_to)
 * is kept in the stored message's reply header when its text is in the replied message.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.RichQuote;
import org.telegram.tgnet.tl.TL_iv;

class StandInRich {

    static TL_iv.RichMessage fromJson(JSONArray blocks) {
        if (blocks == null) {
            return null;
        }
        TL_iv.RichMessage message = new TL_iv.RichMessage();
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject o = blocks.optJSONObject(i);
            TL_iv.PageBlock block = o.has("heading") ? new TL_iv.pageBlockHeading1() : new TL_iv.pageBlockParagraph();
            block.text = text(o.opt(o.has("heading") ? "heading" : "paragraph"));
            message.blocks.add(block);
        }
        return message;
    }

    private static TL_iv.RichText text(Object o) {
        if (o instanceof JSONArray) {
            TL_iv.textConcat concat = new TL_iv.textConcat();
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                concat.texts.add(text(((JSONArray) o).opt(i)));
            }
            return concat;
        }
        if (o instanceof JSONObject) {
            JSONObject style = (JSONObject) o;
            TL_iv.RichText styled = style.has("bold") ? new TL_iv.textBold() : new TL_iv.textItalic();
            styled.text = text(style.opt(style.has("bold") ? "bold" : "italic"));
            return styled;
        }
        TL_iv.textPlain plain = new TL_iv.textPlain();
        plain.text = String.valueOf(o);
        return plain;
    }

    /** The stored reply's header: the replied message's id, and its quote if the replied message holds the quoted text. */
    static TLRPC.MessageReplyHeader replyHeader(TLRPC.TL_inputReplyToMessage replyTo, TL_iv.RichMessage replied) {
        if (replyTo == null) {
            return null;
        }
        TLRPC.TL_messageReplyHeader header = new TLRPC.TL_messageReplyHeader();
        header.reply_to_msg_id = replyTo.reply_to_msg_id;
        header.flags |= 16;
        if (replyTo.quote_rich != null) {
            if (!RichQuote.containsQuote(replied, RichQuote.flatText(replyTo.quote_rich, null))) {
                throw new StandInServer.Error(400, "QUOTE_TEXT_INVALID");
            }
            header.quote_rich = replyTo.quote_rich;
        }
        return header;
    }
}
