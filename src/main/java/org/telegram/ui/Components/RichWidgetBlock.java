package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.RichMessageLayout;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.ChatMessageTransitionParams;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.utils.twidget.WidgetMedia;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxSession;
import org.telegram.utils.twidget.WidgetSandboxTheme;
import org.telegram.utils.twidget.WidgetText;

/**
 * The {@code <tg-widget>} block: an area inside a message bubble that hosts a widget sandbox. It sizes
 * to the widget's content, forwards touch and hover input to it, and relayouts the message when the
 * widget reports a resize.
 */
public final class RichWidgetBlock extends RichMessageLayout.RichBlock implements WidgetSandboxPlayer.Host {

	/** How long after a run starts (or until a frame has loaded) resizes are deferred. */
	private static final long SETTLE_MS = 1500;
	/** Delay before re-checking the height after a resize inside the settle window. */
	private static final long SETTLE_DELAY_MS = 200;
	private static final AtomicInteger serials = new AtomicInteger();
	public final TL_iv.pageBlockEmbed embed;
	private TextSelectionHelper.TextLayoutBlock[] texts;
	private final Path clip = new Path();
	private final float[] radii = new float[8];
	/**
	 * A unique serial per instance, starting at 1 and shared across threads through the atomic
	 * counter.
	 */
	public final int serial = serials.incrementAndGet();
	private final Runnable settledResize = this::onSettled;
	public WidgetSandboxMessage message;
	public final boolean first;
	private WidgetSandboxPlayer player;
	private int laidOutHeight;
	private boolean resizedAway;
	private boolean timeOver;
	private float drawnBottom;
	private int themeSignature;
	private boolean running;
	private long runSince;
	private boolean loadedHeight;
	private WidgetText selectable;
	private int bleedLeft;

	public RichWidgetBlock(RichMessageLayout root, Rect padding, int maxWidth, TL_iv.pageBlockEmbed embed, boolean first) {
		super(root, padding, maxWidth);
		this.embed = embed;
		this.first = first;
		message = WidgetMedia.find(embed.url);
		laidOutHeight = contentHeight();
		heightSource = WidgetMedia.heightSource(embed.url, message, widthPx());
		// Without a height measured at this width, measure one now so the block is sized before it
		// comes on screen.
		if (heightSource.equals("placeholder") || heightSource.startsWith("cache of width")) {
			WidgetMedia.measure(embed.url, widthPx(), root.isOut());
		}
		RichWidgetBlock earlier = WidgetMedia.registered(embed.url);
		// Logs only when an earlier block for the same url laid out at a different height, for
		// example after a width change.
		if (earlier != null && earlier != this && earlier.laidOutHeight != laidOutHeight) {
			logHeight("new layout, width " + css(earlier.widthPx()) + " -> "
				+ css(widthPx()), earlier.laidOutHeight, earlier.heightSource, false);
		}
		// Registered only after the comparison above, because registered() would otherwise return
		// this block.
		WidgetMedia.register(embed.url, this);
		estimateSafeArea();
	}

	/** Whether an embed is a widget this block can show: it has html and a widget url. */
	public static boolean supports(TL_iv.pageBlockEmbed embed) {
		return embed != null && embed.html != null && WidgetMedia.isWidgetUrl(embed.url);
	}

	/**
	 * The width a widget embed occupies inside {@code maxWidth}, without the bleed on both sides.
	 * Non-widget embeds take the full width.
	 */
	public static int contentWidth(TL_iv.pageBlockEmbed embed, int maxWidth) {
		if (!WidgetMedia.isWidgetUrl(embed.url)) return maxWidth;
		// This is the inverse of widthPx(): the widget width is computed at the drawn width and
		// the bleed on both sides is taken off again.
		return WidgetMedia.widgetWidthPx(embed.url, maxWidth + bleed() * 2) - bleed() * 2;
	}

	/** How far the widget extends past the content area on each side, growing with the bubble radius. */
	public static int bleed() {
		int inset = SharedConfig.bubbleRadius >= 15 ? AndroidUtilities.dp(2)
			: SharedConfig.bubbleRadius >= 11 ? AndroidUtilities.dp(1) : 0;
		// Worked example: a bubble radius of 17 gives dp(9), 12 gives dp(8), and below 11 gives
		// dp(7).
		return AndroidUtilities.dp(9) + inset - AndroidUtilities.dp(2);
	}

	/*
	 * Predicts where the message's timestamp will sit over the widget and tells the widget which
	 * bottom band and corner to keep clear. This is an estimate from the message, not a measurement.
	 */
	private void estimateSafeArea() {
		MessageObject message = root.messageObject;
		if (this.message == null || message == null || message.messageOwner == null) return;
		// The timestamp covers the widget unless the message is a compact incoming one or has text
		// below the media.
		boolean atBottom = !(message.isCompactMode() && !message.isOutOwner()
			|| !TextUtils.isEmpty(message.messageOwner.message) && !message.messageOwner.invert_media);
		if (!atBottom) {
			this.message.setSafeArea(0, 0, false);
			return;
		}
		// 0x8000: edited flag
		boolean editMark = !message.scheduled && !message.messageOwner.edit_hide
			&& ((message.messageOwner.flags & 0x8000) != 0 || message.isEditing());
		String time = ChatMessageCell.timeString(message, message, editMark, message.messageOwner.edit_date);
		Paint paint = Theme.chat_timePaint;
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(AndroidUtilities.dp(12));
		}
		int left = (int) Math.ceil(paint.measureText(time));
		// 0x400: message has a view counter
		if ((message.messageOwner.flags & 0x400) != 0 && Theme.chat_msgInViewsDrawable != null) {
			// At least 1 is shown even when the count is still 0.
			String views = LocaleController.formatShortNumber(Math.max(1, message.messageOwner.views), null);
			Drawable icon = Theme.chat_msgInViewsDrawable;
			// The views icon is scaled to the text size minus dp(2), keeping its aspect ratio. A
			// 30×20 icon at text size 36 with dp(2) = 6 adds 30 * 30 / 20 = 45 px.
			left += (int) Math.ceil(paint.measureText(views))
				+ icon.getIntrinsicWidth() * (paint.getTextSize() - AndroidUtilities.dp(2)) / icon.getIntrinsicHeight()
				+ AndroidUtilities.dp(10);
		}
		this.message.setSafeArea(cssCeil(timeBand()), cssCeil(timeCorner(left, message.isOutOwner())), false);
	}

	/** Height of the timestamp band at the bottom of the widget, in pixels. */
	public static int timeBand() {
		return AndroidUtilities.dp(23);
	}

	/** Width of the timestamp corner in pixels, including the read marks for outgoing messages. */
	public static int timeCorner(int left, boolean out) {
		// For example, at density 2 with text 100 px wide, padding dp(6) and an outgoing message:
		// 12 + 100 + 24 + 40 + 8 = 184 px.
		return AndroidUtilities.dp(6) + left + timePadding() * 2 + (out ? AndroidUtilities.dp(20) : 0)
			+ AndroidUtilities.dp(4);
	}

	/** The side padding around the timestamp, depending on the bubble radius. */
	public static int timePadding() {
		return AndroidUtilities.dp(SharedConfig.bubbleRadius >= 10 ? 6 : 4);
	}

	public void setSafeArea(int height, int width) {
		// timeOver decides in cornerRadii whether the bottom corners round.
		timeOver = height > 0;
		if (message != null) {
			message.setSafeArea(cssCeil(height), cssCeil(width), true);
		}
	}

	/** Pixels to CSS pixels, rounded up so a band is never short by a sub-pixel. */
	private static float cssCeil(int px) {
		// Subtracting 0.01 keeps float error from adding a whole CSS pixel: at density 2.75, 55 px
		// is 20.0 and stays 20, while 56 px is about 20.36 and becomes 21.
		return (float) Math.ceil(px / AndroidUtilities.density - 0.01f);
	}

	public float drawnRight() {
		// Drawing is shifted left by bleedLeft, so the right edge is the left padding minus that
		// shift plus the full drawn width.
		return padding.left - bleedLeft + widthPx();
	}

	public float drawnBottom() {
		return padding.top + drawnBottom;
	}

	/** The width the widget actually draws at: the content width plus the bleed on both sides. */
	public int widthPx() {
		return maxWidth + bleed() * 2;
	}

	/** True when the cell sits in a RecyclerView and overlaps its visible area. */
	private static boolean shownInList(View view) {
		if (!(view.getParent() instanceof RecyclerView)) return false;
		View list = (View) view.getParent();
		// The overlap is measured against the list's padded area, not its full bounds.
		return view.getBottom() > list.getPaddingTop()
			&& view.getTop() < list.getHeight() - list.getPaddingBottom();
	}

	/** Whether the widget is anchored to the bottom of its block rather than the top. */
	private boolean anchorBottom() {
		return WidgetMedia.anchorBottom(embed.url, message);
	}

	/** The content-area height the widget would draw at right now. */
	private int contentHeight() {
		return WidgetMedia.contentHeightPx(embed.url, message, widthPx());
	}

	@Override
	public int getHeight() {
		return padding.top + laidOutHeight + padding.bottom;
	}

	/**
	 * Called when the widget resized. On screen it relayouts only when there is no height from the
	 * widget itself; off screen it takes the new height and marks the message for an update.
	 */
	public void onResizedAway(String reason) {
		if (view != null) {
			// On screen, a widget that reports its own height is resized through onWidgetResized,
			// so this only covers the case without one.
			if (message == null || message.heightPx() <= 0) {
				if (contentHeight() != laidOutHeight) relayout(false, "on screen: " + reason);
			}
			return;
		}
		// Off screen there is no cell update. The height is taken over, the layout repositioned
		// and forceUpdate set, and resizedAway makes the next run() relayout.
		if (contentHeight() == laidOutHeight) return;
		int old = laidOutHeight;
		String was = heightSource;
		laidOutHeight = contentHeight();
		heightSource = WidgetMedia.heightSource(embed.url, message, widthPx());
		logHeight("away: " + reason, old, was, false);
		root.reposition();
		if (root.messageObject != null) root.messageObject.forceUpdate = true;
		resizedAway = true;
	}

	@Override
	protected void onAttachedToWindow() {
		if (message == null) message = WidgetMedia.find(embed.url);
		if (message == null) return;
		if (player == null) {
			player = new WidgetSandboxPlayer(this, AndroidUtilities.density);
		}
		// When attach does not hand the widget to this block, only a preview is shown.
		if (WidgetMedia.attach(embed.url, this)) {
			run();
		} else {
			player.preview(message);
		}
	}

	/** Binds this block's widget to the player and starts it. */
	private void run() {
		running = true;
		runSince = SystemClock.uptimeMillis();
		loadedHeight = message.hasLoadedFrame();
		message.setWidthPx(widthPx());
		updateTheme();
		player.bind(message);
		player.setVisible(true);
		WidgetMedia.register(embed.url, this);
		WidgetMedia.onShown(message);
		// A resize that happened while off screen has to surface now.
		boolean missed = resizedAway && root.messageObject != null && root.messageObject.forceUpdate;
		resizedAway = false;
		if (missed || contentHeight() != laidOutHeight) {
			// Posted, so the relayout and cell update run after the current attach call has
			// returned.
			AndroidUtilities.runOnUIThread(() -> relayout(false, missed ? "shown after a change away" : "shown, height differs"));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (player == null) return;
		stop();
		player.unbind();
		WidgetMedia.detach(embed.url, this);
	}

	/** Stops the running widget and hides it in the player. */
	private void stop() {
		if (!running) return;
		running = false;
		// A pending settle check is dropped so that it cannot relayout a stopped widget.
		AndroidUtilities.cancelRunOnUIThread(settledResize);
		player.setVisible(false);
		player.unbind();
		if (message != null) WidgetMedia.onHidden(message);
	}

	/** Stops and runs the widget again. */
	public void restartWidget() {
		if (!running || message == null) return;
		stop();
		run();
	}

	/** Stops the running widget and shows its preview instead. */
	public void demote() {
		if (!running || player == null) return;
		stop();
		player.preview(message);
		if (view != null) view.invalidate();
	}

	/** Runs the widget again after it was demoted, if the block is on screen. */
	public void promote() {
		if (running || view == null || player == null || message == null) return;
		// The preview binding is released before run() binds the live widget.
		player.unbind();
		run();
		view.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (player == null) return;
		int signature = WidgetSandboxTheme.signature(resourcesProvider(), root.isOut());
		if (themeSignature != signature) updateTheme();
		// Extend past the content area into the bubble's padding, but not inside a quote.
		bleedLeft = isInQuote() ? 0 : Math.max(0, Math.min(bleed(), root.padLeft - AndroidUtilities.dp(2)));
		int clipRight = widthPx();
		int height = laidOutHeight;
		// While the cell animates its background bounds after a resize, the clip follows them.
		float clipTop = 0;
		float clipBottom = height;
		float shift = 0;
		// Transition params are only read after an animated relayout, that is while
		// resizeAnimationSince is set.
		ChatMessageTransitionParams params = resizeAnimationSince == 0 || root.getCell() == null
			? null : root.getCell().getTransitionParams();
		if (params != null && params.animateBackgroundBoundsInner) {
			resizeAnimating = true;
			clipTop += params.deltaTop;
			clipBottom += params.deltaBottom;
			shift = anchorBottom() ? params.deltaBottom : params.deltaTop;
		} else if (params != null && (resizeAnimating || SystemClock.uptimeMillis() - resizeAnimationSince > RESIZE_ANIMATION_WAIT_MS)) {
			resizeAnimationSince = 0;
			resizeAnimating = false;
		}
		// A bottom-anchored widget is drawn against the bottom of the laid-out height.
		if (anchorBottom()) {
			// If the laid-out height is 300 and the content is 260, the widget is drawn 40 px
			// lower so that its bottom meets the block's bottom.
			shift += laidOutHeight - contentHeight();
		}
		// This includes the animated bottom delta, so drawnBottom() follows the clip during the
		// animation.
		drawnBottom = clipBottom;
		canvas.save();
		canvas.translate(-bleedLeft, 0);
		clip.rewind();
		cornerRadii();
		AndroidUtilities.rectTmp.set(0, clipTop, clipRight, clipBottom);
		clip.addRoundRect(AndroidUtilities.rectTmp, radii, Path.Direction.CW);
		canvas.clipPath(clip);
		canvas.translate(0, shift);
		// A true result asks for another frame.
		if (player.draw(canvas, clipRight) && view != null) {
			view.postInvalidateOnAnimation();
		}
		canvas.restore();
	}

	private void updateTheme() {
		Theme.ResourcesProvider provider = resourcesProvider();
		themeSignature = WidgetSandboxTheme.signature(provider, root.isOut());
		message.setTheme(WidgetSandboxTheme.build(provider, root.isOut()));
	}

	private Theme.ResourcesProvider resourcesProvider() {
		ChatMessageCell cell = root.getCell();
		return cell != null ? cell.getResourcesProvider() : null;
	}

	@Override
	protected TextSelectionHelper.TextLayoutBlock[] getText() {
		return texts;
	}

	/** Places one widget-text paragraph in the message's text selection. */
	private final class ParagraphBlock implements TextSelectionHelper.TextLayoutBlock {

		private final WidgetText.Paragraph paragraph;

		ParagraphBlock(WidgetText.Paragraph paragraph) {
			this.paragraph = paragraph;
		}

		@Override
		public Layout getLayout() {
			return paragraph.layout();
		}

		// The block bleeds past the content area by bleedLeft, so it is folded in here as in drawing.
		@Override
		public int getX() {
			return layoutX - bleedLeft + paragraph.left;
		}

		@Override
		public int getY() {
			return layoutY + paragraph.top;
		}

		@Override
		public int getRow() {
			return layoutRow;
		}
	}

	public View hostView() {
		return view;
	}

	private void cornerRadii() {
		// The clip corner is 2 dp inside the bubble radius when the radius is above 2. A radius of
		// 17 gives dp(15), a radius of 2 stays dp(2), and flat never exceeds it.
		int bubble = AndroidUtilities.dp(SharedConfig.bubbleRadius > 2 ? SharedConfig.bubbleRadius - 2 : SharedConfig.bubbleRadius);
		int flat = Math.min(AndroidUtilities.dp(3), bubble);
		// The top corners round only for the first block where no name or pinned neighbour covers them.
		float top = first && (!root.hasNameOffset() && (root.isOut() || !root.isPinnedTop())) ? bubble : flat;
		float right = first && (!root.isOut() || !root.isPinnedTop()) ? bubble : flat;
		// The bottom corners round only when the timestamp sits over the widget.
		float bottom = timeOver && root.isOut() ? bubble : flat;
		float bottomLeft = timeOver && !root.isOut() ? bubble : flat;
		// Path.addRoundRect reads the array as x/y pairs in the order top-left, top-right,
		// bottom-right, bottom-left.
		radii[1] = radii[0] = top;
		radii[3] = radii[2] = right;
		radii[5] = radii[4] = bottomLeft;
		radii[7] = radii[6] = bottom;
	}

	// -- input

	public void onHoverEvent(MotionEvent event) {
		if (player == null || !running) return;
		// The event moves into widget coordinates: past the padding, with the bleed added back.
		// Hovers outside the widget are still forwarded, flagged as outside. The finally block
		// restores the event for the caller.
		event.offsetLocation(-padding.left + bleedLeft, -padding.top);
		try {
			player.onHoverEvent(event, event.getX() >= 0 && event.getX() < widthPx()
				&& event.getY() >= 0 && event.getY() < laidOutHeight);
		} finally {
			event.offsetLocation(padding.left - bleedLeft, padding.top);
		}
	}

	/** Applies the widget's css cursor for a hover over it ("pointer", "text", ...). */
	@Override
	public void setCursor(String cursor) {
		// PointerIcon is API 24.
		if (view == null || Build.VERSION.SDK_INT < 24) return;
		Cursors.set(view, cursor);
	}

	/** Maps a css cursor name to an Android pointer icon. */
	private static final class Cursors {
		static void set(View view, String cursor) {
			// Unknown names reset the view to its default pointer icon.
			int shape;
			switch (cursor) {
				case "text": shape = PointerIcon.TYPE_TEXT; break;
				case "vertical-text": shape = PointerIcon.TYPE_VERTICAL_TEXT; break;
				case "pointer": shape = PointerIcon.TYPE_HAND; break;
				case "crosshair": shape = PointerIcon.TYPE_CROSSHAIR; break;
				case "wait": case "progress": shape = PointerIcon.TYPE_WAIT; break;
				case "help": shape = PointerIcon.TYPE_HELP; break;
				case "alias": shape = PointerIcon.TYPE_ALIAS; break;
				case "copy": shape = PointerIcon.TYPE_COPY; break;
				case "grab": shape = PointerIcon.TYPE_GRAB; break;
				case "grabbing": shape = PointerIcon.TYPE_GRABBING; break;
				case "zoom-in": shape = PointerIcon.TYPE_ZOOM_IN; break;
				case "zoom-out": shape = PointerIcon.TYPE_ZOOM_OUT; break;
				case "n-resize": case "s-resize": case "ns-resize": case "row-resize": shape = PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW; break;
				case "e-resize": case "w-resize": case "ew-resize": case "col-resize": shape = PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW; break;
				case "ne-resize": case "sw-resize": case "nesw-resize": shape = PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW; break;
				case "nw-resize": case "se-resize": case "nwse-resize": shape = PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW; break;
				case "move": case "all-scroll": shape = PointerIcon.TYPE_ALL_SCROLL; break;
				case "not-allowed": case "no-drop": shape = PointerIcon.TYPE_NO_DROP; break;
				case "cell": shape = PointerIcon.TYPE_CELL; break;
				case "context-menu": shape = PointerIcon.TYPE_CONTEXT_MENU; break;
				case "none": shape = PointerIcon.TYPE_NULL; break;
				default:
					// Unknown names clear the icon, which restores the view's default pointer.
					view.setPointerIcon(null);
					return;
			}
			view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), shape));
		}
	}

	@Override
	protected boolean onTouchEvent(MotionEvent event) {
		if (player == null || !running) return false;
		// Preview urls take no touch input.
		if (WidgetMedia.isPreview(embed.url)) return false;
		// Only the bleed is added here, and it is undone in finally because the caller keeps using
		// the event.
		event.offsetLocation(bleedLeft, 0);
		try {
			return player.onTouchEvent(event);
		} finally {
			event.offsetLocation(-bleedLeft, 0);
		}
	}

	/** True while this widget is swallowing a horizontal drag, so the bubble shouldn't open its menu. */
	@Override
	public boolean isHorizontallyDragging() {
		return player != null && running && player.blocksMessageMenu();
	}

	/** Whether the running widget may hand a swipe over to the chat. */
	public boolean mayGiveSwipe() {
		return player != null && running && player.mayGiveSwipe();
	}

	/** When this widget's current gesture began, or 0 without a player. */
	public long lastDownTime() {
		return player != null ? player.lastDownTime() : 0;
	}

	/** How long onDraw waits for the cell's bounds animation to start before dropping the resize state. */
	private static final long RESIZE_ANIMATION_WAIT_MS = 250;

	private boolean resizeAnimating;
	private long resizeAnimationSince;
	private String heightSource;

	/**
	 * Re-reads the block's height and asks the chat to update the cell, with or without animation.
	 */
	private void relayout(boolean animated, String reason) {
		boolean changed = contentHeight() != laidOutHeight;
		int old = laidOutHeight;
		String was = heightSource;
		laidOutHeight = contentHeight();
		heightSource = WidgetMedia.heightSource(embed.url, message, widthPx());
		if (changed) logHeight(reason, old, was, animated);
		if (changed) root.reposition();
		if (changed && animated) {
			resizeAnimationSince = SystemClock.uptimeMillis();
			resizeAnimating = false;
		}
		// Content height feeds bubble sizing, so the message has to be rebuilt for it to take effect.
		if (root.messageObject != null) root.messageObject.forceUpdate = true;
		ChatMessageCell cell = root.getCell();
		ChatMessageCell.ChatMessageCellDelegate delegate = root.getDelegate();
		if (view != null && cell != null && delegate != null) {
			// Keep the top in place only for a changed, top-anchored widget shown in the list.
			boolean override = changed && !anchorBottom() && shownInList(cell);
			if (animated) {
				delegate.forceUpdate(cell, override, override);
			} else {
				delegate.forceUpdateNoAnimation(cell, override, override);
			}
		} else if (view != null) {
			view.requestLayout();
		}
	}

	/**
	 * The widget reported a resize. Until a frame has loaded, and for a while after the run starts,
	 * the relayout is deferred to {@link #onSettled}; after that it happens at once.
	 */
	@Override
	public void onWidgetResized() {
		// Cancelling first means only one settle check is ever pending, so each new resize pushes
		// the check back and a burst of resizes relayouts once.
		AndroidUtilities.cancelRunOnUIThread(settledResize);
		if (!loadedHeight) {
			if (!message.hasLoadedFrame()) {
				AndroidUtilities.runOnUIThread(settledResize, SETTLE_MS);
				return;
			}
			loadedHeight = true;
			// The settle window restarts when the first frame has loaded, so it counts from load
			// rather than from the start of the run.
			runSince = SystemClock.uptimeMillis();
			if (contentHeight() != laidOutHeight) {
				relayout(true, "on screen, loaded");
			}
			return;
		}
		// Inside the window the height is checked again 200 ms after the last resize instead of
		// relayouting on every step.
		if (SystemClock.uptimeMillis() - runSince < SETTLE_MS) {
			AndroidUtilities.runOnUIThread(settledResize, SETTLE_DELAY_MS);
		} else if (contentHeight() != laidOutHeight) {
			relayout(true, "on screen");
		}
	}

	private void onSettled() {
		if (running && contentHeight() != laidOutHeight) {
			relayout(true, "on screen, settled after start");
		}
	}

	/** Logs a height change in CSS pixels. */
	private void logHeight(String reason, int from, String was, boolean animated) {
		if (!BuildVars.LOGS_ENABLED) return;
		long uptime = running ? SystemClock.uptimeMillis() - runSince : -1;
		long touched = player != null ? player.msSinceTouch() : -1;
		FileLog.d("widget height " + embed.url.substring("tg-widget:".length()) + ": " + reason + ", " + css(from) + " (" + was + ") -> " + css(laidOutHeight) + " (" + heightSource + "), width " + css(widthPx()) + (animated ? ", animated" : "") + (view != null ? ", on screen" : ", off screen") + (uptime >= 0 ? ", running " + uptime + " ms" : ", not running") + (message != null ? ", session " + message.sessions() + (message.hasSnapshot() ? " (snapshot)" : "") + (message.scriptsRunning() ? "" : ", scripts held") : ", no widget yet") + (touched >= 0 && touched < 5000 ? ", touched " + touched + " ms ago" : ""));
	}

	private static int css(int px) {
		// Rounded to whole CSS pixels, for logging only.
		return Math.round(px / AndroidUtilities.density);
	}

	// -- WidgetSandboxPlayer.Host ----------------------------------------------------------

	@Override
	public void invalidateWidget() {
		syncText();
		if (view != null) view.invalidate();
	}

	/**
	 * Rebuilds the selectable text blocks when the current frame's text changed, and repositions the
	 * layout.
	 */
	private void syncText() {
		WidgetSandboxSession.Frame frame = message == null ? null : message.frame();
		WidgetText now = frame == null ? null : frame.text;
		// Compared by identity: the same text object means nothing to rebuild.
		if (now == selectable) return;
		selectable = now;
		// With no frame text there are no selectable blocks, and getText() returns null.
		texts = now == null ? null : new TextSelectionHelper.TextLayoutBlock[now.paragraphs.size()];
		for (int i = 0; selectable != null && i < texts.length; i++) {
			texts[i] = new ParagraphBlock(selectable.paragraphs.get(i));
		}
		root.reposition();
	}

	@Override
	public void onBubbleHold() {
		ChatMessageCell cell = root.getCell();
		if (cell != null) cell.onWidgetHold();
	}

	@Override
	public void disallowParentIntercept(boolean disallow) {
		requestDisallowParentIntercept(disallow);
	}
}
