package org.telegram.ui.Dictation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.telegram.messenger.FileLog;

public class DictationRecognizer {

	public interface Listener {
		void onText(String text);
		default void onText(String text, int stableLen) { onText(text); }
		void onLevel(float level);
		void onStopped(String text, String error);
		// Fired when the shown language changes.
		default void onLanguage(String lang) {}
		// Fired after tinylid predicts (show-detected mode): one probability per language in langs,
		// plus the measured speech length.
		default void onDetected(String[] langs, float[] p, int speechMs) {}
	}

	// Id of the current (simulated) session.
	private int sessionSeq;
	private boolean stopRequested;
	private boolean finished;

	private static final String[][] SCRIPT = {
			{"hey guys how are you",
					"Hey guys, how are you?"},
			{"what do you think about this new feature | I recorded it this morning on my way to the office",
					"!I recorded it this morning on my way to the office."},
			// silent session: ends with no match
			{"~",
					""},
			{"I think dictation looks really nice now and the text keeps every word even when I pause for a while",
					"I think dictation looks really nice now, and the text keeps every word even when I pause for a while."},
			{"let's test it a bit more | then ship it to everyone this week if nobody finds a problem",
					"!Then ship it to everyone this week if nobody finds a problem."},
	};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final int currentAccount;
	private final long dialogId;
	private final boolean simulated;
	private final Listener listener;
	private final DictationTranscript transcript = new DictationTranscript();

	private ArrayList<String> candidates = new ArrayList<>();
	private String shownLanguage;
	private boolean forceDownload;

	public void setForceDownload(boolean forceDownload) {
		this.forceDownload = forceDownload;
	}

	public boolean isSimulated() {
		return simulated;
	}

	// ---- tinyasr: owns the microphone ----
	private boolean asrRoute;
	private DictationAsr.Route route;
	private DictationAudio audio;
	private DictationAsr.Session asr;
	private int asrEpoch;
	private String asrText = "";
	private boolean asrStarted;
	private int asrLidStep;          // index of the next step in ASR_LID_STEPS at which we ask tinylid
	private long asrLidLastSpeechAt; // when speech last grew; 0 = no speech heard yet
	private int asrLidPrevSpeechMs;  // measured speech at the previous tick
	private int asrLidAnsweredMs;    // speech length tinylid last answered for
	private float[] asrLidLastProbs; // last non-null tinylid vector
	private int asrLidLastSize;      // how many audio bytes tinylid has already seen
	private boolean asrLidBusy;
	private boolean asrLidFinal;     // the final tinylid call at stop has already been issued
	private boolean asrLidConfirmed; // language already confirmed by tinylid
	private boolean asrLid;          // tinylid works in this session
	private String asrRouteKey;      // key of the route the current session runs on
	// Snapshots of sessions per route: switching back to a route continues from its snapshot.
	private final HashMap<String, DictationAsr.Session.Snapshot> savedText = new HashMap<>();

	private static final int[] ASR_LID_STEPS = {1000, 2000, 5000, 10000};
	private static final int LID_MIN_NEW_BYTES = 16000; // minimum new audio between tinylid checks
	private static final long LID_PERIOD = 700;         // audio check period
	// Silence after speech long enough to start the first decoder before the first step.
	private static final long ASR_LID_SHORT_PAUSE_MS = 2000;
	private static final int ASR_LID_PAUSE_GROWTH_MS = 100; // speech growth that counts as "still talking"

	// ---- simulation clock ----
	private long simStart;
	private long simClock;
	private long simTalkUntil;

	public DictationRecognizer(Context context, int currentAccount, long dialogId, boolean simulated, Listener listener) {
		this.context = context.getApplicationContext();
		this.currentAccount = currentAccount;
		this.dialogId = dialogId;
		this.simulated = simulated;
		this.listener = listener;
		transcript.setLog(message -> FileLog.d("Dictation: " + message));
	}

	// Audio source captured elsewhere, used instead of opening our own.
	private DictationAudio externalAudio;

	public void useExternalAudio(DictationAudio audio) {
		externalAudio = audio;
	}

	// Position of tinyasr in the audio buffer; -1 when there is no session yet.
	public int feedPosition() {
		DictationAsr.Session a = asr;
		return a != null ? a.position() : -1;
	}

	// Opens the microphone ahead of start(), so that speech is captured while the model loads.
	public void prepareCapture() {
		// Safe to call again: it does nothing once audio exists, after finish, or in simulation.
		if (simulated || audio != null || finished) return;
		if (externalAudio != null) {
			audio = externalAudio;
			audio.setLevelListener(level -> handler.post(() -> {
				if (!finished) listener.onLevel(level);
			}));
			// External audio is kept even if route is null; start then finishes with "speech
			// recognition unavailable".
			route = DictationAsr.route(DictationLanguages.collect(context, currentAccount, dialogId));
			return;
		}
		route = DictationAsr.route(DictationLanguages.collect(context, currentAccount, dialogId));
		if (route == null) return;
		audio = new DictationAudio();
		// Levels are posted to the main handler and dropped once finished.
		if (!audio.start(level -> handler.post(() -> {
			if (!finished) listener.onLevel(level);
		}))) {
			FileLog.d("Dictation: own audio capture unavailable");
			audio = null;
		}
	}

	public void start() {
		FileLog.d("Dictation: start " + (simulated ? "SIMULATED" : "real") + " sdk=" + Build.VERSION.SDK_INT +
				" locale=" + Locale.getDefault() + (audio != null ? " (captured " + audio.size() / 32 + " ms already)" : ""));
		if (simulated) {
			startSimulation();
			return;
		}
		if (audio == null) prepareCapture();
		candidates = DictationLanguages.collect(context, currentAccount, dialogId);
		if (route == null) {
			finish("speech recognition unavailable");
			return;
		}
		if (audio == null) {
			finish("microphone error");
			return;
		}
		asrRoute = true;
		startAsr();
	}

	public void stop() {
		if (finished) return;
		stopRequested = true;
		FileLog.d("Dictation: stop requested (session " + sessionSeq + ")");
		if (simulated) {
			simStop();
			return;
		}
		if (asrRoute) {
			stopAsr();
			return;
		}
		finish(null);
	}

	public void cancel() {
		// Set first, so any callback that is still queued or running returns without reporting.
		// cancel never calls onStopped.
		finished = true;
		handler.removeCallbacksAndMessages(null);
		if (asr != null) asr.cancel();
		closeAudio();
	}

	// ---- common finish: speech text always goes through onStopped ----

	private void finish(String error) {
		if (finished) return;
		// Set before the callbacks are removed and onStopped is called, so finish runs at most
		// once.
		finished = true;
		handler.removeCallbacksAndMessages(null);
		if (asr != null) asr.cancel();
		closeAudio();
		// The ASR path reports asrText; only the simulation uses the transcript.
		String text = asrRoute ? asrText : transcript.text();
		FileLog.d("Dictation: finish error=" + error + " sessions=" + sessionSeq + " chars=" + text.length());
		listener.onStopped(text, error);
	}

	private void emit() {
		listener.onText(transcript.text());
	}

	// ---- asr ----

	private void startAsr() {
		asrLid = DictationAsr.isAutoDetect();
		if (asrLid) {
			if (forceDownload) DictationLid.ensureManual(context);
			else DictationLid.ensureForAsr(context);
			if (!DictationAsr.isHighPerformance()) {
				// Single-language route: first keyboard language with a route, else the last sure language.
				DictationAsr.Route localRoute = null;
				for (String tag : DictationLanguages.keyboard(context)) {
					String lang = Locale.forLanguageTag(tag).getLanguage();
					if (TextUtils.isEmpty(lang)) continue;
					localRoute = DictationAsr.routeFor(lang, route);
					if (localRoute != null) break;
				}
				if (localRoute == null) {
					String last = DictationLid.lastLanguage();
					if (last != null) localRoute = DictationAsr.routeFor(last, route);
				}
				// Without a keyboard or remembered match, the session narrows to the route's first
				// language.
				route = localRoute != null ? localRoute
						: new DictationAsr.Route(route.model, route.first(), route.candidates);
			} else {
				// Prefer the route of the last sure language, if any.
				String last = DictationLid.lastLanguage();
				DictationAsr.Route last_route = last != null ? DictationAsr.routeFor(last, route) : null;
				if (last_route != null) route = last_route;
			}
			// Detection only runs while auto-detect is on; setLanguage removes this tick.
			handler.postDelayed(asrLidTick, LID_PERIOD);
		} else {
			shownLanguage(route.first());
		}
		FileLog.d("Dictation: tinyasr route: " + route + " (candidates " + candidates + ", last sure " + DictationLid.lastLanguage() + ")");
		// A model that is neither loaded nor downloaded waits for tinylid before being downloaded.
		boolean preload = asrLid && !DictationAsr.isLoaded(route.model) && !DictationAsr.isDownloaded(route.model);
		if (preload) {
			FileLog.d("Dictation: tinyasr: waiting for tinylid before downloading " + route.model.name);
		} else {
			runAsr(route);
		}
	}

	private static String routeKey(DictationAsr.Route route) {
		return route.model.name + ":" + route.langs;
	}

	private void runAsr(DictationAsr.Route route) {
		runAsr(route, forceDownload);
	}

	private void runAsr(DictationAsr.Route route, boolean force) {
		asrStarted = true;
		// Each run bumps the epoch, and every callback captured for an older epoch returns early,
		// so a replaced run can never write text, finish the session or start a decoder.
		final int epoch = ++asrEpoch;
		this.route = route;
		final String key = routeKey(route);
		DictationAsr.whenReady(route.model, force, ok -> {
			if (finished || epoch != asrEpoch) return;
			if (!ok) {
				finish("speech model download failed");
				return;
			}
			if (asr != null) {
				// Keep the progress of the replaced session so that it can be restored later.
				if (!DictationAsr.isHighPerformance() && asrRouteKey != null) {
					DictationAsr.Session.Snapshot saved = asr.snapshot();
					if (saved != null) {
						DictationAsr.Session.Snapshot prev = savedText.get(asrRouteKey);
						// Keeps the snapshot that reached furthest into the audio, so returning to
						// a route never loses progress.
						if (prev == null || saved.pos >= prev.pos) savedText.put(asrRouteKey, saved);
					}
				}
				asr.cancel();
			}
			DictationAsr.Session.Snapshot restore = !DictationAsr.isHighPerformance() ? savedText.get(key) : null;
			asrRouteKey = key;
			asr = new DictationAsr.Session(audio, route, restore, (committed, partial, join, openLen) -> {
				if (finished || epoch != asrEpoch) return;
				asrText = DictationAsr.concat(committed, partial, join);
				// The language is shown only once some non-blank text exists.
				if (!asrText.trim().isEmpty()) {
					String heard = asr != null ? asr.heardLanguage() : null;
					shownLanguage(heard != null ? heard : route.first());
				}
				// Length of the text that will not be rewritten any more.
				int stable = openLen <= 0 ? committed.length()
						: DictationAsr.concat(committed, partial.substring(0, openLen), join).length();
				// After stop the text is still tracked in asrText for onStopped, but it is no
				// longer pushed live.
				if (!stopRequested) listener.onText(asrText, stable);
			});
			if (restore != null) {
				FileLog.d("Dictation: tinyasr: restored " + key + " (" + restore.text.length() +
						" chars) from " + (restore.pos / 32) + " ms");
			}
			asr.start(restore != null ? restore.pos : 0);
			// Stop arrived while the model was loading; the new session is started first so it can
			// flush what was already captured, then finished.
			if (stopRequested) finishAsr();
		});
	}

	// ---- manual language switch while recording ----
	public void setLanguage(String language) {
		if (finished || !asrRoute || audio == null) return;
		DictationAsr.Model model = DictationAsr.modelOf(language);
		if (model == null) return; // language not supported at all: nothing changes
		// Turns off detection for the rest of the session, including the final call at stop.
		asrLid = false; // the manual choice wins over tinylid
		handler.removeCallbacks(asrLidTick);
		shownLanguage(language);
		// Forces a download, since the user picked this language explicitly.
		runAsr(new DictationAsr.Route(model, language, candidates), true);
	}

	private void shownLanguage(String language) {
		// Repeats of the same language, as judged by sameLanguage, fire no onLanguage.
		if (language != null && !DictationLanguages.sameLanguage(language, shownLanguage)) {
			shownLanguage = language;
			listener.onLanguage(language);
		}
	}

	private void stopAsr() {
		// A final tinylid call is skipped when detection is off, already confirmed, already
		// issued, unavailable, or there is no audio.
		if (!asrLid || asrLidConfirmed || asrLidFinal || !DictationLid.isReady() || audio == null) {
			// Recognition never started: try the keyboard language.
			if (!asrStarted) {
				DictationAsr.Route fallback = keyboardFallbackRoute();
				if (fallback != null) {
					if (audio != null) audio.stop();
					shownLanguage(fallback.first());
					runAsr(fallback);
					return;
				}
			}
			finishAsr();
			return;
		}
		asrLidFinal = true;
		// Final language decision on everything recorded so far.
		final int epoch = asrEpoch;
		// Capture stops before copying, so pcm holds the whole recording.
		audio.stop();
		final byte[] pcm = audio.copy(0, audio.size());
		DictationLid.Result apply = (p, ms, speechMs) -> {
			if (finished || epoch != asrEpoch) return;
			detected(p, speechMs);
			// At stop the confidence floor is capped at 0.6, the same as after a pause.
			float lidMin = Math.min(0.6f, DictationLid.minConfidence(speechMs));
			DictationLid.Verdict v = DictationLid.verdict(p, lidMin);
			DictationAsr.Route decided = null;
			if (v != null && v.sure) {
				decided = asrStarted ? DictationAsr.routeFor(v.lang, route)
						: DictationAsr.routeForCaptions(v.lang, route);
				if (decided != null) {
					DictationLid.saveLanguage(v.lang);
					shownLanguage(v.lang);
				}
			} else if (v != null && !("other".equals(v.lang) && v.p >= 0.6f)) {
				// Not sure: pick the best route among the probabilities.
				DictationAsr.Route rightNow = DictationAsr.routeAmong(DictationLid.languages(), p, route);
				// Weak phones use a single-language route.
				if (rightNow != null && !DictationAsr.isHighPerformance() && rightNow.langs.indexOf(',') >= 0) {
					rightNow = new DictationAsr.Route(rightNow.model, rightNow.first(), rightNow.candidates);
				}
				decided = rightNow;
				if (decided != null) shownLanguage(decided.first());
			}
			FileLog.d("Dictation: tinyasr stop: tinylid " + speechMs + " ms speech in " + ms + " ms: " + v + " → " + (decided != null ? decided : "-"));
			// A confident "other" (0.6 or more) means the speech matches no supported language, so
			// the keyboard fallback is not used.
			boolean confidentOther = v != null && "other".equals(v.lang) && v.p >= 0.6f;
			// Decoding already runs on the decided route: no need to restart it.
			boolean samePath = decided != null && asrStarted
					&& decided.model == route.model && decided.langs.equals(route.langs);
			// Without a running decoder, a route is started only for at least 1 s of speech.
			// Restarting on the route already decoding would discard its progress.
			if (decided != null && (asrStarted || speechMs >= 1000) && !samePath) {
				runAsr(decided);
			} else if (!asrStarted && !confidentOther) {
				// Recognition never started: fall back to the keyboard language.
				DictationAsr.Route fallback = keyboardFallbackRoute();
				if (fallback != null) {
					shownLanguage(fallback.first());
					runAsr(fallback);
					return;
				}
				finishAsr();
			} else {
				finishAsr();
			}
		};
		int lidMs = asrStarted ? 500 : 1000;
		if (asrLidLastProbs == null) {
			DictationLid.predict(pcm, lidMs, asrLidLanguages(), apply);
		} else {
			// No new speech since the last answer: reuse it instead of predicting again.
			DictationLid.measureSpeech(pcm, (Integer speechMs) -> {
				if (finished || epoch != asrEpoch) return;
				// Speech has not grown past the last answered length, so the cached vector is
				// reused and the reported time is 0.
				if (speechMs <= asrLidAnsweredMs) {
					apply.done(asrLidLastProbs, 0, asrLidAnsweredMs);
				} else {
					DictationLid.predict(pcm, lidMs, asrLidLanguages(), apply);
				}
			});
		}
	}

	// Route for the first keyboard language that has a model.
	private DictationAsr.Route keyboardFallbackRoute() {
		for (String tag : DictationLanguages.keyboard(context)) {
			String lang = Locale.forLanguageTag(tag).getLanguage();
			if (TextUtils.isEmpty(lang)) continue;
			DictationAsr.Model model = DictationAsr.modelOf(lang);
			if (model != null) return new DictationAsr.Route(model, lang, candidates);
		}
		return null;
	}

	private void finishAsr() {
		if (asr == null) {
			if (audio != null) audio.stop();
			// A pending runAsr finishes on its own once the model is ready.
			if (!asrStarted) {
				finish(null);
			}
			return;
		}
		// finish runs once the session has flushed its last text.
		asr.finish(() -> finish(null));
	}

	// ---- language identification ----

	private void detected(float[] p, int speechMs) {
		if (p == null || !DictationAsr.isShowDetected()) return;
		listener.onDetected(DictationLid.languages(), p, speechMs);
	}

	private void onAsrLid(float[] p, long ms, int speechMs, boolean pause) {
		if (finished || stopRequested) return;
		detected(p, speechMs);
		float lidMin = DictationLid.minConfidence(speechMs);
		if (pause) lidMin = Math.min(0.6f, lidMin);
		DictationLid.Verdict v = DictationLid.verdict(p, lidMin);
		FileLog.d("Dictation: tinyasr: tinylid " + speechMs + " ms speech in " + ms + " ms: " + v + " (route " + route + ")");
		if (v != null && v.sure) {
			// Before the first decoder, a sure answer is used only after a short pause or 1 s of speech.
			if (!asrStarted && !pause && speechMs < 1000) return;
			DictationAsr.Route decided = asrStarted ? DictationAsr.routeFor(v.lang, route)
					: DictationAsr.routeForCaptions(v.lang, route);
			if (decided == null) return;
			if (asrStarted && decided.model == route.model && decided.langs.equals(route.langs)) {
				// Already decoding on this route: just confirm the language.
				asrLidConfirmed = true;
				DictationLid.saveLanguage(v.lang);
				shownLanguage(v.lang);
				return;
			}
			// After a confirmation, a different route needs p of at least 0.8, so the decoder is
			// not bounced between languages.
			if (asrLidConfirmed && v.p < 0.8f) return; // once confirmed, switch only on a very sure answer
			asrLidConfirmed = true;
			DictationLid.saveLanguage(v.lang);
			shownLanguage(v.lang);
			FileLog.d("Dictation: tinyasr: switching to " + decided);
			runAsr(decided);
			return;
		}
		// Not sure after a short pause: start the first decoder on the best guess anyway.
		if (pause && !asrStarted) {
			// A confident "other" starts nothing, and the next check may still decide.
			if (v != null && "other".equals(v.lang) && v.p >= 0.6f) return;
			DictationAsr.Route decided = v != null ? DictationAsr.routeAmong(DictationLid.languages(), p, route) : null;
			// Weak phones use a single-language route.
			if (decided != null && !DictationAsr.isHighPerformance() && decided.langs.indexOf(',') >= 0) {
				decided = new DictationAsr.Route(decided.model, decided.first(), decided.candidates);
			}
			if (decided == null) decided = keyboardFallbackRoute();
			if (decided != null) {
				shownLanguage(decided.first());
				FileLog.d("Dictation: tinyasr: starting after short pause with " + decided);
				runAsr(decided);
			}
		}
	}

	// ---- transcript edits ----

	private void handlePartial(int id, String text) {
		if (finished) return;
		if (transcript.onPartial(id, text) && !stopRequested) emit();
	}

	private void handleFinal(int id, String text) {
		if (finished) return;
		boolean live = transcript.isOpen(id);
		FileLog.d("Dictation: session " + id + " final " + DictationTranscript.clip(text) + (live ? "" : " (stale)"));
		// Finals for sessions that are no longer open are dropped, so they cannot overwrite newer
		// text.
		if (!live) return;
		if (transcript.onFinal(id, text)) emit();
		if (stopRequested) finish(null);
	}

	private void handleNoMatch(int id) {
		if (finished) return;
		// A no-match for the current sessionSeq is accepted even when the transcript has no open
		// session for it.
		boolean live = transcript.isOpen(id) || id == sessionSeq;
		FileLog.d("Dictation: session " + id + " no match" + (live ? "" : " (stale, ignored)"));
		if (!live) return;
		transcript.endSession(id, "no match");
		emit();
		if (stopRequested) finish(null);
	}

	private void closeAudio() {
		if (audio != null) {
			audio.stop();
			audio = null;
		}
	}

	// ---- simulation ----
	//
	// Plays SCRIPT as partials word by word; '|' separates sentences, '~' is a silent session,
	// and a final starting with '!' drops the '!'.

	private void at(long delayMs, Runnable r) {
		// Delays accumulate: each call schedules relative to the previous one. For example,
		// at(500), at(0) and at(200) fire at 500, 500 and 700 ms after start.
		simClock += delayMs;
		handler.postAtTime(() -> {
			if (!finished) r.run();
		}, SystemClock.uptimeMillis() + simClock);
	}

	private final Runnable simLevel = new Runnable() {
		@Override
		public void run() {
			if (finished) return;
			long now = SystemClock.elapsedRealtime();
			long t = now - simStart;
			// Idle level is 0.04 ± 0.03. While talking it is about 0.45 with swings of up to 0.28
			// plus up to 0.12 noise, then clamped to 0–1.
			float level = (float) Math.sin(t / 90.0) * 0.03f + 0.04f;
			if (now < simTalkUntil) {
				level = (float) Math.sin(t / 61.0) * 0.28f * (float) Math.sin(t / 173.0 + 1.3) + 0.45f
						+ (float) Math.random() * 0.12f;
			}
			listener.onLevel(Math.max(0, Math.min(1, level)));
			handler.postDelayed(this, 50);
		}
	};

	private void startSimulation() {
		simStart = SystemClock.elapsedRealtime();
		simClock = 0;
		handler.post(simLevel);
		// Empty event: it only moves the simulation clock, giving a 500 ms lead-in before the
		// first session.
		at(500, () -> {
		});
		for (int s = 0; s < SCRIPT.length; s++) {
			final int id = s + 1;
			final String spoken = SCRIPT[s][0];
			String expected = SCRIPT[s][1];
			// The first session opens straight after the lead-in; later ones open 140 ms after the
			// previous final.
			at(s == 0 ? 0 : 140, () -> {
				sessionSeq = id;
				transcript.beginSession(id);
				FileLog.d("Dictation: session " + id + " start (simulated)");
			});
			// Runs just after session 3 opens, so this final for session 2 is logged as stale and
			// ignored.
			if (s == 2) {
				// Late final for session 2, which is no longer open.
				final String late = "I recorded it this morning on my way to the office.";
				at(60, () -> handleFinal(2, late));
			}
			if (spoken.equals("~")) {
				// Silent session: ends with no match.
				at(5000, () -> handleNoMatch(id));
				continue;
			}
			String[] partials = spoken.split(" \\| ");
			for (String sentence : partials) {
				String[] words = sentence.split(" ");
				StringBuilder cur = new StringBuilder();
				for (int w = 0; w < words.length; w++) {
					if (w > 0) cur.append(' ');
					cur.append(words[w]);
					final String display = cur.toString();
					long dt = 0;
					if (s == 3) {
						// Session 4: a slow speaker with pauses between words.
						dt += words[w].equals("now") ? 300
								: words[w].equals("text") ? 800
								: words[w].equals("word") ? 1100
								: words[w].equals("pause") ? 1500 : 0;
					}
					// For example, "hey" waits 170 + 3 × 24 = 242 ms plus up to 60 ms of jitter.
					dt += 170 + words[w].length() * 24 + (long) (Math.random() * 60);
					// Some words first appear misheard and are corrected by the next partial.
					boolean revise = words[w].equals("feature") || words[w].equals("office");
					if (revise) {
						String wrong = display.substring(0, display.length() - words[w].length())
								+ (words[w].equals("feature") ? "feet" : "offers");
						at(dt, () -> {
							// Each word keeps the simulated level in the talking range for 400 ms.
							simTalkUntil = SystemClock.elapsedRealtime() + 400;
							handlePartial(id, wrong);
						});
						// The correct word replaces the misheard one 180 ms later.
						at(180, () -> handlePartial(id, display));
					} else {
						at(dt, () -> {
							simTalkUntil = SystemClock.elapsedRealtime() + 400;
							handlePartial(id, display);
						});
					}
				}
				// Empty event: a 650 ms gap after each sentence.
				at(650, () -> {
				});
			}
			String f = expected.startsWith("!") ? expected.substring(1) : expected;
			at(900, () -> handleFinal(id, f));
		}
		// The script stops itself 1.3 s after the last final.
		at(1300, () -> {
			stopRequested = true;
			finish(null);
		});
	}

	private void simStop() {
		// End the current session and finish shortly after.
		handler.removeCallbacksAndMessages(null);
		transcript.endSession(sessionSeq, "stop");
		emit();
		// The closing text is emitted first, then finish follows 350 ms later.
		handler.postDelayed(() -> finish(null), 350);
	}

	public int[] wordTimings() {
		DictationAsr.Session a = asr;
		return a != null ? a.committedTimings() : null;
	}

	// ---- periodic tinylid check while recording ----
	private final Runnable asrLidTick = new Runnable() {
		@Override
		public void run() {
			if (finished || stopRequested) return;
			// Rescheduled before the early returns so the tick keeps running while tinylid is busy
			// or not yet ready.
			handler.postDelayed(this, LID_PERIOD);
			if (asrLidBusy || !DictationLid.isReady()) return;
			int heard = audio.size();
			// At 32 bytes per ms, 16000 bytes is 500 ms of new audio since the last check.
			if (heard - asrLidLastSize < LID_MIN_NEW_BYTES) return; // not enough new audio
			// Recorded before the async calls so the next tick measures growth from this point.
			asrLidLastSize = heard;
			asrLidBusy = true;
			final byte[] pcm = audio.copy(0, heard);
			DictationLid.measureSpeech(pcm, speechMs -> {
				if (finished || stopRequested) {
					asrLidBusy = false;
					return;
				}
				long now = SystemClock.elapsedRealtime();
				if (speechMs > 0 && (asrLidLastSpeechAt == 0
						|| speechMs - asrLidPrevSpeechMs >= ASR_LID_PAUSE_GROWTH_MS)) {
					asrLidLastSpeechAt = now;
				}
				boolean step = asrLidStep >= 0 && asrLidStep < ASR_LID_STEPS.length && speechMs >= ASR_LID_STEPS[asrLidStep];
				// Speech stopped growing after at least the first step, with new speech since the last answer.
				boolean pause = speechMs >= ASR_LID_STEPS[0]
						&& speechMs - asrLidPrevSpeechMs < ASR_LID_PAUSE_GROWTH_MS
						&& speechMs - asrLidAnsweredMs >= ASR_LID_PAUSE_GROWTH_MS;
				// Before any decoder: speech shorter than the first step followed by a long enough silence.
				boolean pauseNow = !asrStarted && speechMs > 0 && speechMs < ASR_LID_STEPS[0]
						&& asrLidLastSpeechAt > 0 && now - asrLidLastSpeechAt >= ASR_LID_SHORT_PAUSE_MS
						&& speechMs - asrLidAnsweredMs >= ASR_LID_PAUSE_GROWTH_MS;
				// Updated only after pause and pauseNow are computed, because both compare against
				// the previous tick.
				asrLidPrevSpeechMs = speechMs;
				if (!step && !pause && !pauseNow) {
					asrLidBusy = false;
					return;
				}
				final boolean wasPauseNow = pauseNow;
				final boolean wasPause = pause;
				final boolean wasStep = step;
				DictationLid.predict(pcm, 0, asrLidLanguages(), (p, ms, vadMs) -> {
					// Cleared even when the prediction fails, otherwise no later tick could ever
					// ask again.
					asrLidBusy = false;
					if (p == null) return;
					asrLidAnsweredMs = vadMs;
					asrLidLastProbs = p;
					// For example, vadMs 2300 gives index 2 (the 5000 step), and vadMs 12000 gives
					// 4, which ends the step calls.
					asrLidStep = nextAsrLidStep(vadMs);
					FileLog.d("Dictation: tinyasr: tinylid " + (wasPauseNow ? "after a short pause" : wasPause && !wasStep ? "after a pause" : "at a step"));
					// Only the short-pause case lowers the confidence floor in onAsrLid; a step or
					// a pause after the first step is judged at the normal threshold.
					onAsrLid(p, ms, vadMs, wasPauseNow);
				});
			});
		}
	};

	// Languages for the current tinylid call: all supported ones before decoding starts,
	// afterwards only those related to the route.
	private String asrLidLanguages() {
		return !asrStarted
				? DictationAsr.allSupportedLidLanguages()
				: DictationAsr.lidLanguages(DictationLid.languages(), route);
	}

	// Index of the first step greater than the given speech length.
	private static int nextAsrLidStep(int vadMs) {
		for (int t = 0; t < ASR_LID_STEPS.length; t++) {
			// Strictly greater, so a step that is exactly reached counts as passed.
			if (ASR_LID_STEPS[t] > vadMs) return t;
		}
		return ASR_LID_STEPS.length; // past the last step: no more step calls
	}
}
