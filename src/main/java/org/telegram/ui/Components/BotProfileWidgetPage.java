/*
 * Shows a bot's profile widget in a scrolling page with an action button pinned to the bottom.
 * setWidget gets a sandbox message from WidgetMedia. startIfReady binds that message to the player
 * only once a message exists and the page is attached, active and has a nonzero size. stop undoes
 * the showing, and release also drops the message. Insets and chromeTop are converted to dp and
 * handed to the message as page geometry. The inner view draws the player output, grows to at
 * least the page height, and forwards touches only while shown. The button's label and action both
 * follow the delegate's start, blocked and main-app state.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.capture.IBlur3Capture;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.utils.twidget.WidgetMedia;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxMessage;
import org.telegram.utils.twidget.WidgetSandboxTheme;

public class BotProfileWidgetPage extends FrameLayout implements WidgetSandboxPlayer.Host, WidgetMedia.PageHost, IBlur3Capture {

  /**
   * Together these reserve 12 + 48 + 12 = 72dp for the bottom bar, which updateGeometry reports as
   * the bottom chrome.
   */
  public static final int BOTTOM_PAD_DP = 12;
  public static final int BOTTOM_BUTTON_DP = 48;

  /**
   * Device insets in pixels, set by setInsets; they also drive the bottom bar margins.
   */
  private final Rect cutout = new Rect();

  public interface Delegate {
    boolean isStarted();
    boolean isBlocked();
    boolean hasMainApp();
    void onStart();
    void onOpenApp();
    void onOpenChat();
    default void onContentChanged() {}
  }

  private final int account;
  private final long botId;
  private final Theme.ResourcesProvider resourcesProvider;
  private final Delegate delegate;
  private final WidgetSandboxPlayer player;
  private final int background;

  private final ScrollView scroll;
  private final WidgetView widgetView;
  private final FrameLayout bottomBar;
  private final ButtonWithCounterView button;

  private WidgetSandboxMessage message;
  private boolean attached;
  /**
   * True from a successful startIfReady until stop; it keeps the message from being bound and
   * announced twice.
   */
  private boolean shown;
  private boolean active = true;
  private int chromeTop;

  public BotProfileWidgetPage(Context context, int account, long botId, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
    super(context);
    this.account = account;
    this.botId = botId;
    this.resourcesProvider = resourcesProvider;
    this.delegate = delegate;
    this.player = new WidgetSandboxPlayer(this, AndroidUtilities.density);
    this.background = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);

    scroll = new ScrollView(context) {
      @Override
      protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scrolling moves the widget's content, so the delegate is told that the content changed.
        delegate.onContentChanged();
      }
    };
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(OVER_SCROLL_NEVER);
    widgetView = new WidgetView(context);
    scroll.addView(widgetView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    addView(scroll, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    bottomBar = new FrameLayout(context);
    button = new ButtonWithCounterView(context, resourcesProvider).setRound();
    button.setOnClickListener(v -> onButton());
    bottomBar.addView(button, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, BOTTOM_BUTTON_DP, Gravity.FILL, 16, BOTTOM_PAD_DP, 16, BOTTOM_PAD_DP));
    addView(bottomBar, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    updateState();
  }

  public View getWidgetView() {
    return widgetView;
  }

  public View getBottomBar() {
    return bottomBar;
  }

  public void setWidget(TL_bots.TL_botProfileWidget widget) {
    // Compared by identity: if the same message comes back, it keeps playing untouched.
    final WidgetSandboxMessage next = WidgetMedia.profileWidget(account, botId, widget);
    if (next == message) {
      return;
    }
    // The old message must be stopped, unbound and detached from the page before the new one is
    // stored.
    release();
    message = next;
    startIfReady();
  }

  public void setActive(boolean active) {
    if (this.active == active) {
      return;
    }
    this.active = active;
    if (active) {
      startIfReady();
    } else {
      stop();
    }
  }

  public void release() {
    stop();
    if (message != null) {
      // The page link is cleared before the message is released.
      WidgetMedia.setPage(message, null);
      WidgetMedia.releasePage(message);
      message = null;
    }
    // Runs even if the page was never shown, so any player binding is dropped.
    player.unbind();
  }

  public boolean hasLoadedFrame() {
    // A missing message, a loaded frame or a failure all count as done, so callers never wait on a
    // widget that failed.
    return message == null || message.hasLoadedFrame() || message.failure() != null;
  }

  private void startIfReady() {
    // The size check matters because setWidthPx and the geometry need real dimensions.
    if (shown || message == null || !attached || !active || getWidth() <= 0 || getHeight() <= 0) {
      return;
    }
    shown = true;
    // Width and geometry are set before binding, so the player starts with the final layout.
    message.setWidthPx(getWidth());
    updateGeometry();
    message.setTheme(WidgetSandboxTheme.page(resourcesProvider));
    player.bind(message);
    player.setVisible(true);
    WidgetMedia.setPage(message, this);
    WidgetMedia.onShown(message);
    WidgetProfileDebug.watch(message);
    widgetView.requestLayout();
    widgetView.invalidate();
  }

  private void stop() {
    if (!shown) {
      return;
    }
    shown = false;
    player.setVisible(false);
    player.unbind();
    if (message != null) {
      WidgetMedia.onHidden(message);
    }
  }

  private void updateGeometry() {
    if (message == null || getHeight() <= 0) {
      return;
    }
    final float density = AndroidUtilities.density;
    // Values are sent in dp: for example, at density 2 a 48px top cutout becomes 24.
    final float cutoutBottomPx = AndroidUtilities.dp(BOTTOM_PAD_DP * 2 + BOTTOM_BUTTON_DP);
    message.setPageGeometry(
      cutout.top / density,
      cutout.bottom / density,
      cutout.left / density,
      cutout.right / density,
      chromeTop / density,
      cutoutBottomPx / density,
      getHeight() / density
    );
  }

  public void setChromeTop(int px) {
    if (chromeTop == px) return;
    chromeTop = px;
    updateGeometry();
  }

  public void setInsets(int left, int top, int right, int bottom) {
    // Unchanged insets return early, so no relayout or geometry push happens.
    if (cutout.left == left && cutout.top == top && cutout.right == right && cutout.bottom == bottom) {
      return;
    }
    cutout.set(left, top, right, bottom);
    // Bottom bar margins track the insets so the button stays clear of them.
    final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
    lp.bottomMargin = cutout.bottom;
    lp.leftMargin = cutout.left;
    lp.rightMargin = cutout.right;
    requestLayout();
    updateGeometry();
  }

  public int deviceTop() {
    return cutout.top;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A page already showing gets its new width at once; a page not yet showing may become ready
    // now that it has a size.
    if (message != null && shown) {
      message.setWidthPx(w);
      updateGeometry();
    }
    // Posted rather than called directly, so the start runs on a later UI-thread pass after this
    // size change.
    AndroidUtilities.runOnUIThread(this::startIfReady);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    startIfReady();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    attached = false;
    stop();
  }

  public void updateState() {
    final CharSequence text;
    // Same branch order as onButton; keep the two in step so the label matches the action.
    if (!delegate.isStarted() || delegate.isBlocked()) {
      text = LocaleController.getString(R.string.Start);
    } else if (delegate.hasMainApp()) {
      text = LocaleController.getString(R.string.ProfileBotOpenApp);
    } else {
      text = LocaleController.getString(R.string.BotProfileOpenChat);
    }
    button.setText(text, false);
  }

  private void onButton() {
    if (!delegate.isStarted() || delegate.isBlocked()) {
      delegate.onStart();
    } else if (delegate.hasMainApp()) {
      delegate.onOpenApp();
    } else {
      delegate.onOpenChat();
    }
  }

  @Override
  public void capture(Canvas canvas, RectF position) {
    canvas.drawColor(background);
    // Software canvases get only the background fill; the player is drawn only into
    // hardware-accelerated ones.
    if (!canvas.isHardwareAccelerated()) {
      return;
    }
    canvas.save();
    // Shifts into the widget view's coordinates, minus the scroll offset, so the capture matches
    // what is on screen.
    canvas.translate(widgetView.getLeft() - scroll.getScrollX(), widgetView.getTop() - scroll.getScrollY());
    player.draw(canvas, widgetView.getWidth());
    canvas.restore();
  }

  @Override
  public void onWidgetResized() {
    WidgetProfileDebug.watch(message);
    // The player's height may have changed, and WidgetView measures from it.
    widgetView.requestLayout();
  }

  @Override
  public void invalidateWidget() {
    widgetView.invalidate();
    delegate.onContentChanged();
  }

  @Override
  public void disallowParentIntercept(boolean disallow) {
    // Lets the player keep a gesture instead of the ScrollView taking it over.
    scroll.requestDisallowInterceptTouchEvent(disallow);
  }

  @Override
  public void setCursor(String name) {
  }

  @Override
  public View hostView() {
    return widgetView;
  }

  @Override
  public void restartWidget() {
    // Only a shown widget restarts; stop clears shown so that startIfReady can bind it again.
    if (!shown) {
      return;
    }
    stop();
    startIfReady();
  }

  private class WidgetView extends View {
    WidgetView(Context context) {
      super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final int w = MeasureSpec.getSize(widthMeasureSpec);
      final int viewport = BotProfileWidgetPage.this.getHeight();
      // Never shorter than the page: an 800px page with a 500px widget measures 800.
      setMeasuredDimension(w, Math.max(viewport, player.heightPx()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawColor(background);
      // A true result asks for another frame, so invalidating again keeps the animation running.
      if (player.draw(canvas, getWidth())) {
        invalidate();
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Touches are passed to the player only while shown; otherwise they are not consumed.
      return shown && player.onTouchEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
      if (shown) {
        player.onHoverEvent(event, true);
      }
      return shown;
    }
  }
}
