package org.telegram.messenger.broadcast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The broadcast engine: picks the live point, keeps up to two parts downloading at once,
 * delivers finished parts to the player, and keeps the viewer's latency near a three-second target.
 *
 * Everything outside the engine is reached through {@link Host}. One instance serves both roles:
 * a viewer hands parts to a player and follows its position; a listener loads video per part next
 * to the audio, times playback itself and re-anchors on the server's clock.
 */
public final class BroadcastController {

	private static final int STATE_IDLE = 0;
	private static final int STATE_WAITING_EDGE = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_REJOINING = 3;
	private static final int STATE_STOPPED = 4;

	public static final int NETWORK_WIFI = 0;
	public static final int NETWORK_CELLULAR = 1;
	public static final int QUALITY_THUMBNAIL = 0;
	public static final int QUALITY_MEDIUM = 1;
	public static final int QUALITY_FULL = 2;

	static final long PART_MS = 1000;
	static final long WINDOW_MS = 30_000;
	static final long START_BUFFER_MS = 2_000;
	static final long RESUME_BUFFER_MS = 2_000;

	/** Unplayed media a listener needs before the first part plays. */
	static final long LISTENER_START_BUFFER_MS = 1_000;

	/**
	 * Keep-up is measured latency against the streamer, against a three-second target that grows
	 * by one step once a stall happened.
	 */
	static final long TARGET_LATENCY_MS = 3_000;
	static final long STALL_LATENCY_STEP_MS = 1_000;
	/** Buffer the player must hold before it is sped up. */
	static final long CATCH_UP_MIN_BUFFER_MS = 1_000;
	/** Latency excess that starts and stops catch-up; the gap between them is hysteresis. */
	static final long CATCH_UP_START_MS = 500;
	static final long CATCH_UP_STOP_MS = 100;
	/** An edge reading older than this is refreshed instead of speeding up. */
	static final long CATCH_UP_EDGE_MAX_AGE_MS = 10_000;
	static final float CATCH_UP_RATE = 1.05f;
	static final long MAX_BUFFER_MS = 30_000;
	static final long EDGE_RETRY_MS = 1_000;
	static final long NOT_READY_RETRY_MS = 100;
	static final long PLAYBACK_POLL_MS = 100;
	/** Parts downloading at once. */
	static final int MAX_LOADING_SEGMENTS = 2;

	/** Bitrates assumed per quality before any part of it was measured. */
	private static final long[] SEED_BITRATES = { 300_000, 1_000_000, 3_300_000 };
	static final int BITRATE_HISTORY = 10;
	private static final long AUDIO_BITRATE = 100_000;
	/** Download-rate safety factors: up-switches need more headroom than holding. */
	static final double BW_FACTOR = 0.95;
	static final double BW_UP_FACTOR = 0.7;

	static final long ABANDON_CHECK_MS = 100;

	private final Host host;
	private final boolean listener;

	private int state = STATE_IDLE;
	private int generation;
	private final TreeMap<Long, Load> loads = new TreeMap<>();
	private int inFlightCount;

	private long deliveredEndMs = -1;
	private long pendingStartMs = -1;

	private long liveEdgeMs;
	private long liveEdgeAtMs;
	private long nextFetchMs;
	private Cancellable wakeTimer;
	private Cancellable edgeRetry;
	private Cancellable abandonTimer;
	/** At most one edge refresh request is in flight. */
	private boolean edgeRefreshInFlight;

	private long playerPositionMs = -1;
	private float playbackRate = 1f;
	private long lastLoadCompletedAtMs;
	private int lastLoadedQuality = -1;

	private int networkClass = NETWORK_WIFI;
	private final EwmaBandwidthEstimator[] estimators = new EwmaBandwidthEstimator[2];
	/** Set when abandon replaced a class's estimator, so the fresh one already counts as an estimate. */
	private final boolean[] estimateReset = new boolean[2];
	private final long[][] bitrateHistory = new long[3][BITRATE_HISTORY];
	private final int[] bitrateHistoryCount = new int[3];
	private final int[] bitrateHistoryNext = new int[3];
	private final int minQuality = QUALITY_MEDIUM;
	private int maxQuality = QUALITY_FULL;

	private final ArrayDeque<Segment> unplayed = new ArrayDeque<>();
	private Play lastPlay;
	private boolean listenerPlaying;
	/** Offset into the first delivered part, set when a listening entry point lands mid-part. */
	private int listenerStartOffsetMs;

	// Listener video state: the requested channels, with quality chosen per part.
	private final ArrayList<VideoChannelRequest> videoRequests = new ArrayList<>();
	private Map<String, Integer> latestVideoChannels;
	private final Map<String, Integer> lastVideoQuality = new HashMap<>();
	/** What the player was last handed per sender, for logging only. */
	private final Map<String, Integer> deliveredVideoQuality = new HashMap<>();
	private final ArrayList<Refetch> refetches = new ArrayList<>();

	/**
	 * Stall tracking: holdingForStall waits for a resume buffer, awaitingPlayback skips the stall
	 * check until the player plays again.
	 */
	private boolean awaitingPlayback;
	private boolean holdingForStall;

	/** How far the player is behind the live edge, or -1 while unknown. */
	long latencyMs() {
		return liveEdgeAtMs > 0 && playerPositionMs >= 0 ? edgeNowMs() - playerPositionMs : -1;
	}

	/** The current keep-up target in ms (see the TARGET_LATENCY_MS doc). */
	private long targetLatencyMs() {
		// The step is capped at one: no stalls gives 3000 ms, and any number of stalls gives 4000
		// ms.
		return TARGET_LATENCY_MS + Math.min(stallCount * STALL_LATENCY_STEP_MS, STALL_LATENCY_STEP_MS);
	}

	private void updatePlaybackRate() {
		float rate = 1f;
		long latency = latencyMs();
		// Catch-up applies only to a viewer that is playing normally: not while holding for a
		// stall, not before the player was started and not with an unknown latency.
		boolean caught = !listener && state == STATE_RUNNING && playerIsPlaying && !holdingForStall &&
				pendingStartMs < 0 && latency >= 0;
		// With one second or less of buffer the rate stays at 1, so speeding up cannot cause a
		// stall.
		if (caught && deliveredEndMs - playerPositionMs > CATCH_UP_MIN_BUFFER_MS) {
			long excess = latency - targetLatencyMs();
			// Hysteresis on the latency excess. Example at target 3000: catch-up starts above 3500
			// ms latency and, once sped up, continues until latency falls to 3100 ms or less.
			if (excess > (playbackRate > 1f ? CATCH_UP_STOP_MS : CATCH_UP_START_MS)) {
				// A stale edge is refreshed first and the current rate holds meanwhile.
				if (host.nowMs() - liveEdgeAtMs > CATCH_UP_EDGE_MAX_AGE_MS) {
					refreshEdge();
					rate = playbackRate;
				} else {
					rate = CATCH_UP_RATE;
				}
			}
		}
		// The host is told only on a change, so repeated position reports do not reset the
		// player's rate.
		if (rate != playbackRate) {
			playbackRate = rate;
			host.log("playback rate " + rate + ", latency " + latency + " ms, target " + targetLatencyMs() + " ms");
			host.setPlaybackRate(rate);
		}
	}

	float playbackRate() {
		return playbackRate;
	}

	private boolean playerIsPlaying;
	private boolean hasPlayed;

	private Cancellable listenerTimer;

	private int stallCount;
	private long rejoinStartedAtMs;

	public BroadcastController(Host host) {
		this(host, false);
	}

	/** A listener times playback itself and loads video per part next to the audio. */
	public BroadcastController(Host host, boolean listener) {
		this.host = host;
		this.listener = listener;
	}

	/** Asks the server for the live edge; nothing is loaded until it answers. */
	public void start() {
		if (state != STATE_IDLE) {
			return;
		}
		host.log("start");
		requestEdge();
	}

	/** Cancels all loads and timers. The engine is single-use afterwards. */
	public void stop() {
		if (state == STATE_STOPPED) {
			return;
		}
		host.log("stop");
		state = STATE_STOPPED;
		// Callbacks compare their captured generation, so anything answering after stop is
		// ignored.
		generation++;
		cancelLoads(true);
		cancel(wakeTimer);
		cancel(edgeRetry);
		cancel(abandonTimer);
		cancel(listenerTimer);
		edgeRetry = null;
		wakeTimer = null;
		abandonTimer = null;
		listenerTimer = null;
		unplayed.clear();
		lastPlay = null;
		listenerPlaying = false;
		cancelRefetches();
	}

	/**
	 * Replaces the per-part video requests. Raised ceilings re-fetch what the buffer already holds;
	 * channels no longer requested stop loading.
	 */
	public void setRequestedVideoChannels(List<VideoChannelRequest> requests) {
		Map<String, Integer> previous = new HashMap<>();
		for (VideoChannelRequest r : videoRequests) {
			previous.put(r.endpointId, r.maxQuality);
		}
		videoRequests.clear();
		videoRequests.addAll(requests);
		for (VideoChannelRequest r : videoRequests) {
			Integer old = previous.get(r.endpointId);
			// Only a raised ceiling re-fetches buffered parts; lowered ones affect only later
			// parts.
			if (old != null && r.maxQuality > old) {
				refetchRaised(r.endpointId);
			}
		}
		// Stop fetching channels nobody requests anymore.
		for (int i = refetches.size() - 1; i >= 0; i--) {
			if (findRequest(refetches.get(i).endpointId) == null) {
				cancelRefetch(refetches.remove(i));
			}
		}
		// Dropping a sender's stream can make a waiting part complete, hence the delivery below.
		for (Load load : loads.values()) {
			for (Iterator<Map.Entry<String, VideoLoad>> it = load.video.entrySet().iterator(); it.hasNext(); ) {
				VideoLoad v = it.next().getValue();
				if (findRequest(v.endpointId) == null) {
					cancelVideo(v);
					it.remove();
				}
			}
		}
		if (state == STATE_RUNNING) {
			deliverReady();
			pump();
		}
	}

	private VideoChannelRequest findRequest(String endpointId) {
		for (VideoChannelRequest r : videoRequests) {
			if (r.endpointId.equals(endpointId)) {
				return r;
			}
		}
		return null;
	}

	public void setNetworkClass(int networkClass) {
		// Any value other than cellular counts as Wi-Fi.
		this.networkClass = networkClass == NETWORK_CELLULAR ? NETWORK_CELLULAR : NETWORK_WIFI;
	}

	public void setVideoWatched(boolean watched) {
		// Video that is not watched is capped at medium.
		maxQuality = watched ? QUALITY_FULL : QUALITY_MEDIUM;
	}

	/** Reports the player's position and whether it is playing. */
	public void updatePlayback(long playerPositionMs, boolean playing) {
		this.playerPositionMs = playerPositionMs;
		boolean wasPlaying = playerIsPlaying;
		playerIsPlaying = playing;
		// The first playback starts the periodic abandon check.
		if (playing && !hasPlayed) {
			hasPlayed = true;
			scheduleAbandonCheck();
		}
		// Until the player has been started, position reports only adjust the rate; no stall is
		// tracked.
		if (state == STATE_STOPPED || pendingStartMs >= 0 || deliveredEndMs < 0) {
			updatePlaybackRate();
			return;
		}
		if (playing) {
			awaitingPlayback = false;
		}
		// A stall is counted once per pause: it needs earlier playback, no hold already active,
		// and a player that was already started.
		if (!playing && hasPlayed && !holdingForStall && !awaitingPlayback) {
			holdingForStall = true;
			stallCount++;
			host.log("stall at " + playerPositionMs + ", buffered to " + deliveredEndMs);
		} else if (playing && !wasPlaying && holdingForStall) {
			holdingForStall = false;
		}
		updatePlaybackRate();
		deliverReady();
		pump();
	}

	/** The host finished rejoining; only valid while rejoining. */
	public void rejoined() {
		if (state != STATE_REJOINING) {
			return;
		}
		long downMs = host.nowMs() - rejoinStartedAtMs;
		host.log("rejoined after " + downMs + " ms");
		// Away for more than the 30 s window: start over from the edge.
		if (downMs > WINDOW_MS) {
			// Away longer than the window: start over from the edge.
			resync();
			return;
		}
		state = STATE_RUNNING;
		// Fetching continues after the complete parts kept during the rejoin.
		nextFetchMs = bufferEndMs();
		pump();
	}

	// ---- Live edge -----------------------------------------------------------------------------

	private void requestEdge() {
		state = STATE_WAITING_EDGE;
		int generation = this.generation;
		// Answers are moved onto the scheduler thread; a stale generation or a state that moved on
		// drops them.
		host.requestLiveEdge(edgeMs -> host.schedule(0, () -> {
			if (generation != this.generation || state != STATE_WAITING_EDGE) {
				return;
			}
			onLiveEdge(edgeMs);
		}));
	}

	/** Re-reads the live edge while running, without moving the fetch position. */
	private void refreshEdge() {
		if (edgeRefreshInFlight) {
			return;
		}
		edgeRefreshInFlight = true;
		int generation = this.generation;
		host.requestLiveEdge(edgeMs -> host.schedule(0, () -> {
			if (generation != this.generation) {
				return;
			}
			edgeRefreshInFlight = false;
			// A miss answers 0 and keeps the old reading.
			if (state != STATE_RUNNING || edgeMs <= 0) {
				return;
			}
			liveEdgeMs = edgeMs;
			liveEdgeAtMs = host.nowMs();
			updatePlaybackRate();
		}));
	}

	private void retryEdgeLater() {
		cancel(edgeRetry);
		edgeRetry = host.schedule(EDGE_RETRY_MS, () -> {
			edgeRetry = null;
			if (state == STATE_WAITING_EDGE) {
				requestEdge();
			}
		});
	}

	private void onLiveEdge(long edgeMs) {
		// 0 means the edge is not known yet; it is asked again after one second.
		if (edgeMs <= 0) {
			retryEdgeLater();
			return;
		}
		liveEdgeMs = edgeMs;
		liveEdgeAtMs = host.nowMs();
		long target = liveSyncPosition(edgeMs);
		if (target <= 0) {
			retryEdgeLater();
			return;
		}
		floorToPart(target);
		state = STATE_RUNNING;
		if (deliveredEndMs < 0) {
			host.log("edge " + edgeMs + ", starting at " + target);
			startAt(target);
		} else if (!listener && edgeMs < deliveredEndMs - WINDOW_MS) {
			// The edge is far behind the buffer: a new timeline, start over from it.
			host.log("edge " + edgeMs + " behind the buffer at " + deliveredEndMs + ": a new timeline, starting at " + target);
			dropUndelivered();
			startAt(target);
		} else if (target <= deliveredEndMs) {
			// The anchor is inside the buffer: keep fetching after it.
			nextFetchMs = Math.max(nextFetchMs, bufferEndMs());
			host.log("edge " + edgeMs + ", anchor " + target + " inside the buffer, continuing at " + nextFetchMs);
		} else {
			// Beyond the buffer: drop what is not delivered and jump to the anchor.
			host.log("edge " + edgeMs + ", jumping to " + target);
			dropUndelivered();
			startAt(target);
		}
		pump();
	}

	private void startAt(long offsetMs) {
		pendingStartMs = offsetMs;
		nextFetchMs = floorToPart(offsetMs);
	}

	// ---- Position math (all pure) --------------------------------------------------------------

	/**
	 * Behind the edge by the latency target, no further back than the window, and at least one
	 * part behind the edge.
	 */
	long liveSyncPosition(long edgeMs) {
		// Example with no stalls and edge 100000: max(70000, 97000) = 97000, then min(97000,
		// 99000) = 97000, so the start is three seconds behind the edge and at least one whole
		// part back.
		long sync = Math.max(edgeMs - MAX_BUFFER_MS, edgeMs - targetLatencyMs());
		return Math.min(sync, edgeMs - PART_MS);
	}

	/** The live edge extrapolated to now; see latencyMs(). */
	private long edgeNowMs() {
		return liveEdgeMs + (host.nowMs() - liveEdgeAtMs);
	}

	private static long floorToPart(long positionMs) {
		// floorDiv keeps negative positions on part boundaries: -1 gives -1000.
		return Math.floorDiv(positionMs, PART_MS) * PART_MS;
	}

	/** The position prefetch counts from. */
	private long playheadMs() {
		if (listener) {
			return listenerPositionMs();
		}
		if (pendingStartMs >= 0) {
			return pendingStartMs;
		}
		return playerPositionMs >= 0 ? playerPositionMs : Math.max(deliveredEndMs, 0);
	}

	/** How far prefetch runs ahead of the playhead; the listener counts what is queued. */
	private long aheadOfPlayheadMs() {
		if (listener && pendingStartMs < 0 && deliveredEndMs >= 0) {
			// The listener's runway plus parts fetched but not yet delivered.
			return listenerAheadMs() + (nextFetchMs - deliveredEndMs);
		}
		return nextFetchMs - playheadMs();
	}

	// ---- Fetching ------------------------------------------------------------------------------

	private int incompleteCount() {
		int count = 0;
		for (Load load : loads.values()) {
			if (!load.isComplete()) {
				count++;
			}
		}
		return count;
	}

	private void pump() {
		if (state != STATE_RUNNING) {
			return;
		}
		cancel(wakeTimer);
		wakeTimer = null;
		// At most two incomplete parts load at once, and prefetch stops 30 s ahead of the
		// playhead.
		while (incompleteCount() < MAX_LOADING_SEGMENTS && aheadOfPlayheadMs() < MAX_BUFFER_MS) {
			long now = edgeNowMs();
			// A part exists only once its end has passed the extrapolated edge. Example:
			// nextFetchMs 97000 with the edge now at 97500 wakes in 500 ms.
			if (nextFetchMs + PART_MS > now) {
				// The part does not exist yet: wake when it should.
				wakeTimer = host.schedule(nextFetchMs + PART_MS - now, () -> {
					wakeTimer = null;
					pump();
				});
				return;
			}
			Load load = new Load(nextFetchMs);
			loads.put(load.timestampMs, load);
			nextFetchMs += PART_MS;
			// Listener audio is always requested at quality 0, channel 0; viewers use channel 1
			// with the chosen quality.
			load.quality = listener ? 0 : chooseQuality();
			load.segmentStartMs = host.nowMs();
			load.segmentStartedOnIdleLink = inFlightCount == 0;
			issue(load);
			if (listener) {
				planVideo(load, latestVideoChannels);
			}
		}
	}

	private void issue(Load load) {
		load.retry = null;
		load.requestStartMs = host.nowMs();
		load.startedOnIdleLink = inFlightCount == 0;
		inFlightCount++;
		int generation = this.generation;
		int issue = ++load.issueId;
		final PartRequest request = listener
				? new PartRequest(load.timestampMs, 0, 0)
				: new PartRequest(load.timestampMs, 1, load.quality);
		// A placeholder marks the load in flight for the duration of loadPart, so a cancel or
		// count that runs during the call sees it as busy.
		load.request = () -> {
		};
		Cancellable cancel = host.loadPart(request, answer -> host.schedule(0, () -> {
			// Answers are dropped after stop, after a cancel or re-issue (issueId moved on), when
			// the load left the map or was replaced, or when it is no longer in flight.
			if (generation != this.generation || load.issueId != issue || loads.get(load.timestampMs) != load || !load.isInFlight()) {
				return;
			}
			onAnswer(load, answer);
		}));
		// An answer can arrive (and the load resolve) synchronously, inside the loadPart call.
		if (cancel != null && load.issueId == issue && load.isInFlight()) {
			load.request = cancel;
		}
	}

	private void onAnswer(Load load, PartAnswer answer) {
		long now = host.nowMs();
		load.request = null;
		inFlightCount--;
		switch (answer.type) {
			case PartAnswer.DATA:
				load.data = answer.data;
				load.length = answer.length;
				load.durationMs = answer.durationMs;
				if (listener) {
					load.segmentBytes += answer.length;
					if (answer.videoChannels != null) {
						latestVideoChannels = answer.videoChannels;
						planVideo(load, answer.videoChannels);
					}
					completeIfLoaded(load, now);
				} else {
					sampleBandwidth(load, now, answer.length);
					recordBitrate(load.quality, answer.length);
					lastLoadCompletedAtMs = now;
					lastLoadedQuality = load.quality;
					deliverReady();
					pump();
				}
				break;
			case PartAnswer.NOT_READY:
				sampleTTFBIfAlone(load, now);
				// Retried after 100 ms, only while the load is still in the map, unloaded and the
				// engine running.
				load.retry = host.schedule(NOT_READY_RETRY_MS, () -> {
					if (loads.get(load.timestampMs) == load && !load.isLoaded() && state == STATE_RUNNING) {
						issue(load);
					}
				});
				break;
			case PartAnswer.RESYNC:
				sampleTTFBIfAlone(load, now);
				host.log("resync at " + load.timestampMs);
				if (listener) {
					resyncListener(answer.responseTimestampMs);
				} else {
					resync();
				}
				break;
			case PartAnswer.REJOIN:
				host.log("rejoin needed at " + load.timestampMs);
				// Complete parts are kept for delivery after the rejoin.
				cancelLoads(false);
				state = STATE_REJOINING;
				rejoinStartedAtMs = now;
				host.requestRejoin();
				break;
		}
	}

	/** Cancels the unfinished loads and starts over from a new edge; complete parts stay. */
	private void resync() {
		cancelLoads(false);
		cancel(wakeTimer);
		wakeTimer = null;
		requestEdge();
	}

	/**
	 * Bumping issueId makes any late answer to a cancelled request a no-op. Complete loads stay
	 * unless dropAll; fetching resumes after the contiguous buffer.
	 */
	private void cancelLoads(boolean dropAll) {
		for (Iterator<Map.Entry<Long, Load>> it = loads.entrySet().iterator(); it.hasNext(); ) {
			Load load = it.next().getValue();
			if (load.isInFlight()) {
				load.request.cancel();
				load.request = null;
				load.issueId++;
				inFlightCount--;
			}
			cancel(load.retry);
			load.retry = null;
			for (VideoLoad v : load.video.values()) {
				cancelVideo(v);
			}
			if (!dropAll && load.isComplete()) {
				continue;
			}
			it.remove();
		}
		nextFetchMs = bufferEndMs();
	}

	/** Drops every load not yet delivered and every re-fetch. */
	private void dropUndelivered() {
		cancelLoads(true);
		cancelRefetches();
		holdingForStall = false;
	}

	/** End of the contiguous run of complete parts starting at the first undelivered part. */
	private long bufferEndMs() {
		// Counting starts at the pending start part or at the first undelivered part. With neither
		// set the result is 0.
		long end = pendingStartMs >= 0 ? floorToPart(pendingStartMs) : Math.max(deliveredEndMs, 0);
		while (true) {
			Load load = loads.get(end);
			if (load == null || !load.isComplete()) {
				break;
			}
			end += PART_MS;
		}
		if (pendingStartMs < 0 && deliveredEndMs < 0) {
			return 0;
		}
		return end;
	}

	private void deliverReady() {
		if (listener) {
			deliverListener();
			return;
		}
		if (pendingStartMs >= 0) {
			// The span counts from the floored start part. Example: a pending start of 97300 with
			// parts 97000 and 98000 loaded gives 99000 - 97300 = 1700 ms, so a third part is
			// needed.
			if (bufferEndMs() - pendingStartMs < START_BUFFER_MS) {
				return;
			}
			long offset = pendingStartMs;
			pendingStartMs = -1;
			holdingForStall = false;
			host.log("player starts at " + offset);
			// The pause until the player actually plays is not counted as a stall.
			awaitingPlayback = true;
			host.setUnifiedPosition(offset);
			deliveredEndMs = floorToPart(offset);
			handOver();
			return;
		}
		if (deliveredEndMs < 0) {
			return;
		}
		if (holdingForStall) {
			long position = playerPositionMs >= 0 ? playerPositionMs : deliveredEndMs;
			if (bufferEndMs() - position < RESUME_BUFFER_MS) {
				return;
			}
			host.log("resume buffer loaded ahead of " + position);
			holdingForStall = false;
			awaitingPlayback = true;
		}
		handOver();
	}

	private void handOver() {
		while (true) {
			Load load = loads.get(deliveredEndMs);
			// Viewer parts carry no video, so loaded audio means the part is ready; delivery stops
			// at the first gap so parts reach the player in order.
			if (load == null || !load.isLoaded()) {
				break;
			}
			loads.remove(deliveredEndMs);
			deliveredEndMs += PART_MS;
			host.deliver(new Segment(load.timestampMs, load.quality, load.data, load.length, load.durationMs));
		}
	}

	// ---- Quality selection (estimates per network class) ---------------------------------------

	private EwmaBandwidthEstimator estimator() {
		return estimators[networkClass];
	}

	/** Selection guard only: a class without samples has no numbers yet. */
	private boolean hasEstimate(EwmaBandwidthEstimator estimator) {
		// A replaced estimator starts from a level's bitrate and is usable at once, before any
		// sample.
		return estimator != null && (estimator.canEstimate() || estimateReset[networkClass]);
	}

	private EwmaBandwidthEstimator estimatorOrCreate() {
		EwmaBandwidthEstimator estimator = estimators[networkClass];
		if (estimator == null) {
			// Seeded with a default until samples arrive.
			estimator = estimators[networkClass] = new EwmaBandwidthEstimator(0.5 * 1_000_000);
		}
		return estimator;
	}

	/** The seed until a part of this quality was measured, then the average of the recent ones. */
	long levelBitrate(int quality) {
		int count = bitrateHistoryCount[quality];
		if (count == 0) {
			return SEED_BITRATES[quality];
		}
		long sum = 0;
		for (int i = 0; i < count; i++) {
			sum += bitrateHistory[quality][i];
		}
		return sum / count;
	}

	private void recordBitrate(int quality, int bytes) {
		// Stored in bits per second, since a part lasts 1000 ms. Example: 125000 bytes gives
		// 1000000 b/s. The long factor keeps the int byte count from overflowing.
		bitrateHistory[quality][bitrateHistoryNext[quality]] = bytes * 8000L / PART_MS;
		// A ring of the last ten samples per quality; the count stops at ten so the average covers
		// only stored entries.
		bitrateHistoryNext[quality] = (bitrateHistoryNext[quality] + 1) % BITRATE_HISTORY;
		bitrateHistoryCount[quality] = Math.min(bitrateHistoryCount[quality] + 1, BITRATE_HISTORY);
	}

	/**
	 * The buffer ahead of the playhead, in seconds. The listener's number is its runway (unplayed
	 * parts plus the rest of the current part).
	 */
	private double bufferStarvationSec() {
		if (pendingStartMs >= 0 || deliveredEndMs < 0) {
			return 0;
		}
		if (listener) {
			return listenerAheadMs() / 1000.0;
		}
		long position = playerPositionMs >= 0 ? playerPositionMs : deliveredEndMs;
		return Math.max(0, bufferEndMs() - position) / 1000.0;
	}

	/**
	 * The best level that fits, in two passes: the buffer as the deadline, then one second more.
	 */
	int chooseQuality() {
		EwmaBandwidthEstimator estimator = estimator();
		if (!hasEstimate(estimator)) {
			return maxQuality;
		}
		double bandwidth = estimator.getEstimate();
		double ttfbSec = estimator.getEstimateTTFB() / 1000.0;
		double starvation = bufferStarvationSec();
		for (int pass = 0; pass < 2; pass++) {
			double deadline = pass == 0 ? starvation : starvation + 1;
			// Thumbnail is never chosen here; medium is the floor.
			for (int quality = maxQuality; quality >= QUALITY_MEDIUM; quality--) {
				if (fits(quality, bandwidth, ttfbSec, deadline)) {
					return quality;
				}
			}
		}
		// Nothing fits either deadline: keep the current level unless medium is cheaper.
		int ceiling = lastLoadedQuality >= 0 ? Math.min(lastLoadedQuality, maxQuality) : maxQuality;
		return levelBitrate(QUALITY_MEDIUM) >= levelBitrate(ceiling) ? ceiling : QUALITY_MEDIUM;
	}

	private boolean fits(int quality, double bandwidth, double ttfbSec, double starvation) {
		long bitrate = levelBitrate(quality);
		// Going above the last loaded quality needs more headroom. Example at 4000000 b/s: full at
		// 3300000 holds under 0.95 (3800000) but cannot be switched up to under 0.7 (2800000).
		double factor = lastLoadedQuality >= 0 && quality > lastLoadedQuality ? BW_UP_FACTOR : BW_FACTOR;
		if (bitrate > factor * bandwidth) {
			return false;
		}
		// Seconds to load one part. Example: 1000000 b/s over 2000000 b/s is 0.5 s, plus the time
		// to first byte.
		double loadTimeSec = bitrate * (double) PART_MS / PART_MS / bandwidth + ttfbSec;
		return loadTimeSec <= starvation;
	}

	/**
	 * Samples a finished part. The busy clock starts after the previous completion; a request that
	 * started on an idle link also paid the time to first byte, which is taken out.
	 */
	private void sampleBandwidth(Load load, long now, int bytes) {
		EwmaBandwidthEstimator estimator = estimatorOrCreate();
		// With two parts loading, the second one's clock starts only when the first finished, so
		// shared link time is not counted twice.
		long start = Math.max(load.requestStartMs, lastLoadCompletedAtMs);
		double downloadMs = now - start;
		if (load.startedOnIdleLink) {
			downloadMs -= estimator.getEstimateTTFB();
		}
		estimator.sample(downloadMs, bytes);
	}

	private void sampleTTFBIfAlone(Load load, long now) {
		sampleTTFBIfAlone(load.startedOnIdleLink, load.requestStartMs, now);
	}

	/** Only a request that was alone on the link measures the time to first byte. */
	private void sampleTTFBIfAlone(boolean startedOnIdleLink, long requestStartMs, long now) {
		// Time to first byte is measured only when the request started on an idle link and nothing
		// else is in flight at the answer.
		if (startedOnIdleLink && inFlightCount == 0) {
			estimatorOrCreate().sampleTTFB(now - requestStartMs);
		}
	}

	double ttfbEstimateMs() {
		return estimatorOrCreate().getEstimateTTFB();
	}

	private void scheduleAbandonCheck() {
		cancel(abandonTimer);
		abandonTimer = host.schedule(ABANDON_CHECK_MS, () -> {
			abandonTimer = null;
			if (state == STATE_STOPPED) {
				return;
			}
			abandonRulesCheck();
			// The check repeats every 100 ms until the engine stops.
			scheduleAbandonCheck();
		});
	}

	/**
	 * Restarts loads that will not make their deadline at a lower quality: viewer parts above
	 * medium, listener video streams above their requested floor.
	 */
	private void abandonRulesCheck() {
		// Nothing is abandoned before playback started.
		if (state != STATE_RUNNING || !hasPlayed) {
			return;
		}
		EwmaBandwidthEstimator estimator = estimator();
		if (!hasEstimate(estimator)) {
			return;
		}
		long now = host.nowMs();
		if (!listener) {
			ArrayList<Load> candidates = new ArrayList<>();
			for (Load load : loads.values()) {
				if (load.isInFlight() && load.quality > QUALITY_MEDIUM) {
					candidates.add(load);
				}
			}
			for (Load load : candidates) {
				int target = abandonTarget(estimator, now, load.requestStartMs, load.quality, QUALITY_MEDIUM, load.timestampMs);
				if (target < 0) {
					continue;
				}
				// The old request is cancelled and counted out here; issue() counts the new one in
				// and bumps issueId, so any late answer to the old one is ignored.
				load.request.cancel();
				load.request = null;
				inFlightCount--;
				load.quality = target;
				issue(load);
			}
			return;
		}
		// Listener parts: only their video streams switch quality.
		ArrayList<Load> segments = new ArrayList<>(loads.values());
		for (Load load : segments) {
			ArrayList<VideoLoad> candidates = new ArrayList<>();
			for (VideoLoad v : load.video.values()) {
				VideoChannelRequest request = findRequest(v.endpointId);
				if (v.isInFlight() && request != null && v.quality > request.minQuality) {
					candidates.add(v);
				}
			}
			for (VideoLoad v : candidates) {
				VideoChannelRequest request = findRequest(v.endpointId);
				// The estimator is looked up again because a previous abandon in this loop may
				// have replaced it.
				int target = abandonTarget(estimator(), now, v.requestStartMs, v.quality, request.minQuality, load.timestampMs);
				if (target < 0) {
					continue;
				}
				cancelVideo(v);
				v.quality = target;
				issueVideo(load, v);
			}
		}
	}

	/**
	 * The quality to restart a load at, or -1 to let it run. Nothing is decided before the greater
	 * of 500 ms and the TTFB estimate elapsed; the pick is the highest lower level that beats the
	 * current load's expected finish.
	 */
	private int abandonTarget(EwmaBandwidthEstimator estimator, long now, long requestStartMs,
			int quality, int minQuality, long timestampMs) {
		double ttfbMs = estimator.getEstimateTTFB();
		// The clock starts when the link was free, not when the request was queued.
		long clockStart = Math.max(requestStartMs, lastLoadCompletedAtMs);
		double elapsedMs = now - clockStart;
		double minDelayMs = 500;
		// Example: with a 300 ms TTFB estimate nothing is decided in the first 500 ms.
		if (elapsedMs <= Math.max(ttfbMs, minDelayMs)) {
			return -1;
		}
		double starvationSec = bufferStarvationSec();
		double bandwidth = estimator.getEstimate();
		double ttfbSec = ttfbMs / 1000;
		double fragLoadedDelay = levelBitrate(quality) * (double) PART_MS / PART_MS / bandwidth + ttfbSec;
		if (fragLoadedDelay <= starvationSec) {
			return -1;
		}
		int target = quality;
		double etaSec = fragLoadedDelay;
		// The first lower level expected to arrive within both the buffer and one second past the
		// TTFB wins; if none does, the loop ends at the floor.
		for (int candidate = quality - 1; candidate >= minQuality; candidate--) {
			target = candidate;
			etaSec = ttfbSec + levelBitrate(candidate) * (double) PART_MS / PART_MS / bandwidth;
			if (etaSec < Math.min(starvationSec, ttfbSec + 1)) {
				break;
			}
		}
		// A switch is taken only if it finishes sooner than the running load and within 10 s.
		if (target == quality || etaSec >= fragLoadedDelay || etaSec > 10) {
			// No lower level helps: the load keeps running.
			return -1;
		}
		// An estimate well above the new level's bitrate is replaced by that bitrate.
		long levelEstimate = levelBitrate(target);
		// Example: an estimate of 5000000 b/s while switching to a level measured at 1000000 b/s
		// restarts the estimator at 1000000, since 0.7 times the estimate exceeds it.
		if (estimator.getEstimate() * BW_UP_FACTOR > levelEstimate) {
			estimators[networkClass] = new EwmaBandwidthEstimator(levelEstimate);
			estimateReset[networkClass] = true;
		}
		host.log("abandon " + timestampMs + " q" + quality + " -> q" + target +
				", loading " + (long) elapsedMs + " ms, buffer " + String.format("%.2f", starvationSec) + " s");
		return target;
	}

	// ---- Listener: parts, deadline playback ----------------------------------------------------

	/**
	 * Starts, retunes or drops the video loads of one part to match the channels the answer
	 * reported for each requested sender.
	 */
	private void planVideo(Load load, Map<String, Integer> channels) {
		// Nothing is planned until some answer has reported channels.
		if (channels == null || videoRequests.isEmpty()) {
			return;
		}
		int[] qualities = chooseVideoQualities();
		for (int i = 0; i < videoRequests.size(); i++) {
			final VideoChannelRequest request = videoRequests.get(i);
			Integer channel = channels.get(request.endpointId);
			VideoLoad v = load.video.get(request.endpointId);
			if (channel == null) {
				if (v != null) {
					cancelVideo(v);
					load.video.remove(request.endpointId);
				}
			} else if (v == null) {
				v = new VideoLoad(request.endpointId, channel, qualities[i]);
				load.video.put(request.endpointId, v);
				issueVideo(load, v);
			} else if (v.channel != channel) {
				cancelVideo(v);
				v.channel = channel;
				v.data = null;
				issueVideo(load, v);
			}
		}
	}

	private void issueVideo(Load load, VideoLoad v) {
		v.retry = null;
		v.requestStartMs = host.nowMs();
		v.startedOnIdleLink = inFlightCount == 0;
		inFlightCount++;
		int generation = this.generation;
		int issue = ++v.issueId;
		v.request = () -> {
		};
		Cancellable cancel = host.loadPart(new PartRequest(load.timestampMs, v.channel, v.quality), answer -> host.schedule(0, () -> {
			if (generation != this.generation || v.issueId != issue || loads.get(load.timestampMs) != load ||
					load.video.get(v.endpointId) != v || !v.isInFlight()) {
				return;
			}
			onVideoAnswer(load, v, answer);
		}));
		if (cancel != null && v.issueId == issue && v.isInFlight()) {
			v.request = cancel;
		}
	}

	private void cancelVideo(VideoLoad v) {
		if (v.isInFlight()) {
			v.request.cancel();
			v.request = null;
			inFlightCount--;
		}
		// Bumped even when idle, so a pending retry or a late answer cannot revive this stream.
		v.issueId++;
		cancel(v.retry);
		v.retry = null;
	}

	private void onVideoAnswer(Load load, VideoLoad v, PartAnswer answer) {
		long now = host.nowMs();
		v.request = null;
		inFlightCount--;
		switch (answer.type) {
			case PartAnswer.DATA:
				v.data = answer.data;
				v.length = answer.length;
				load.segmentBytes += answer.length;
				recordBitrate(v.quality, answer.length);
				lastVideoQuality.put(v.endpointId, v.quality);
				completeIfLoaded(load, now);
				break;
			case PartAnswer.NOT_READY:
				sampleTTFBIfAlone(v.startedOnIdleLink, v.requestStartMs, now);
				v.retry = host.schedule(NOT_READY_RETRY_MS, () -> {
					if (loads.get(load.timestampMs) == load && load.video.get(v.endpointId) == v && v.data == null && state == STATE_RUNNING) {
						issueVideo(load, v);
					}
				});
				break;
			case PartAnswer.RESYNC:
				host.log("resync at video " + load.timestampMs + " ch " + v.channel);
				resyncListener(answer.responseTimestampMs);
				break;
			case PartAnswer.REJOIN:
				host.log("rejoin needed at video " + load.timestampMs);
				cancelLoads(false);
				state = STATE_REJOINING;
				rejoinStartedAtMs = now;
				host.requestRejoin();
				break;
		}
	}

	/**
	 * A sender's ceiling went up: re-fetch its video parts that the buffer holds below the new
	 * quality, same channel and timestamp.
	 */
	private void refetchRaised(String endpointId) {
		// The index matches the order of chooseVideoQualities(), which follows videoRequests.
		int index = videoRequests.indexOf(findRequest(endpointId));
		if (index < 0) {
			return;
		}
		int quality = chooseVideoQualities()[index];
		ArrayList<Segment> buffered = new ArrayList<>();
		// The announced part counts too while it has not started playing yet.
		if (lastPlay != null && lastPlay.startMs > host.nowMs()) {
			buffered.add(lastPlay.segment);
		}
		buffered.addAll(unplayed);
		for (Segment segment : buffered) {
			for (VideoPart part : segment.videoParts) {
				if (!part.endpointId.equals(endpointId) || part.quality >= quality) {
					continue;
				}
				Refetch refetch = new Refetch(segment, endpointId, part.channel, quality);
				refetches.add(refetch);
				issueRefetch(refetch);
			}
		}
		host.log("ceiling raised for " + endpointId + ": re-fetching " + refetches.size() + " parts at q" + quality);
	}

	/**
	 * A re-fetch that answers NOT_READY retries while it stays in the list; one that is no longer in
	 * the list retries nothing.
	 */
	private void issueRefetch(Refetch refetch) {
		refetch.retry = null;
		refetch.requestStartMs = host.nowMs();
		refetch.startedOnIdleLink = inFlightCount == 0;
		inFlightCount++;
		int generation = this.generation;
		int issue = ++refetch.issueId;
		refetch.request = () -> {
		};
		Cancellable cancel = host.loadPart(
				new PartRequest(refetch.segment.timestampMs, refetch.channel, refetch.quality),
				answer -> host.schedule(0, () -> {
					// A re-fetch cancelled or dropped from the list ignores its answer.
					if (generation != this.generation || refetch.issueId != issue || refetch.request == null || !refetches.contains(refetch)) {
						return;
					}
					refetch.request = null;
					inFlightCount--;
					if (answer.type == PartAnswer.NOT_READY) {
						sampleTTFBIfAlone(refetch.startedOnIdleLink, refetch.requestStartMs, host.nowMs());
						refetch.retry = host.schedule(NOT_READY_RETRY_MS, () -> {
							if (refetches.contains(refetch)) {
								issueRefetch(refetch);
							}
						});
						return;
					}
					// Any answer other than NOT_READY ends the re-fetch; RESYNC and REJOIN bring
					// no data here.
					refetches.remove(refetch);
					if (answer.type != PartAnswer.DATA) {
						return;
					}
					recordBitrate(refetch.quality, answer.length);
					VideoPart part = new VideoPart(refetch.endpointId, refetch.channel, refetch.quality, answer.data, answer.length);
					ArrayList<VideoPart> parts = refetch.segment.videoParts;
					// The stored segment is updated in place, so a part not yet played carries the
					// better stream when announced.
					for (int i = 0; i < parts.size(); i++) {
						if (parts.get(i).endpointId.equals(refetch.endpointId)) {
							parts.set(i, part);
						}
					}
					// Re-delivers the new video part alone under the same timestamp.
					Segment again = new Segment(refetch.segment.timestampMs, 0, null, 0, refetch.segment.durationMs);
					again.videoParts.add(part);
					host.deliver(again);
				}));
		if (cancel != null && refetch.issueId == issue && refetch.request != null) {
			refetch.request = cancel;
		}
	}

	private void cancelRefetch(Refetch refetch) {
		if (refetch.request != null) {
			refetch.request.cancel();
			refetch.request = null;
			inFlightCount--;
		}
		refetch.issueId++;
		cancel(refetch.retry);
		refetch.retry = null;
	}

	private void cancelRefetches() {
		for (Refetch refetch : refetches) {
			cancelRefetch(refetch);
		}
		refetches.clear();
	}

	/** Audio done and every video stream loaded: samples the joint bytes and delivers. */
	private void completeIfLoaded(Load load, long now) {
		if (!load.isComplete()) {
			return;
		}
		// Without video and with no duration in the answer, this part adds no bandwidth sample,
		// but it still advances the busy clock.
		if (load.video.isEmpty() && load.durationMs == 0) {
			// No bandwidth sample for this part.
			lastLoadCompletedAtMs = now;
			deliverReady();
			pump();
			return;
		}
		// The joint bytes are credited from the earliest request of the part.
		final EwmaBandwidthEstimator estimator = estimatorOrCreate();
		// The idle-link flag comes from the earliest request, since only that one paid the time to
		// first byte of the whole part.
		long firstStart = load.requestStartMs;
		boolean idle = load.startedOnIdleLink;
		for (VideoLoad v : load.video.values()) {
			if (v.requestStartMs < firstStart) {
				firstStart = v.requestStartMs;
				idle = v.startedOnIdleLink;
			}
		}
		long start = Math.max(firstStart, lastLoadCompletedAtMs);
		double downloadMs = now - start;
		if (idle) {
			downloadMs -= estimator.getEstimateTTFB();
		}
		estimator.sample(downloadMs, load.segmentBytes);
		lastLoadCompletedAtMs = now;
		deliverReady();
		pump();
	}

	/**
	 * The quality of every video stream in one part, settled against the part's joint budget: until
	 * it fits, the stream with the smallest ceiling that is still above its floor steps down first.
	 * When nothing fits, the floors if they are cheaper than the current qualities, else the current
	 * qualities.
	 */
	int[] chooseVideoQualities() {
		int count = videoRequests.size();
		int[] qualities = new int[count];
		for (int i = 0; i < count; i++) {
			qualities[i] = videoRequests.get(i).maxQuality;
		}
		EwmaBandwidthEstimator estimator = estimator();
		if (!hasEstimate(estimator) || count == 0) {
			return qualities;
		}
		Integer[] order = new Integer[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}
		// Streams with the lowest ceilings are lowered first; the object sort is stable, so ties
		// keep request order.
		Arrays.sort(order, (a, b) -> Integer.compare(videoRequests.get(a).maxQuality, videoRequests.get(b).maxQuality));
		double bandwidth = estimator.getEstimate();
		double ttfbSec = estimator.getEstimateTTFB() / 1000.0;
		// Before the first delivery the listener has no runway and the first pass needs a zero
		// deadline.
		double starvation = (pendingStartMs < 0 && deliveredEndMs >= 0 ? listenerAheadMs() : 0) / 1000.0;
		pass:
		for (int pass = 0; pass < 2; pass++) {
			double deadline = pass == 0 ? starvation : starvation + 1;
			int[] chosen = qualities.clone();
			// Each round lowers one stream by one step; when every stream is at its floor, the
			// next pass starts over from the ceilings.
			while (!segmentFits(chosen, bandwidth, ttfbSec, deadline)) {
				boolean lowered = false;
				for (int i : order) {
					if (chosen[i] > videoRequests.get(i).minQuality) {
						chosen[i]--;
						lowered = true;
						break;
					}
				}
				if (!lowered) {
					continue pass;
				}
			}
			return chosen;
		}
		// Nothing fits even the second deadline.
		int[] floors = new int[count];
		long floorsBitrate = 0;
		long currentBitrate = 0;
		for (int i = 0; i < count; i++) {
			VideoChannelRequest request = videoRequests.get(i);
			floors[i] = request.minQuality;
			floorsBitrate += levelBitrate(floors[i]);
			Integer last = lastVideoQuality.get(request.endpointId);
			currentBitrate += levelBitrate(last != null ? last : request.maxQuality);
		}
		// The floors are used only if they are strictly cheaper than what was last loaded, or than
		// the ceilings for streams never loaded.
		if (floorsBitrate < currentBitrate) {
			return floors;
		}
		for (int i = 0; i < count; i++) {
			VideoChannelRequest request = videoRequests.get(i);
			Integer last = lastVideoQuality.get(request.endpointId);
			qualities[i] = last != null ? last : request.maxQuality;
		}
		return qualities;
	}

	private boolean segmentFits(int[] qualities, double bandwidth, double ttfbSec, double starvation) {
		// The audio is budgeted at 100000 b/s beside the video.
		long bitrate = AUDIO_BITRATE;
		boolean rising = false;
		for (int i = 0; i < qualities.length; i++) {
			bitrate += levelBitrate(qualities[i]);
			Integer last = lastVideoQuality.get(videoRequests.get(i).endpointId);
			// Any stream going above its last loaded quality makes the whole part count as an
			// up-switch.
			if (last != null && qualities[i] > last) {
				rising = true;
			}
		}
		if (bitrate > (rising ? BW_UP_FACTOR : BW_FACTOR) * bandwidth) {
			return false;
		}
		return bitrate * (double) PART_MS / PART_MS / bandwidth + ttfbSec <= starvation;
	}

	// ---- Listener playback ---------------------------------------------------------------------

	private void deliverListener() {
		if (pendingStartMs >= 0) {
			long start = floorToPart(pendingStartMs);
			Load load = loads.get(start);
			if (load == null || !load.isComplete()) {
				return;
			}
			// The start lands mid-part: the first part is delivered whole and the remainder
			// becomes the play offset. The difference is below PART_MS, so the cast cannot
			// overflow.
			listenerStartOffsetMs = (int) (pendingStartMs - start);
			deliveredEndMs = start;
			pendingStartMs = -1;
		}
		if (deliveredEndMs < 0) {
			return;
		}
		while (true) {
			Load load = loads.get(deliveredEndMs);
			if (load == null || !load.isComplete()) {
				break;
			}
			loads.remove(deliveredEndMs);
			deliveredEndMs += PART_MS;
			// A part with video always fills a whole slot; an audio-only part uses the answer's
			// duration, or a whole slot when none was given.
			int duration = load.video.isEmpty() && load.durationMs > 0 ? load.durationMs : (int) PART_MS;
			Segment segment = new Segment(load.timestampMs, 0, load.data, load.length, duration);
			for (VideoLoad v : load.video.values()) {
				segment.videoParts.add(new VideoPart(v.endpointId, v.channel, v.quality, v.data, v.length));
				// Quality changes per sender are logged.
				Integer delivered = deliveredVideoQuality.put(v.endpointId, v.quality);
				if (delivered == null || delivered != v.quality) {
					host.log("video " + v.endpointId + " quality " + delivered + " -> " + v.quality + " at " + load.timestampMs);
				}
			}
			host.deliver(segment);
			unplayed.addLast(segment);
		}
		listenerTick();
	}

	private long listenerPositionMs() {
		if (pendingStartMs >= 0) {
			return pendingStartMs;
		}
		long now = host.nowMs();
		if (lastPlay != null && listenerPlaying && lastPlay.startMs <= now) {
			// Played time is capped at the slot end. Example: timestamp 97000, offset 300, started
			// 400 ms ago gives 97700; after 900 ms or more it stays at 98000.
			return lastPlay.timestampMs + lastPlay.offsetMs + Math.min(now - lastPlay.startMs, PART_MS - lastPlay.offsetMs);
		}
		return !unplayed.isEmpty() ? unplayed.peekFirst().timestampMs : Math.max(deliveredEndMs, 0);
	}

	/** Media delivered but not yet announced, in ms. */
	private long unplayedBufferMs() {
		if (unplayed.isEmpty()) {
			return 0;
		}
		// The first part plays from its offset, so its skipped head is not runway. Example: three
		// parts queued with offset 300 give 2700 ms.
		int offset = lastPlay == null ? listenerStartOffsetMs : 0;
		return unplayed.size() * PART_MS - offset;
	}

	/** The listener's runway: unplayed parts plus what remains of the current part. */
	private long listenerAheadMs() {
		long ahead = unplayedBufferMs();
		if (lastPlay != null && listenerPlaying) {
			ahead += Math.max(0, lastPlay.latestEndMs() - host.nowMs());
		}
		return ahead;
	}

	/**
	 * Drives listener playback with one timer: starts once enough is buffered, announces each next
	 * part when the current one ends, and counts a stall when the current part ran out with nothing
	 * queued.
	 */
	private void listenerTick() {
		if (state == STATE_STOPPED) {
			return;
		}
		cancel(listenerTimer);
		listenerTimer = null;
		long now = host.nowMs();
		if (!listenerPlaying) {
			// The very first start needs one second queued; after a stall two seconds are needed
			// before playback resumes.
			long startBufferMs = lastPlay == null ? LISTENER_START_BUFFER_MS : RESUME_BUFFER_MS;
			if (unplayed.isEmpty() || unplayedBufferMs() < startBufferMs) {
				return;
			}
			int offset = lastPlay == null ? listenerStartOffsetMs : 0;
			announce(unplayed.pollFirst(), now, offset);
			listenerPlaying = true;
			if (!hasPlayed) {
				hasPlayed = true;
				scheduleAbandonCheck();
			}
		}
		if (lastPlay.startMs > now) {
			listenerTimer = host.schedule(lastPlay.startMs - now, () -> {
				listenerTimer = null;
				listenerTick();
			});
			return;
		}
		long latestEnd = lastPlay.latestEndMs();
		if (!unplayed.isEmpty()) {
			// With two or more parts queued, the next part starts at the earlier of the current
			// audio end and the slot end, so audio shorter than its slot pulls the schedule
			// forward and keeps latency from growing.
			long end = Math.min(lastPlay.audioEndMs(), latestEnd);
			// With only one part queued the next one starts at the latest end, not the audio end.
			if (end < latestEnd && (unplayed.size() - 1) * PART_MS < PART_MS) {
				end = latestEnd;
			}
			// If the slot end has already passed, start lands beyond latestEnd, the announce below
			// is skipped and the tick falls through to the stall branch.
			long start = Math.max(end, now);
			if (start <= latestEnd) {
				// The part is announced before it starts, with its future host time; the timer
				// wakes at that start to plan the part after it.
				announce(unplayed.pollFirst(), start, 0);
				listenerTimer = host.schedule(start - now, () -> {
					listenerTimer = null;
					listenerTick();
				});
				return;
			}
		}
		// The current slot ran out with nothing playable queued. Playing stops and the tick runs
		// again, which restarts only once the resume buffer is queued.
		if (now >= latestEnd) {
			listenerPlaying = false;
			stallCount++;
			host.log("stall after " + lastPlay.timestampMs + ", buffered to " + deliveredEndMs);
			listenerTick();
			return;
		}
		listenerTimer = host.schedule(latestEnd - now, () -> {
			listenerTimer = null;
			listenerTick();
		});
	}

	private void announce(Segment segment, long startMs, int offsetMs) {
		lastPlay = new Play(segment, startMs, offsetMs);
		host.play(segment.timestampMs, startMs, offsetMs);
	}

	/**
	 * Re-anchors the listener at the server time of a resync answer; without one it asks for the
	 * edge again. An anchor beyond the buffer drops what is not delivered.
	 */
	private void resyncListener(long responseTimestampMs) {
		cancelLoads(false);
		cancel(wakeTimer);
		wakeTimer = null;
		if (responseTimestampMs <= 0) {
			requestEdge();
			return;
		}
		// The resync time counts as a fresh edge reading, so latency and part-existence checks use
		// it from now on.
		liveEdgeMs = responseTimestampMs;
		liveEdgeAtMs = host.nowMs();
		long syncTs = liveSyncPosition(responseTimestampMs);
		if (deliveredEndMs < 0) {
			startAt(syncTs);
		} else {
			long target = floorToPart(syncTs);
			long anchor = bufferEndMs();
			// An anchor past the contiguous buffer drops every undelivered part and moves delivery
			// straight to the anchor; otherwise fetching continues after the buffer and nothing
			// already loaded is lost.
			if (target > anchor) {
				dropUndelivered();
				deliveredEndMs = target;
				nextFetchMs = target;
			} else {
				nextFetchMs = anchor;
			}
		}
		host.log("listener resync at server time " + responseTimestampMs + ", fetching from " + nextFetchMs);
		pump();
	}

	private static void cancel(Cancellable cancellable) {
		if (cancellable != null) {
			cancellable.cancel();
		}
	}

	/** Stalls counted so far. */
	int getStallCount() {
		return stallCount;
	}

	// ---- Interfaces ----------------------------------------------------------------------------

	public interface Host {
		long nowMs();

		/** Asks for the timestamp of the newest part; 0 when it is not known. */
		void requestLiveEdge(LiveEdgeCallback callback);

		/** The segment loader: fetch the requested data, answer exactly once. May answer re-entrantly. */
		Cancellable loadPart(PartRequest request, PartCallback callback);

		/** Hands a loaded part to the player. */
		void deliver(Segment segment);

		/** The player starts at this position. */
		void setUnifiedPosition(long timestampMs);

		/** Runs after the delay on the same thread. */
		Cancellable schedule(long delayMs, Runnable run);

		/** The rate the player should play at while catching up. */
		default void setPlaybackRate(float rate) {
		}

		/** A listener part starts playing at the host time, from the offset into the part. */
		default void play(long timestampMs, long hostTimeMs, int offsetMs) {
		}

		void log(String message);

		void requestRejoin();
	}

	public interface Cancellable {
		void cancel();
	}

	public interface LiveEdgeCallback {
		void onLiveEdge(long timestampMs);
	}

	public interface PartCallback {
		void onAnswer(PartAnswer answer);
	}

	/** One part to load: its timestamp, channel and quality. */
	public static final class PartRequest {
		public final long timestampMs;
		public final int videoChannel;
		public final int videoQuality;

		PartRequest(long timestampMs, int videoChannel, int videoQuality) {
			this.timestampMs = timestampMs;
			this.videoChannel = videoChannel;
			this.videoQuality = videoQuality;
		}

		@Override
		public String toString() {
			return "part{" + timestampMs + ", ch=" + videoChannel + ", q=" + videoQuality + "}";
		}
	}

	public static final class PartAnswer {
		public static final int DATA = 0;
		public static final int NOT_READY = 1;
		public static final int RESYNC = 2;
		public static final int REJOIN = 3;

		public final int type;
		public final byte[] data;
		public final int length;
		/** For resyncs, if known: the server's live point right now. */
		public final long responseTimestampMs;
		/** For successful parts: the part's duration, 0 when not given. */
		public final int durationMs;
		/** For successful parts: the video channel per sender. */
		public final Map<String, Integer> videoChannels;

		private PartAnswer(int type, byte[] data, int length, long responseTimestampMs, int durationMs,
				Map<String, Integer> videoChannels) {
			this.type = type;
			this.data = data;
			this.length = length;
			this.responseTimestampMs = responseTimestampMs;
			this.durationMs = durationMs;
			this.videoChannels = videoChannels;
		}

		private PartAnswer(int type, byte[] data, int length, long responseTimestampMs) {
			this(type, data, length, responseTimestampMs, 0, null);
		}

		public static PartAnswer data(byte[] data, int length, long responseTimestampMs) {
			return new PartAnswer(DATA, data, length, responseTimestampMs);
		}

		public PartAnswer withDuration(int durationMs) {
			return new PartAnswer(type, data, length, responseTimestampMs, durationMs, videoChannels);
		}

		public PartAnswer withAudioInfo(int durationMs, Map<String, Integer> videoChannels) {
			return new PartAnswer(type, data, length, responseTimestampMs, durationMs, videoChannels);
		}

		public static PartAnswer notReady(long responseTimestampMs) {
			return new PartAnswer(NOT_READY, null, 0, responseTimestampMs);
		}

		public static PartAnswer resync(long responseTimestampMs) {
			return new PartAnswer(RESYNC, null, 0, responseTimestampMs);
		}

		public static PartAnswer rejoin() {
			return new PartAnswer(REJOIN, null, 0, 0);
		}
	}

	/** One video stream of a part as loaded, with its channel and quality. */
	public static final class VideoPart {
		public final String endpointId;
		public final int channel;
		public final int quality;
		public final byte[] data;
		public final int length;

		VideoPart(String endpointId, int channel, int quality, byte[] data, int length) {
			this.endpointId = endpointId;
			this.channel = channel;
			this.quality = quality;
			this.data = data;
			this.length = length;
		}
	}

	/** One complete part handed to the player. */
	public static final class Segment {
		public final long timestampMs;
		/** The loaded quality for viewers; 0 for listener parts. */
		public final int quality;
		/** Null when only a re-fetched video part is delivered. */
		public final byte[] data;
		public final int length;
		/** The part's duration in ms. */
		public final int durationMs;
		public final ArrayList<VideoPart> videoParts = new ArrayList<>();

		Segment(long timestampMs, int quality, byte[] data, int length, int durationMs) {
			this.timestampMs = timestampMs;
			this.quality = quality;
			this.data = data;
			this.length = length;
			this.durationMs = durationMs;
		}
	}

	private final class Load {
		final long timestampMs;
		int quality;
		byte[] data;
		int length;
		/** The duration from the answer. */
		int durationMs;
		Cancellable request;
		Cancellable retry;
		int issueId;
		long requestStartMs;
		boolean startedOnIdleLink;
		/** Listener parts: video streams keyed by sender. */
		final LinkedHashMap<String, VideoLoad> video = new LinkedHashMap<>();
		/** Joint bytes (audio + video). */
		long segmentBytes;
		long segmentStartMs;
		boolean segmentStartedOnIdleLink;

		Load(long timestampMs) {
			this.timestampMs = timestampMs;
		}

		boolean isLoaded() {
			return data != null;
		}

		boolean isComplete() {
			if (data == null) {
				return false;
			}
			for (VideoLoad v : video.values()) {
				if (v.data == null) {
					return false;
				}
			}
			return true;
		}

		boolean isInFlight() {
			return request != null;
		}
	}

	/** Listener video: one sender's stream within one part. */
	private final class VideoLoad {
		final String endpointId;
		int channel;
		int quality;
		byte[] data;
		int length;
		Cancellable request;
		Cancellable retry;
		int issueId;
		long requestStartMs;
		boolean startedOnIdleLink;

		VideoLoad(String endpointId, int channel, int quality) {
			this.endpointId = endpointId;
			this.channel = channel;
			this.quality = quality;
		}

		boolean isInFlight() {
			return request != null;
		}
	}

	/** A re-fetch of a delivered part's video stream: its own request, quality and retry loop. */
	private final class Refetch {
		final Segment segment;
		final String endpointId;
		final int channel;
		final int quality;
		Cancellable request;
		Cancellable retry;
		int issueId;
		long requestStartMs;
		boolean startedOnIdleLink;

		Refetch(Segment segment, String endpointId, int channel, int quality) {
			this.segment = segment;
			this.endpointId = endpointId;
			this.channel = channel;
			this.quality = quality;
		}
	}

	/** One announced listener part: when it starts, and where its audio and its slot end. */
	private static final class Play {
		final long timestampMs;
		final long startMs;
		final int offsetMs;
		final int durationMs;
		final Segment segment;

		Play(Segment segment, long startMs, int offsetMs) {
			this.timestampMs = segment.timestampMs;
			this.startMs = startMs;
			this.offsetMs = offsetMs;
			this.durationMs = segment.durationMs;
			this.segment = segment;
		}

		long audioEndMs() {
			// Example: start 10000, offset 300, duration 960 gives an audio end of 10660 and a
			// slot end of 10700.
			return startMs + Math.max(durationMs - offsetMs, 0);
		}

		long latestEndMs() {
			return startMs + Math.max(PART_MS - offsetMs, 0);
		}
	}

	public static final class VideoChannelRequest {
		public final String endpointId;
		public final int minQuality;
		public final int maxQuality;

		public VideoChannelRequest(String endpointId, int minQuality, int maxQuality) {
			this.endpointId = endpointId;
			this.minQuality = minQuality;
			// A ceiling below the floor is raised to the floor.
			this.maxQuality = Math.max(minQuality, maxQuality);
		}
	}
}
