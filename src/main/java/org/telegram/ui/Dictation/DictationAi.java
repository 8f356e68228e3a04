/*
 * Sends text to the server's composeMessageWithAI method with the flags of a chosen Style and
 * returns the rewritten text. Only one request is tracked, in requestId. apply cancels the
 * previous request, and a response whose id no longer matches is dropped, so only the latest
 * call's callback runs. Styles are either built-in constants titled from string resources or
 * translations made per language code.
 */
package org.telegram.ui.Dictation;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.TranslateAlert2;

import java.util.ArrayList;

/**
 * AI text styles for dictated or typed text, each one a messages.composeMessageWithAI request.
 * The callback runs on the UI thread with the new text, or with null and the error.
 */
public class DictationAi {

    public interface Callback {
        void run(String text, TLRPC.TL_error error);
    }

    /**
     * Each flag maps one to one onto the request fields set in apply; a null translateLang sends
     * no target language.
     */
    public static class Style {
        private final String title;
        private final int titleRes;
        public final boolean enhance;
        public final boolean emojify;
        public final long emojiId;
        public final int iconRes;
        public final String translateLang;

        Style(int titleRes, boolean enhance, boolean emojify, String translateLang) {
            this(null, titleRes, enhance, emojify, translateLang);
        }

        Style(String title, int titleRes, boolean enhance, boolean emojify, String translateLang) {
            this.title = title;
            this.titleRes = titleRes;
            this.enhance = enhance;
            this.emojify = emojify;
            this.emojiId = 0;
            this.iconRes = 0;
            this.translateLang = translateLang;
        }

        /** A built-in style's title comes from the string resources, a translation's from the language. */
        public String title() {
            return title != null ? title : LocaleController.getString(titleRes);
        }

        /**
         * A translation style leaves proofreading and emoji off and sets only the target language;
         * its title is the language's capitalised name.
         */
        public static Style translate(String langCode) {
            return new Style(TranslateAlert2.languageNameCapital(langCode), 0, false, false, langCode);
        }
    }

    /** Fixes spelling and punctuation of dictated text. */
    public static final Style ENHANCE = new Style(R.string.SpeechToTextStyleEnhance, true, false, null);
    /** The same for text that was typed. */
    public static final Style ENHANCE_TEXT = new Style(R.string.SpeechToTextStyleEnhance, true, false, null);

    private final int account;
    /**
     * Id of the request in flight, or 0 when none is pending.
     */
    private int requestId;

    public DictationAi(int account) {
        this.account = account;
    }

    /** A fresh list each time: callers add to it. */
    public ArrayList<Style> styles() {
        ArrayList<Style> list = new ArrayList<>();
        list.add(new Style(R.string.SpeechToTextStyleEmojify, false, true, null));
        return list;
    }

    public void apply(Style style, String src, Callback callback) {
        cancel();
        TLRPC.TL_messages_composeMessageWithAI req = new TLRPC.TL_messages_composeMessageWithAI();
        req.text = new TLRPC.TL_textWithEntities();
        // A null source is sent as empty text.
        req.text.text = src == null ? "" : src;
        req.proofread = style.enhance;
        req.emojify = style.emojify;
        req.translate_to_lang = style.translateLang;
        ConnectionsManager cm = ConnectionsManager.getInstance(account);
        // The id is held in an array so the callback lambda can compare it against requestId
        // later. If apply has run again, or cancel has reset requestId to 0, the ids differ and
        // this late response is ignored.
        final int[] id = new int[1];
        id[0] = requestId = cm.sendRequest(req, (res, err) -> AndroidUtilities.runOnUIThread(() -> {
            if (requestId != id[0]) return;
            requestId = 0;
            if (res instanceof TLRPC.TL_messages_composedMessageWithAI && ((TLRPC.TL_messages_composedMessageWithAI) res).result_text != null) {
                callback.run(((TLRPC.TL_messages_composedMessageWithAI) res).result_text.text, null);
            } else {
                // A failure that carries no server error still gets a fresh TL_error, so a
                // non-null error always marks failure for the caller.
                callback.run(null, err != null ? err : new TLRPC.TL_error());
            }
        }));
    }

    public void cancel() {
        // Does nothing when no request is pending; otherwise the request is cancelled and the slot
        // is cleared so its late response is dropped.
        if (requestId != 0) {
            ConnectionsManager.getInstance(account).cancelRequest(requestId, true);
            requestId = 0;
        }
    }
}
