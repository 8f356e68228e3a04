/*
 * Stand-in for the server's speech and AI-compose side (part of the messaging-server stand-in,
 * hooked into StandInServer's constructor; data under server.json "dictation").
 * messages.getTranscriptionModels lists "models": each a document whose file is served by
 * StandInFiles (stubs/files/<id>.<ext>), its size read from that file. A model with "revisions"
 * stands for one released again: the n-th catalogue request gets its n-th revision's document
 * (the last one from then on), so a client that downloaded one sees the newer one at its next check.
 * messages.getTranscriptionLangs answers "langs"[dialog id] (or "langs"."default").
 * messages.composeMessageWithAI rewrites the text: proofread capitalises each sentence and ends
 * it with a full stop, emojify appends the "emoji" of each known word, translate_to_lang maps
 * each word through "translations"[lang] (an unknown language is TRANSLATE_LANG_INVALID). A
 * non-premium user gets "ai_daily_limit" answers, then AICOMPOSE_FLOOD_PREMIUM. A tone (one of
 * "tones", found by its id, slug or default name) restyles each word through its "words", sets
 * the text's "case" (upper, lower, sentence) and puts its "end" in place of the closing
 * punctuation; an unknown tone is AICOMPOSE_TONE_INVALID. aicompose.getTones lists "tones";
 * aicompose.setChatStyle keeps a style per peer, which aicompose.getChatStyle answers.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;

import org.telegram.tgnet.tl.TL_aicompose;

import java.io.File;
import java.util.HashMap;

public class StandInDictation {

    private final StandInServer server;
    private final JSONObject data;
    private int aiUsed;
    private int catalogues;
    private final HashMap<Long, TL_aicompose.inputAiComposeStyle> chatStyles = new HashMap<>();

    private StandInDictation(StandInServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static void register(StandInServer server, JSONObject data) {
        if (data == null) return;
        StandInDictation d = new StandInDictation(server, data);
        server.handlers.put(TLRPC.TL_messages_getTranscriptionModels.constructor, d::getModels);
        server.handlers.put(TLRPC.TL_messages_getTranscriptionLangs.constructor, d::getLangs);
        server.handlers.put(TLRPC.TL_messages_composeMessageWithAI.constructor, d::compose);
        server.handlers.put(TL_aicompose.getTones.constructor, d::getTones);
        server.handlers.put(TL_aicompose.getChatStyle.constructor, d::getChatStyle);
        server.handlers.put(TL_aicompose.setChatStyle.constructor, d::setChatStyle);
    }

    private static File file(long id) {
        File dir = new File("stubs/files");
        if (!dir.exists()) dir = new File("../stubs/files");
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].getName().startsWith(id + ".")) return list[i];
        }
        return null;
    }

    private TLObject getModels(InputSerializedData stream) {
        TLRPC.TL_messages_getTranscriptionModels req = new TLRPC.TL_messages_getTranscriptionModels();
        req.readParams(stream, true);
        Vector<TLRPC.TL_transcriptionModel> answer = new Vector<>(TLRPC.TL_transcriptionModel::TLdeserialize);
        JSONArray models = data.optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject o = models.optJSONObject(i);
            JSONArray revisions = o.optJSONArray("revisions");
            long id = revisions == null ? o.optLong("id") : revisions.optLong(Math.min(catalogues, revisions.length() - 1));
            File f = file(id);
            if (f == null) continue;
            TLRPC.TL_transcriptionModel m = new TLRPC.TL_transcriptionModel();
            JSONArray langs = o.optJSONArray("languages");
            for (int j = 0; langs != null && j < langs.length(); j++) m.languages.add(langs.optString(j));
            TLRPC.TL_document doc = new TLRPC.TL_document();
            doc.id = id;
            // The document gets an access hash of id * 31, an empty file reference and data centre
            // 1, all fixed here; the real server issues an opaque access hash and a file reference
            // of its own for each document.
            doc.access_hash = id * 31;
            doc.file_reference = new byte[0];
            doc.mime_type = "application/octet-stream";
            doc.size = f.length();
            doc.dc_id = 1;
            m.document = doc;
            m.version = Math.min(o.optInt("version", 1), Math.max(1, req.version));
            answer.objects.add(m);
        }
        catalogues++;
        return answer;
    }

    private TLObject getLangs(InputSerializedData stream) {
        TLRPC.TL_messages_getTranscriptionLangs req = new TLRPC.TL_messages_getTranscriptionLangs();
        req.readParams(stream, true);
        JSONObject langs = data.optJSONObject("langs");
        JSONArray list = langs == null ? null : langs.optJSONArray(String.valueOf(server.dialogOf(req.peer)));
        if (list == null && langs != null) list = langs.optJSONArray("default");
        Vector.Strings answer = new Vector.Strings();
        for (int i = 0; list != null && i < list.length(); i++) answer.values.add(list.optString(i));
        return answer;
    }

    private TLObject compose(InputSerializedData stream) {
        TLRPC.TL_messages_composeMessageWithAI req = new TLRPC.TL_messages_composeMessageWithAI();
        req.readParams(stream, true);
        TLRPC.User self = server.users.get(server.selfId);
        if ((self == null || !self.premium) && aiUsed >= data.optInt("ai_daily_limit", Integer.MAX_VALUE)) {
            throw new StandInServer.Error(429, "AICOMPOSE_FLOOD_PREMIUM");
        }
        String text = req.text != null && req.text.text != null ? req.text.text : "";
        if (req.translate_to_lang != null) {
            JSONObject dict = data.optJSONObject("translations") == null ? null : data.optJSONObject("translations").optJSONObject(req.translate_to_lang);
            if (dict == null) throw new StandInServer.Error(400, "TRANSLATE_LANG_INVALID");
            StringBuilder b = new StringBuilder();
            for (String w : text.split(" ")) {
                if (b.length() > 0) b.append(' ');
                String bare = w.replaceAll("[^\\p{L}']", "");
                String to = dict.optString(bare.toLowerCase(), null);
                b.append(to == null ? w : w.replace(bare, to));
            }
            text = b.toString();
        }
        if (req.tone != null) {
            JSONObject tone = tone(req.tone);
            if (tone == null) throw new StandInServer.Error(400, "AICOMPOSE_TONE_INVALID");
            text = restyle(text, tone);
        }
        if (req.proofread) {
            StringBuilder b = new StringBuilder(text.trim());
            boolean start = true;
            for (int i = 0; i < b.length(); i++) {
                char c = b.charAt(i);
                if (start && Character.isLetter(c)) {
                    b.setCharAt(i, Character.toUpperCase(c));
                    start = false;
                } else if (c == '.' || c == '?' || c == '!') {
                    start = true;
                }
            }
            if (b.length() > 0 && ".?!".indexOf(b.charAt(b.length() - 1)) < 0) b.append('.');
            text = b.toString();
        }
        if (req.emojify) {
            JSONObject emoji = data.optJSONObject("emoji");
            StringBuilder b = new StringBuilder(text);
            for (String w : text.toLowerCase().split("[^\\p{L}']+")) {
                String e = emoji == null ? null : emoji.optString(w, null);
                if (e != null) b.append(' ').append(e);
            }
            text = b.toString();
        }
        aiUsed++;
        TLRPC.TL_messages_composedMessageWithAI answer = new TLRPC.TL_messages_composedMessageWithAI();
        answer.result_text = new TLRPC.TL_textWithEntities();
        answer.result_text.text = text;
        return answer;
    }

    private JSONObject tone(TL_aicompose.InputAiComposeTone id) {
        JSONArray tones = data.optJSONArray("tones");
        for (int i = 0; tones != null && i < tones.length(); i++) {
            JSONObject t = tones.optJSONObject(i);
            if (id instanceof TL_aicompose.inputAiComposeToneID && t.has("id") && t.optLong("id") == ((TL_aicompose.inputAiComposeToneID) id).id
                    || id instanceof TL_aicompose.inputAiComposeToneSlug && ((TL_aicompose.inputAiComposeToneSlug) id).slug.equals(t.optString("slug", null))
                    || id instanceof TL_aicompose.inputAiComposeToneDefault && ((TL_aicompose.inputAiComposeToneDefault) id).tone.equals(t.optString("default", null))) {
                return t;
            }
        }
        return null;
    }

    private static String restyle(String text, JSONObject tone) {
        JSONObject words = tone.optJSONObject("words");
        StringBuilder b = new StringBuilder();
        for (String w : text.trim().split(" +")) {
            if (b.length() > 0) b.append(' ');
            String bare = w.replaceAll("[^\\p{L}']", "");
            String to = words == null || bare.isEmpty() ? null : words.optString(bare.toLowerCase(), null);
            if (to != null && Character.isUpperCase(bare.charAt(0))) to = Character.toUpperCase(to.charAt(0)) + to.substring(1);
            b.append(to == null ? w : w.replace(bare, to));
        }
        String out = b.toString();
        String cs = tone.optString("case");
        if (cs.equals("upper")) out = out.toUpperCase();
        else if (cs.equals("lower")) out = out.toLowerCase();
        else if (cs.equals("sentence") && !out.isEmpty()) out = Character.toUpperCase(out.charAt(0)) + out.substring(1);
        String end = tone.optString("end", null);
        return end == null ? out : out.replaceAll("[.!?]+$", "") + end;
    }

    private TLObject getTones(InputSerializedData stream) {
        Vector<TL_aicompose.AiComposeTone> answer = new Vector<>(TL_aicompose.AiComposeTone::TLdeserialize);
        JSONArray tones = data.optJSONArray("tones");
        for (int i = 0; tones != null && i < tones.length(); i++) {
            JSONObject t = tones.optJSONObject(i);
            if (t.has("default")) {
                TL_aicompose.TL_aiComposeToneDefault tone = new TL_aicompose.TL_aiComposeToneDefault();
                tone.tone = t.optString("default");
                tone.title = t.optString("title");
                answer.objects.add(tone);
            } else {
                TL_aicompose.TL_aiComposeTone tone = new TL_aicompose.TL_aiComposeTone();
                tone.id = t.optLong("id");
                tone.slug = t.optString("slug");
                tone.title = t.optString("title");
                answer.objects.add(tone);
            }
        }
        return answer;
    }

    private TLObject getChatStyle(InputSerializedData stream) {
        TL_aicompose.getChatStyle req = new TL_aicompose.getChatStyle();
        req.readParams(stream, true);
        TL_aicompose.chatStyle answer = new TL_aicompose.chatStyle();
        answer.style = chatStyles.get(server.dialogOf(req.peer));
        return answer;
    }

    private TLObject setChatStyle(InputSerializedData stream) {
        TL_aicompose.setChatStyle req = new TL_aicompose.setChatStyle();
        req.readParams(stream, true);
        if (req.style != null && req.style.tone != null && tone(req.style.tone) == null) {
            throw new StandInServer.Error(400, "AICOMPOSE_TONE_INVALID");
        }
        if (req.style == null) chatStyles.remove(server.dialogOf(req.peer));
        else chatStyles.put(server.dialogOf(req.peer), req.style);
        return new TLRPC.TL_boolTrue();
    }
}
