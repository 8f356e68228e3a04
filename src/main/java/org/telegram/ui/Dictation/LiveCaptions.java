package org.telegram.ui.Dictation;

import android.content.Context;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.voip.NativeInstance;

public final class LiveCaptions {

	//max simultaneous recognizer streams; further speakers wait until one closes
	private static final int MAX_STREAMS = 4;

	public static final int SSRC_SELF = 0;

	public static final int STATE_LOADING = 0;
	public static final int STATE_READY   = 1;
	public static final int STATE_FAILED  = 2;

	public interface Listener {
		void onState(int state);
		void onCaption(int ssrc, long id, String text, boolean endOfSentence);
		boolean isSelfMuted();
	}

	public static boolean isAvailable() {
		return DictationAsr.isUsable();
	}

	public static boolean isEnabled() {
		return isAvailable() && MessagesController.getGlobalMainSettings().getBoolean("asr_live_captions", false);
	}

	public static void setEnabled(boolean enabled) {
		MessagesController.getGlobalMainSettings().edit().putBoolean("asr_live_captions", enabled).apply();
	}

	private final Listener listener;
	private final ConcurrentLinkedQueue<Runnable> lidResults = new ConcurrentLinkedQueue<>();
	private volatile boolean running;
	private Thread thread;
	private long nextId = 1;
	private boolean autoDetect;

	private static final int SAMPLE_RATE = 16000;
	private static final long SENTENCE_AFTER_SILENCE = 1600;
	private static final long CLOSE_AFTER_SILENCE = 6000;
	private static final float VOICE_RMS = 400;
	/**
	 * 16000 bytes is 8000 samples, half a second at 16 kHz mono 16-bit.
	 */
	private static final int PRE_ROLL = 16000;                 //keep a bit before speech starts
	private static final int MAX_SENTENCE = 180;               //commit long utterances at this many chars (unpunctuated speech)
	private static final int POLL_MS = 60;
	/**
	 * 1920000 bytes is 60 s of speech at 32 bytes per ms.
	 */
	private static final int LID_MAX_BYTES = 1920000;          //stop collecting speech for language id past this
	/**
	 * Half a second of new speech between checks.
	 */
	private static final int LID_MIN_NEW_BYTES = 16000;        //spend at least this much new speech between checks
	private static final int RATING_SWITCH_SHARE = 4;          //a rival switches once its rating reaches this fraction (1/N) of the current language's
	private static final int RATING_MAX = 30000;               //cap on a language's rating, in ms of speech

	public LiveCaptions(Listener listener) {
		this.listener = listener;
	}

	public void start(Context context, int account, long dialogId) {
		if (running) {
			return;
		}
		running = true;

		//pick the recognizer route from the dialog's language candidates
		DictationAsr.Route route = DictationAsr.route(DictationLanguages.collect(context, account, dialogId));

		autoDetect = DictationAsr.isAutoDetect();
		if (autoDetect) {
			DictationLid.ensureForAsr(context);
		}

		FileLog.d("Dictation: live captions: " + route + (autoDetect ? ", tinylid" : ""));
		listener.onState(STATE_LOADING);

		//load the model first, then start capturing
		DictationAsr.whenReady(route.model, loaded -> {
			// stop() before the model loaded: the callback does nothing.
			if (!running) {
				return;
			}
			listener.onState(loaded ? STATE_READY : STATE_FAILED);
			if (!loaded) {
				// Cleared on failure so start() can run again.
				running = false;
				return;
			}
			//switch the call into incoming audio capture and feed the streams from a reader thread
			NativeInstance.setIncomingAudioCapture(true);
			thread = new Thread(() -> run(route), "LiveCaptions");
			thread.start();
		});
	}

	public void stop() {
		if (!running) {
			return;
		}
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		try {
			NativeInstance.setIncomingAudioCapture(false);
		} catch (Throwable ignored) {}
	}

	public boolean isRunning() { return running; }

	//use the speaker's detected language if its model is loaded, else the fallback
	private DictationAsr.Route routeOf(Speaker s, DictationAsr.Route fallback) {
		DictationAsr.Route lidRoute = s.lang != null ? DictationAsr.routeForCaptions(s.lang, fallback) : null;
		return lidRoute != null && DictationAsr.isLoaded(lidRoute.model) ? lidRoute : fallback;
	}

	private void run(DictationAsr.Route route) {
		DictationAsr.pinToFastCores();
		SparseArray<Speaker> speakers = new SparseArray<>();
		int open = 0;
		try {
			while (running) {
				byte[] packet = NativeInstance.readIncomingAudio();
				long now = System.currentTimeMillis();
				if (packet != null) {
					ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
					// Each record is a 4-byte ssrc, a 4-byte sample count and that many 16-bit
					// samples, all little-endian; a count of 100 gives len 200 bytes.
					while (in.remaining() >= 8) {
						int ssrc = in.getInt();
						int len = in.getInt() * Short.BYTES;
						int pos = in.position();
						// A truncated record ends parsing of this packet; the records after it are
						// lost.
						if (len > in.remaining()) {
							break;
						}
						((Buffer) in).position(pos + len);

						//skip own audio while muted
						if (ssrc == SSRC_SELF && listener.isSelfMuted()) {
							// The position is already past this record, so skipping it keeps the
							// next record aligned.
							continue;
						}

						Speaker s = speakers.get(ssrc);
						if (s == null) {
							s = new Speaker(ssrc);
							s.id = nextId++;
							if (ssrc == SSRC_SELF && autoDetect) {
								s.lang = DictationLid.lastLanguage(); //start with the last detected language
							}
							speakers.put(ssrc, s);
						}

						boolean voice = rms(packet, pos, len) >= VOICE_RMS;
						if (voice) {
							s.lastVoice = now;
						}
						if (s.stream == null) {
							//at most MAX_STREAMS speakers get a recognizer; the rest only keep their pre-roll
							if (voice && open < MAX_STREAMS) {
								s.stream = DictationAsr.Stream.open(routeOf(s, route), s);
								if (s.stream != null) {
									open++;
									s.committedLength = 0;
									s.from = 0;
									s.opened();
									//the voice-detection delay clips the first words: replay the lead-in
									s.heard(s.preRoll, 0, s.preRollSize);
									s.stream.push(s.preRoll, 0, s.preRollSize);
									s.preRollSize = 0;
								}
							}
							if (s.stream == null) {
								// Reached both when the stream cap is hit and when open() returns
								// null; open is only counted for streams that opened.
								s.keepPreRoll(packet, pos, len);
								continue;
							}
						}
						s.heard(packet, pos, len);
						s.stream.push(packet, pos, len);
						s.checkLanguage();
					}
				}

				//apply language-id results on this thread
				Runnable done;
				// Language-id callbacks only enqueue; Speaker fields are changed only on this
				// thread.
				while ((done = lidResults.poll()) != null) {
					done.run();
				}

				//close the streams of people who stopped, and seal sentences that went quiet
				for (int i = 0; i < speakers.size(); i++) {
					Speaker s = speakers.valueAt(i);
					long silence = now - s.lastVoice;
					if (s.stream != null && silence > CLOSE_AFTER_SILENCE) {
						s.stream.close();
						s.stream = null;
						open--;
						s.endSentence();
						// Also bumps generation, so a pending language-id result for the closed
						// stream is ignored.
						s.opened();           //reset language-id state
					} else if (s.stream != null && silence > SENTENCE_AFTER_SILENCE && s.settled && !s.text.isEmpty()) {
						s.endSentence();
						//the next sentence continues on the same stream after the committed text
						s.from = s.committedLength;
					}
				}
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException ignored) {
		} catch (Throwable e) {
			FileLog.e("Dictation: live captions", e);
		} finally {
			for (int i = 0; i < speakers.size(); i++) {
				Speaker s = speakers.valueAt(i);
				if (s.stream != null) {
					s.stream.close();
					s.stream = null;
				}
				s.endSentence();
			}
		}
	}

	private static float rms(byte[] packet, int pos, int len) {
		int count = len / Short.BYTES;
		if (count == 0) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < count; i++) {
			// The low byte is masked; the high byte keeps its sign, giving a signed 16-bit sample.
			short v = (short) ((packet[pos + i * 2] & 0xff) | (packet[pos + i * 2 + 1] << 8));
			sum += (double) v * v;
		}
		return (float) Math.sqrt(sum / count);
	}

	private final class Speaker implements DictationAsr.Stream.Listener {
		final int ssrc;
		long id;
		final byte[] preRoll = new byte[PRE_ROLL];
		int preRollSize;
		String text = "";
		int committedLength; //length of the stream's committed text
		boolean settled; //whether the last update had no pending partial
		int from; //start of this caption within the committed text
		long lastVoice;
		int texts; //number of onText calls
		DictationAsr.Stream stream;
		//speech since the stream opened, fed to language id; sentence is the
		//current sentence's audio, replayed into a new stream on a language switch
		final ByteArrayOutputStream speech = new ByteArrayOutputStream();
		final ByteArrayOutputStream sentence = new ByteArrayOutputStream();
		int lidStep, lidLastSize, lidCounted, generation;
		boolean lidBusy, lidSure;
		String lang, rival;
		int rating, rivalRating;

		Speaker(int ssrc) {
			this.ssrc = ssrc;
		}

		//a new stream: drop collected audio and restart language detection
		void opened() {
			generation++;
			speech.reset();
			sentence.reset();
			// -1 disables language id when auto-detect is off.
			lidStep = autoDetect ? 0 : -1;
			lidLastSize = 0;
			lidCounted = 0;
			lidSure = false;
		}

		void heard(byte[] packet, int pos, int len) {
			if (lidStep >= 0 && DictationLid.isReady()) {
				if (speech.size() > LID_MAX_BYTES) {
					lidStep = -1; //too much speech collected: stop language detection
					speech.reset();
					sentence.reset();
					return;
				}
				speech.write(packet, pos, len);
				sentence.write(packet, pos, len);
			}
		}

		void keepPreRoll(byte[] packet, int pos, int len) {
			if (len >= PRE_ROLL) {
				System.arraycopy(packet, pos + len - PRE_ROLL, preRoll, 0, PRE_ROLL);
				preRollSize = PRE_ROLL;
			} else {
				// Keeps the newest bytes: with 12000 held and len 6000, keep is 10000, the last
				// 10000 bytes move to the front and the packet fills 10000..16000.
				int keep = Math.min(preRollSize, PRE_ROLL - len);
				System.arraycopy(preRoll, preRollSize - keep, preRoll, 0, keep);
				System.arraycopy(packet, pos, preRoll, keep, len);
				preRollSize = keep + len;
			}
		}

		@Override
		public void onText(String committed, String partial, boolean settled) {
			texts++;
			// Keeps substring(from) in range when the stream's committed text got shorter.
			if (from > committed.length()) {
				from = 0; //the committed text shrank: start from its beginning
			}
			committedLength = committed.length();
			this.settled = partial.isEmpty();
			//one caption must not grow forever: post it once it passes MAX_SENTENCE chars
			//and continue with a new caption
			String c = committed.substring(from).trim();
			if (c.length() > MAX_SENTENCE && partial.isEmpty()) { //never cut a word that's still changing
				post(id, c, true);
				// The posted text is final; the rest goes under a new id.
				id = nextId++;
				from = committed.length();
				c = "";
				sentence.reset(); //the caption boundary is the new sentence's start
			}
			String t = DictationAsr.concat(c, partial, settled);
			// Only changed text is posted.
			if (!t.equals(text)) {
				text = t;
				post(id, t, false);
			}
		}

		@Override
		public void onEndOfTurn() {
			endSentence();
			// A new turn restarts the stream's text, so offsets restart too.
			committedLength = 0;
			from = 0;
		}

		void endSentence() {
			if (!text.isEmpty()) {
				post(id, text, true);
				text = "";
			}
			// A new id is taken even when nothing was posted.
			id = nextId++;
			sentence.reset();
		}

		//run language id on enough new speech; results are handled on the reader thread
		void checkLanguage() {
			if (lidStep < 0 || lidBusy || stream == null || !DictationLid.isReady()) {
				return;
			}
			int size = speech.size();
			if (size - lidLastSize < LID_MIN_NEW_BYTES) { //spend the next checks on new speech
				return;
			}
			lidLastSize = size;
			lidBusy = true;
			final int gen = generation;
			DictationLid.predict(speech.toByteArray(), DictationLid.STEPS[lidStep], (probs, ms, speechMs) ->
					lidResults.add(() -> {
						lidBusy = false;
						//ignore results for a replaced stream
						if (gen != generation || stream == null || probs == null) {
							return;
						}
						lidStep = DictationLid.nextStep(speechMs);
						if (lidStep < 0) {
							speech.reset();   //detection done
							sentence.reset();
						}
						onLanguage(DictationLid.verdict(probs, DictationLid.minConfidence(speechMs)), speechMs, ms);
					}));
		}

		private void onLanguage(DictationLid.Verdict v, int speechMs, long ms) {
			DictationAsr.Route current = stream.route();
			FileLog.d("Dictation: live captions " + ssrc + ": tinylid " + speechMs + " ms speech in " + ms + " ms: " + v + " (" + current + ")");
			if (v == null || !v.sure) {
				return; //only act on sure verdicts
			}
			DictationAsr.Route r = DictationAsr.routeForCaptions(v.lang, current);
			if (r == null) {
				return; //no captions route for this language: keep the current one
			}
			// Example: verdicts at 3000 then 5000 ms of speech add 3000 and then 2000.
			int heard = Math.max(0, speechMs - lidCounted); //the checker re-sends the whole utterance: count each second of speech once
			lidCounted = Math.max(lidCounted, speechMs);
			// Same model and languages means no switch is needed.
			if (r.model == current.model && r.langs.equals(current.langs)) {
				lidSure = true; //the current route covers the language
				if (!v.lang.equals(lang)) {
					//a different language on the same route: restart its rating
					rating = 0;
				}
				lang = v.lang;
				rating = Math.min(RATING_MAX, rating + heard);
				rival = null;
				rivalRating = 0;
				return;
			}
			//a rival language must build up enough rating before the stream switches
			if (lidSure && v.p < 0.8f) {
				return; //once sure, only a confident rival counts
			}
			if (!v.lang.equals(rival)) {
				rival = v.lang;
				rivalRating = 0;
			}
			rivalRating = Math.min(RATING_MAX, rivalRating + heard);
			// Integer division: with rating 8000 the rival needs 2000 ms; with rating 0 the first
			// sure rival verdict passes.
			if (rivalRating < rating / RATING_SWITCH_SHARE) {
				FileLog.d("Dictation: live captions " + ssrc + ": staying in " + lang + " (" + rating + " ms), " + rival + " has " + rivalRating + " ms");
				return;                 //not yet
			}
			if (!DictationAsr.isLoaded(r.model)) {
				// rivalRating is kept, so a later verdict switches once the model has loaded.
				AndroidUtilities.runOnUIThread(() -> DictationAsr.whenReady(r.model, ok -> {})); //warm the target up, keep transcribing with what's loaded
				return;
			}
			// The new stream is opened before the old one is discarded, so a failed open keeps
			// transcribing on the current stream.
			DictationAsr.Stream replay = DictationAsr.Stream.open(r, this);
			if (replay == null) {
				return;
			}
			lidSure = true;
			lang = v.lang;
			// The winner keeps the rating it built up as a rival.
			rating = rivalRating;
			rival = null;
			rivalRating = 0;
			// SAMPLE_RATE * 2 / 1000 is 32 bytes per ms.
			FileLog.d("Dictation: live captions " + ssrc + ": replaying " + sentence.size() / (SAMPLE_RATE * Short.BYTES / 1000) + " ms in " + r);
			stream.discard();
			stream = replay;
			//the new stream starts with empty text
			committedLength = 0;
			from = 0;
			//replay the current sentence; clear the caption if that produced no text
			int before = texts;
			byte[] replayed = sentence.toByteArray();
			stream.push(replayed, 0, replayed.length);
			// No onText arrived during the replay: clear the old caption, which the new stream
			// will not overwrite.
			if (texts == before && !text.isEmpty()) {
				text = "";
				post(id, "", false);
			}
		}

		void post(long id, String text, boolean endOfSentence) {
			AndroidUtilities.runOnUIThread(() -> {
				// Captions still queued after stop() are dropped, including the ones from the
				// final endSentence() calls.
				if (running) {
					listener.onCaption(ssrc, id, text, endOfSentence);
				}
			});
		}
	}
}
