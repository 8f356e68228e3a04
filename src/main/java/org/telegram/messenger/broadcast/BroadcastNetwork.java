package org.telegram.messenger.broadcast;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * The server side of a live stream for {@link BroadcastController}: the live edge comes from the
 * stream's channels (phone.getGroupCallStreamChannels), each part from upload.getFile with an
 * inputGroupCallStream location, both sent to the stream's datacenter. Every answer is handed
 * over through {@code post}, so it runs on the caller's thread.
 */
public final class BroadcastNetwork {

	/** One part fits in one answer. */
	private static final int PART_LIMIT = 1024 * 1024;

	private final int account;
	private final TLRPC.InputGroupCall call;
	private final int datacenterId;
	private final boolean reportChannels;
	private final Executor post;
	private final Utilities.Callback<ArrayList<TL_phone.TL_groupCallStreamChannel>> onChannels;

	public BroadcastNetwork(int account, TLRPC.InputGroupCall call, int datacenterId, boolean reportChannels,
			Executor post, Utilities.Callback<ArrayList<TL_phone.TL_groupCallStreamChannel>> onChannels) {
		this.account = account;
		this.call = call;
		this.datacenterId = datacenterId;
		this.reportChannels = reportChannels;
		this.post = post;
		this.onChannels = onChannels;
	}

	/** The newest part timestamp over the stream's channels, or 0 when there is none or the request failed. */
	public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) {
		TL_phone.TL_getGroupCallStreamChannels req = new TL_phone.TL_getGroupCallStreamChannels();
		req.call = call;
		send(req, (response, error) -> post.execute(() -> {
			long edge = 0;
			if (response instanceof TL_phone.TL_groupCallStreamChannels) {
				ArrayList<TL_phone.TL_groupCallStreamChannel> channels = ((TL_phone.TL_groupCallStreamChannels) response).channels;
				for (TL_phone.TL_groupCallStreamChannel channel : channels) {
					edge = Math.max(edge, channel.last_timestamp_ms);
				}
				if (reportChannels && onChannels != null) {
					onChannels.run(channels);
				}
			}
			callback.onLiveEdge(edge);
		}));
	}

	/** Loads one part and answers exactly once, unless cancelled first. */
	public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback callback) {
		TLRPC.TL_inputGroupCallStream location = new TLRPC.TL_inputGroupCallStream();
		location.call = call;
		location.time_ms = request.timestampMs;
		location.scale = 0;
		if (request.videoChannel > 0) {
			location.flags |= 1;
			location.video_channel = request.videoChannel;
			location.video_quality = request.videoQuality;
		}
		TLRPC.TL_upload_getFile req = new TLRPC.TL_upload_getFile();
		req.location = location;
		req.offset = 0;
		req.limit = PART_LIMIT;
		boolean[] cancelled = new boolean[1];
		int token = send(req, (response, error) -> post.execute(() -> {
			if (cancelled[0]) {
				return;
			}
			cancelled[0] = true;
			callback.onAnswer(answer(response, error));
		}));
		return () -> {
			if (!cancelled[0]) {
				cancelled[0] = true;
				ConnectionsManager.getInstance(account).cancelRequest(token, true);
			}
		};
	}

	/**
	 * A part, or what to do instead: a part the server does not have yet is retried, one it no
	 * longer has (or a bad time) resyncs to the edge, and a lost membership rejoins.
	 */
	static BroadcastController.PartAnswer answer(Object response, TLRPC.TL_error error) {
		if (response instanceof TLRPC.TL_upload_file) {
			byte[] bytes = ((TLRPC.TL_upload_file) response).bytes;
			BroadcastPartHeader header = BroadcastPartHeader.parse(bytes, bytes.length);
			return BroadcastController.PartAnswer.data(bytes, bytes.length, 0).withDuration(header != null ? header.durationMs : 0);
		}
		String text = error != null ? error.text : null;
		if ("TIME_TOO_BIG".equals(text)) {
			return BroadcastController.PartAnswer.notReady(0);
		}
		if ("GROUPCALL_JOIN_MISSING".equals(text)) {
			return BroadcastController.PartAnswer.rejoin();
		}
		return BroadcastController.PartAnswer.resync(0);
	}

	private int send(org.telegram.tgnet.TLObject req, org.telegram.tgnet.RequestDelegate delegate) {
		return ConnectionsManager.getInstance(account).sendRequestSync(req, delegate, null, null, 0, datacenterId, ConnectionsManager.ConnectionTypeGeneric, true);
	}
}
