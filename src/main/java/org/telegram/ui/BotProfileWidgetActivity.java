/*
 * Shows a bot's profile widget page in place of the regular profile, with a glass title pill over
 * it and an overflow menu of bot actions. Creation reads cached full user info or requests it, and
 * notifications then either hand the widget to the page or, when the bot has none, present the
 * regular ProfileActivity instead. When opened directly above a chat with the same bot on a phone,
 * a custom transition morphs that chat's header glass rect into the full page. The shared progress
 * and transitionFrom fields drive the page outline, page alpha, root scrim and pill interpolation
 * together. After opening and after content changes, pixels under the status bar are sampled to
 * pick the status bar icon color.
 */
package org.telegram.ui;

import static org.telegram.messenger.LocaleController.getString;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleActionBarMenuItem;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.BotProfileWidgetPage;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.ui.bots.BotWebViewAttachedSheet;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.twidget.WidgetProfileDebug;
import org.telegram.utils.twidget.WidgetSandboxSession;

public class BotProfileWidgetActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Ids given to addSubItem and dispatched by onMenu; the overflow item itself uses id 0, and
     * onMenu treats -1 as back.
     */
    private static final int MENU_INFO = 1;
    private static final int MENU_CHAT = 2;
    private static final int MENU_SEARCH = 3;
    private static final int MENU_MUTE = 4;
    private static final int MENU_UNMUTE = 5;
    private static final int MENU_SHARE = 6;
    private static final int MENU_STOP = 7;
    private static final int MENU_RESTART = 8;
    private static final int MENU_PRIVACY = 9;
    private static final int MENU_REPORT = 10;
    /**
     * OPEN_MS and CLOSE_MS are the morph durations; LOAD_WAIT_MS caps how long opening waits for
     * the page's first rendered frame.
     */
    private static final long OPEN_MS = 260;
    private static final long CLOSE_MS = 220;
    private static final long LOAD_WAIT_MS = 250;
    /**
     * Used only when opening; closing uses EASE_OUT.
     */
    private static final CubicBezierInterpolator EMPHASIZED = new CubicBezierInterpolator(0.2, 0.1, 0.35, 0.9);

    private final long userId;
    private TLRPC.UserFull userFull;
    private BotProfileWidgetPage page;
    private RootLayout root;
    private TitlePill pill;
    private SimpleActionBarMenuItem menuItem;
    /**
     * Kept as one instance so cancelRunOnUIThread can drop a pending sample before a new one is
     * scheduled, so bursts of content changes produce a single sample.
     */
    private final Runnable sampleTopLater = this::sampleTop;

    /**
     * Mean perceived brightness of the status bar strip; -1 means not sampled yet, and
     * isLightStatusBar then uses the theme background instead.
     */
    private float topBrightness = -1f;
    /**
     * 0 places the page at the chat header's pill, 1 is full screen; it rests at 1 outside
     * transitions.
     */
    private float progress = 1f;
    /**
     * transitionRunning is false between setting up a transition and actually starting it, and
     * page, action bar and pill stay hidden in that gap; closingToProfile makes the fallback to
     * the regular profile happen once.
     */
    private boolean transitionRunning, closingToProfile;
    private final RectF captureRect = new RectF();
    /**
     * Non-null only while the custom morph transition is set up or running.
     */
    private From transitionFrom;
    /**
     * Pending start runnables compare against this, so a superseded transition never starts its
     * animator.
     */
    private AnimatorSet transition;

    /**
     * Returns null when the user is not cached, is not a bot, the widget sandbox is disabled by
     * config, or neither a debug override nor a cached widget exists; only cached data is read, so
     * a bot whose full info is not loaded yet gets null.
     */
    public static BotProfileWidgetActivity of(int account, long userId) {
        TLRPC.User user = MessagesController.getInstance(account).getUser(userId);
        if (user == null || !user.bot || WidgetSandboxSession.disabledByConfig()) return null;
        TLRPC.UserFull full = MessagesController.getInstance(account).getUserFull(userId);
        if (WidgetProfileDebug.override(userId) == null && (full == null || full.bot_profile_widget == null)) {
            return null;
        }
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        return new BotProfileWidgetActivity(args);
    }

    public static BaseFragment profileOf(int account, long userId) {
        BotProfileWidgetActivity widget = of(account, userId);
        // Callers get the regular profile whenever the widget screen cannot be built.
        return widget != null ? widget : ProfileActivity.of(userId);
    }

    public BotProfileWidgetActivity(Bundle args) {
        super(args);
        userId = args.getLong("user_id");
        // The page fills the whole fragment, so no default background is drawn behind it.
        hasOwnBackground = true;
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public boolean drawEdgeNavigationBar() {
        return false;
    }

    @Override
    public boolean onFragmentCreate() {
        // Fails creation for an unknown user; missing full info is requested and arrives later
        // through userInfoDidLoad, which calls updateWidget.
        TLRPC.User user = getMessagesController().getUser(userId);
        if (user == null) return false;
        userFull = getMessagesController().getUserFull(userId);
        if (userFull == null) getMessagesController().loadFullUser(user, classGuid, true);
        getNotificationCenter().addObserver(this, NotificationCenter.userInfoDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.userInfoDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        // The page exists only after createView, hence the null check; release is called only
        // here.
        if (page != null) page.release();
        super.onFragmentDestroy();
    }

    private TL_bots.TL_botProfileWidget widget() {
        // A debug override takes precedence over the widget from the server.
        TL_bots.TL_botProfileWidget override = WidgetProfileDebug.override(userId);
        if (override != null) return override;
        return userFull != null ? userFull.bot_profile_widget : null;
    }

    @Override
    public View createView(Context context) {
        simpleActionBar.setBackButtonImage(R.drawable.ic_ab_back);
        simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                onMenu(id);
            }
        });

        // After all sub items are added, updateMenu hides one item of each mute/unmute and
        // stop/restart pair.
        menuItem = simpleActionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
        menuItem.setContentDescription(getString(R.string.AccDescrMoreOptions));
        menuItem.addSubItem(MENU_INFO, R.drawable.msg_info, getString(R.string.BotProfileViewInfo));
        menuItem.addSubItem(MENU_CHAT, R.drawable.msg_discussion, getString(R.string.BotProfileOpenChat));
        menuItem.addSubItem(MENU_SEARCH, R.drawable.msg_search, getString(R.string.Search));
        menuItem.addSubItem(MENU_MUTE, R.drawable.msg_mute, getString(R.string.Mute));
        menuItem.addSubItem(MENU_UNMUTE, R.drawable.msg_unmute, getString(R.string.Unmute));
        menuItem.addSubItem(MENU_SHARE, R.drawable.msg_share, getString(R.string.BotShare));
        menuItem.addSubItem(MENU_STOP, R.drawable.msg_block2, getString(R.string.BotProfileStopBot));
        menuItem.addSubItem(MENU_RESTART, R.drawable.msg_retry, getString(R.string.BotRestart));
        menuItem.addSubItem(MENU_PRIVACY, R.drawable.menu_privacy_policy, getString(R.string.BotPrivacyPolicy));
        menuItem.addSubItem(MENU_REPORT, R.drawable.msg_report, getString(R.string.ReportBot));
        updateMenu();

        root = new RootLayout(context);
        page = new BotProfileWidgetPage(context, currentAccount, userId, getResourceProvider(), pageDelegate());
        // System bar insets go to the page, which positions its own content; consuming them keeps
        // other children from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = AndroidUtilities.getDefaultWindowInsets(insets, false);
            page.setInsets(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        root.addView(page, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fragmentView = root;

        BaseFragmentSimpleGlass glass = getBaseSimpleGlass();
        glass.setViews(root, simpleActionBar, getResourceProvider());
        // During the custom transition only the visible, morphing part of the page feeds the glass blur
        glass.setCapture((canvas, rect) -> {
            // Outside a transition the whole page feeds the blur; during it the capture is clipped
            // to the morphing rect and faded with pageAlpha so the glass matches what is on
            // screen.
            if (transitionFrom == null) {
                Blur3Utils.captureRelativeParent(page, canvas, rect, page, root);
                return;
            }
            pageRect(captureRect);
            canvas.save();
            canvas.clipRect(captureRect);
            Blur3Utils.captureRelativeParent(page, canvas, rect, page, root, (int) (255 * pageAlpha()));
            canvas.restore();
        });
        // The bar's own background is dropped; the glass pill and page supply what shows behind
        // the bar.
        simpleActionBar.setBackground(null);

        pill = new TitlePill(context, glass);
        // The pill is a full-size overlay added after the page, so it draws above it; its touch
        // handling lets touches outside the pill fall through.
        root.addView(pill, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pill.glass
            .setColorProvider(BlurredBackgroundProviderImpl.simpleActionBar(getResourceProvider()))
            .setPadding(AndroidUtilities.dp(6));
        pill.updateTexts();
        // Can immediately present the regular profile when full info is already cached without a
        // widget.
        updateWidget();
        return fragmentView;
    }

    private void updateWidget() {
        TL_bots.TL_botProfileWidget widget = widget();
        // Before createView there is no page, so early notifications are ignored here and
        // createView calls this again.
        if (page == null) return;
        if (widget == null) {
            // No widget for this bot: fall back to the regular profile
            if (userFull != null && !closingToProfile && !finishing) {
                closingToProfile = true;
                Bundle args = new Bundle();
                args.putLong("user_id", userId);
                presentFragment(new ProfileActivity(args), true);
            }
            return;
        }
        page.setWidget(widget);
        page.updateState();
    }

    private void updateMenu() {
        if (menuItem == null) return;
        // Each pair shows exactly one item, following the current mute and block state.
        boolean muted = getMessagesController().isDialogMuted(userId, 0);
        boolean blocked = isBlocked();
        setShown(MENU_MUTE, !muted);
        setShown(MENU_UNMUTE, muted);
        setShown(MENU_STOP, !blocked);
        setShown(MENU_RESTART, blocked);
    }

    private void setShown(int id, boolean shown) {
        if (shown) menuItem.showSubItem(id); else menuItem.hideSubItem(id);
    }

    private boolean isBlocked() {
        // Blocked if the controller's blocked peers contain the bot or the loaded full info says
        // so.
        return getMessagesController().blockePeers.indexOfKey(userId) >= 0 || userFull != null && userFull.blocked;
    }

    private void onMenu(int id) {
        // The user may be null; share copes with that and stopping requires it.
        TLRPC.User user = getMessagesController().getUser(userId);
        if (id == -1) finishFragment();
        else if (id == MENU_INFO) {
            Bundle args = new Bundle();
            args.putLong("user_id", userId);
            presentFragment(new ProfileActivity(args));
        } else if (id == MENU_CHAT || id == MENU_SEARCH) {
            openChat(id == MENU_SEARCH);
        } else if (id == MENU_MUTE || id == MENU_UNMUTE) {
            boolean mute = id == MENU_MUTE;
            getNotificationsController().muteDialog(userId, 0, mute);
            BulletinFactory.createMuteBulletin(this, mute, getResourceProvider()).show();
            updateMenu();
        } else if (id == MENU_SHARE) share(user);
        else if (id == MENU_STOP && user != null) {
            AlertsCreator.createClearOrDeleteDialogAlert(this, false, null, user, false, true, false, true, deleted -> {
                // The chat with this bot below this fragment is removed before finishing, so going
                // back does not land in the chat being deleted; the delete request is then posted
                // with the dialog's result.
                removePreviousChat();
                finishFragment();
                getNotificationCenter().postNotificationName(NotificationCenter.needDeleteDialog, userId, user, null, deleted);
            });
        } else if (id == MENU_RESTART) start();
        else if (id == MENU_PRIVACY) BotWebViewAttachedSheet.openPrivacy(currentAccount, userId);
        else if (id == MENU_REPORT) ReportBottomSheet.openChat(currentAccount, getContext(), BulletinFactory.of(this), userId);
    }

    private void share(TLRPC.User user) {
        // Without a public username nothing is shared; the link is the controller's link prefix
        // followed by the username.
        String username = user == null ? null : UserObject.getPublicUsername(user);
        if (TextUtils.isEmpty(username)) return;
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "https://" + getMessagesController().linkPrefix + "/" + username);
            startActivityForResult(Intent.createChooser(share, getString(R.string.BotShare)), 500);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // The chat with this bot directly below this fragment in the stack, if any
    private ChatActivity previousChat() {
        // index > 0 means this fragment is not the bottom of the stack; the fragment below counts
        // only if it is a ChatActivity whose dialog id equals userId.
        if (getParentLayout() == null) return null;
        List<BaseFragment> stack = getParentLayout().getFragmentStack();
        int index = stack == null ? -1 : stack.indexOf(this);
        BaseFragment previous = index > 0 ? stack.get(index - 1) : null;
        return previous instanceof ChatActivity && ((ChatActivity) previous).getDialogId() == userId ? (ChatActivity) previous : null;
    }

    private void removePreviousChat() {
        ChatActivity chat = previousChat();
        if (chat != null) chat.removeSelfFromStack();
    }

    private void openChat(boolean search) {
        // If the bot's chat is directly below, finishing returns to it rather than stacking a
        // second chat; search always opens a new chat and opens its search with empty text 300 ms
        // later.
        ChatActivity previous = previousChat();
        if (previous != null && !search) {
            finishFragment();
            return;
        }
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        ChatActivity chat = new ChatActivity(args);
        presentFragment(chat);
        if (search) AndroidUtilities.runOnUIThread(() -> chat.openSearchWithText(""), 300);
    }

    private void start() {
        // When the bot is blocked, /start is sent as the unblock callback so it goes out after
        // unblocking; otherwise it is sent at once.
        Runnable send = () -> getSendMessagesHelper().sendMessage(SendMessagesHelper.SendMessageParams.of("/start", userId, null, null, null, false, null, null, null, true, 0, 0, null, false));
        if (isBlocked()) getMessagesController().unblockPeer(userId, send);
        else send.run();
    }

    private BotProfileWidgetPage.Delegate pageDelegate() {
        return new BotProfileWidgetPage.Delegate() {
            @Override public boolean isBlocked() { return BotProfileWidgetActivity.this.isBlocked(); }
            // Counts as started once the dialog exists and has a top message.
            @Override public boolean isStarted() {
                TLRPC.Dialog dialog = getMessagesController().getDialog(userId);
                return dialog != null && dialog.top_message != 0;
            }
            @Override public boolean hasMainApp() {
                TLRPC.User user = getMessagesController().getUser(userId);
                return user != null && user.bot_has_main_app;
            }
            @Override public void onStart() { start(); }
            @Override public void onOpenApp() {
                getMessagesController().openApp(BotProfileWidgetActivity.this, getMessagesController().getUser(userId), null, getClassGuid(), null);
            }
            @Override public void onOpenChat() { openChat(false); }
            @Override public void onContentChanged() {
                // Content changes re-sample the status bar 300 ms after the last change, but not
                // during a transition, when the page is clipped and translucent.
                glassEngine.invalidate();
                if (root != null) root.invalidate();
                if (transitionFrom == null) {
                    AndroidUtilities.cancelRunOnUIThread(sampleTopLater);
                    AndroidUtilities.runOnUIThread(sampleTopLater, 300);
                }
            }
        };
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.userInfoDidLoad) {
            // Ignores full info for other users; args[1] carries the loaded UserFull.
            if ((Long) args[0] != userId) return;
            userFull = (TLRPC.UserFull) args[1];
            updateWidget();
            updateMenu();
        } else if (id == NotificationCenter.updateInterfaces) {
            if (pill != null) pill.updateTexts();
            updateMenu();
        } else if (id == NotificationCenter.dialogsNeedReload && page != null) {
            page.updateState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is active only while this fragment is resumed and is paused in onPause.
        if (page != null) { page.setActive(true); page.updateState(); }
        updateMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (page != null) page.setActive(false);
    }

    @Override
    public boolean isLightStatusBar() {
        // Prefers the sampled brightness and falls back to the theme's white background brightness
        // before any sample.
        float brightness = topBrightness >= 0f ? topBrightness : AndroidUtilities.computePerceivedBrightness(getThemedColor(Theme.key_windowBackgroundWhite));
        return brightness > 0.721f;
    }

    // Samples the pixels under the status bar to pick a matching status bar icon color
    private void sampleTop() {
        // PixelCopy from a window needs API 26; the strip is the page's device top height, at
        // least 1 pixel, across the full root width.
        if (Build.VERSION.SDK_INT < 26 || root == null || getParentActivity() == null || !root.isAttachedToWindow()) return;
        int[] location = new int[2];
        root.getLocationInWindow(location);
        int chrome = Math.max(1, page.deviceTop());
        Rect target = new Rect(location[0], location[1], location[0] + root.getWidth(), location[1] + chrome);
        if (target.width() <= 0) return;
        // The strip is scaled into a 16 by 4 bitmap, so the average covers 64 samples.
        Bitmap bitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(getParentActivity().getWindow(), target, bitmap, result -> {
                if (result != PixelCopy.SUCCESS) return;
                float brightness = 0f;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 4; y++) brightness += AndroidUtilities.computePerceivedBrightness(bitmap.getPixel(x, y));
                }
                brightness /= 64f;
                bitmap.recycle();
                // Changes under 0.02 are ignored to avoid redundant system bar updates.
                if (Math.abs(brightness - topBrightness) < 0.02f) return;
                topBrightness = brightness;
                checkSystemBarColors();
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        // Samples 32 ms after an open transition ends.
        if (isOpen) AndroidUtilities.runOnUIThread(this::sampleTop, 32);
    }

    private float pageAlpha() {
        // During a transition the page fades in over the first 22% of progress; for example
        // progress 0.11 gives alpha 0.5, and 0.22 or more gives 1.
        return transitionFrom != null ? Math.min(1f, progress / 0.22f) : 1f;
    }

    // Captures the header geometry of the previous chat, relative to root, for the morph transition
    private From readFrom() {
        // Returns null, which falls back to the default transition, on tablets, without the bot's
        // chat below, or when the avatar container is hidden or the bar has no center glass rect.
        ChatActivity chat = previousChat();
        if (chat == null || root == null || AndroidUtilities.isTablet()) return null;
        ActionBar bar = chat.getActionBar();
        ChatAvatarContainer container = chat.getAvatarContainer();
        Rect rect = new Rect();
        if (bar == null || container == null || container.getVisibility() != View.VISIBLE || !bar.getCenterGlassRect(rect)) return null;
        From from = new From();
        from.chat = chat;
        from.actionBar = bar;
        from.container = container;
        int[] source = new int[2];
        int[] target = new int[2];
        root.getLocationInWindow(source);
        bar.getLocationInWindow(target);
        // The glass rect is in the bar's coordinates, so it is shifted by the bar's window
        // position minus the root's to get root coordinates.
        from.pill.set(rect);
        from.pill.offset(target[0] - source[0], target[1] - source[1]);
        rectOf(container.avatarImageView, source, from.avatar);
        rectOf(container.getTitleTextView(), source, from.title);
        rectOf(container.getSubtitleTextView(), source, from.subtitle);
        return from;
    }

    private static void rectOf(View view, int[] root, RectF out) {
        // A null view leaves the rect empty, which makes drawFrom skip it.
        if (view == null) return;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        out.set(location[0] - root[0], location[1] - root[1], location[0] - root[0] + view.getWidth(), location[1] - root[1] + view.getHeight());
    }

    private void setChatHeaderHidden(From from, boolean hidden) {
        if (from == null || from.actionBar == null) return;
        // The whole chat action bar is hidden while the pill draws its own copy of the header, and
        // shown again when the animation ends.
        from.actionBar.setAlpha(hidden ? 0.0f : 1.0f);
    }

    @Override
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        // Returning null lets the default animation run; both opening and closing use the morph
        // only when readFrom succeeds.
        From from = readFrom();
        if (from == null || page == null) return null;
        transitionFrom = from;
        transitionRunning = false;
        // Progress starts at the beginning value while transitionRunning is false, so setProgress
        // keeps the page and action bar invisible until start runs.
        setProgress(isOpen ? 0f : 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator animator = ValueAnimator.ofFloat(isOpen ? 0f : 1f, isOpen ? 1f : 0f);
        animator.addUpdateListener(update -> setProgress((float) update.getAnimatedValue()));
        animatorSet.playTogether(animator);
        animatorSet.setDuration(isOpen ? OPEN_MS : CLOSE_MS);
        animatorSet.setInterpolator(isOpen ? EMPHASIZED : CubicBezierInterpolator.EASE_OUT);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // On end the chat header is restored, the hardware layer dropped and state cleared
                // before the callback, leaving the page at full size.
                setChatHeaderHidden(from, false);
                page.setLayerType(View.LAYER_TYPE_NONE, null);
                transitionRunning = false;
                transitionFrom = null;
                transition = null;
                setProgress(1f);
                callback.run();
            }
        });
        transition = animatorSet;
        Runnable start = () -> {
            // The identity check drops this start if another transition replaced it.
            if (transition != animatorSet) return;
            transitionRunning = true;
            setChatHeaderHidden(from, true);
            page.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Reapplies the current progress now that transitionRunning is true, making the page
            // and action bar visible.
            setProgress(progress);
            // The animator starts two animation frames after the page becomes visible, and only if
            // still current.
            root.postOnAnimation(() -> root.postOnAnimation(() -> {
                if (transition == animatorSet) animatorSet.start();
            }));
        };
        if (isOpen) {
            // Wait briefly for the widget to render its first frame before starting the open animation
            long since = System.currentTimeMillis();
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override public void run() {
                    if (transition != animatorSet) return;
                    if (page.hasLoadedFrame() || System.currentTimeMillis() - since >= LOAD_WAIT_MS) start.run();
                    else AndroidUtilities.runOnUIThread(this, 16);
                }
            }, 16);
        } else {
            // Closing starts at once, the page being already rendered.
            start.run();
        }
        return animatorSet;
    }

    @Override
    public boolean needDelayOpenAnimation() {
        return false;
    }

    private void setProgress(float value) {
        progress = value;
        if (root != null) {
            root.invalidate();
            // The page outline depends on progress through pageRect, so it must be recomputed on
            // every change.
            page.invalidateOutline();
            page.setAlpha(transitionFrom != null && !transitionRunning ? 0f : pageAlpha());
            simpleActionBar.setAlpha(transitionFrom != null && !transitionRunning ? 0f : 1f);
        }
        if (pill != null) pill.invalidate();
        glassEngine.invalidate();
    }

    private float screenCornerRadius() {
        // On API 31 and later uses the display's top-left rounded corner radius; otherwise 0, so
        // the page ends square.
        if (Build.VERSION.SDK_INT >= 31 && root != null && root.getRootWindowInsets() != null) {
            RoundedCorner corner = root.getRootWindowInsets().getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
            if (corner != null) return corner.getRadius();
        }
        return 0f;
    }

    private void pageRect(RectF out) {
        // Outside a transition, or at progress 1, the page covers the whole root.
        if (transitionFrom == null || progress >= 1f) {
            out.set(0, 0, root.getWidth(), root.getHeight());
            return;
        }
        // Each edge moves linearly from the chat pill to the root edge; for example a pill left of
        // 100 at progress 0.5 gives left 50.
        float t = progress;
        out.set(
            AndroidUtilities.lerp(transitionFrom.pill.left, 0f, t),
            AndroidUtilities.lerp(transitionFrom.pill.top, 0f, t),
            AndroidUtilities.lerp(transitionFrom.pill.right, root.getWidth(), t),
            AndroidUtilities.lerp(transitionFrom.pill.bottom, root.getHeight(), t)
        );
    }

    /**
     * Snapshot of the chat header views and their rects in root coordinates, taken once per
     * transition.
     */
    private static final class From {
        ChatActivity chat;
        ActionBar actionBar;
        ChatAvatarContainer container;
        final RectF pill = new RectF();
        final RectF avatar = new RectF();
        final RectF title = new RectF();
        final RectF subtitle = new RectF();
    }

    private final class RootLayout extends FrameLayout {
        private final RectF rect = new RectF();

        RootLayout(Context context) {
            super(context);
            // Children may draw outside their bounds, needed while the pill overlay draws the chat
            // header copies.
            setClipChildren(false);
        }

        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            // Only the page gets the morphing outline and clipping to it.
            if (child instanceof BotProfileWidgetPage) {
                child.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        pageRect(rect);
                        float radius = 0f;
                        if (transitionFrom != null) {
                            float pill = transitionFrom.pill.height() / 2f;
                            float screen = screenCornerRadius();
                            // The radius runs from half the pill height to the screen radius,
                            // capped by the larger of the two; a 40 px pill and radius 0 at
                            // progress 0.5 give min(10, 20) = 10. Outside transitions it is 0.
                            radius = Math.min(AndroidUtilities.lerp(pill, screen, progress), Math.max(pill, screen));
                        }
                        outline.setRoundRect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom, radius);
                    }
                });
                child.setClipToOutline(true);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Darkens what shows behind the page while the morph runs, from alpha 0 up to 56 of
            // 255 at progress 1.
            if (transitionFrom != null && transitionRunning) canvas.drawColor(Color.argb((int) (progress * 56f), 0, 0, 0));
            super.dispatchDraw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Tells the page how far the action bar reaches below its device top, never negative.
            if (page != null) page.setChromeTop(Math.max(0, simpleActionBar.getBottom() - page.deviceTop()));
            if (pill != null) pill.updateLayout();
        }
    }

    private final class TitlePill extends View {
        private final TextPaint titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        private final TextPaint subtitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        private final RectF target = new RectF(), current = new RectF();
        final BlurredBackgroundDrawable glass;
        private StaticLayout title, subtitle;
        private float titleWidth, subtitleWidth;
        private float titleScale = 1f;

        TitlePill(Context context, BaseFragmentSimpleGlass base) {
            super(context);
            // Starts with radius dp 23; onDraw resets it to half the current height each frame.
            glass = base.factory.create(this);
            glass.setRadius(AndroidUtilities.dp(23));
            titlePaint.setTypeface(AndroidUtilities.bold());
            titlePaint.setTextSize(AndroidUtilities.dp(16));
            subtitlePaint.setTextSize(AndroidUtilities.dp(13));
            // Tapping the pill opens the regular profile through MENU_INFO.
            setOnClickListener(view -> onMenu(MENU_INFO));
        }

        void updateTexts() {
            TLRPC.User user = getMessagesController().getUser(userId);
            titlePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            subtitlePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
            String name = user == null ? "" : UserObject.getUserName(user);
            String username = user == null ? null : UserObject.getPublicUsername(user);
            // Shows @username, or the localized bot label when there is no public username.
            String sub = TextUtils.isEmpty(username) ? getString(R.string.Bot) : "@" + username;
            // Leaves dp 156 for the side buttons but never less than dp 40 for text, then
            // ellipsizes both lines to that width.
            int max = Math.max(AndroidUtilities.dp(40), getWidth() - AndroidUtilities.dp(156));
            CharSequence nameLine = TextUtils.ellipsize(name, titlePaint, max, TextUtils.TruncateAt.END);
            CharSequence subLine = TextUtils.ellipsize(sub, subtitlePaint, max, TextUtils.TruncateAt.END);
            titleWidth = titlePaint.measureText(nameLine, 0, nameLine.length());
            subtitleWidth = subtitlePaint.measureText(subLine, 0, subLine.length());
            // Layouts are as wide as the measured text plus one pixel, rounded up, so each line
            // fits unwrapped.
            title = new StaticLayout(nameLine, titlePaint, (int) Math.ceil(titleWidth) + 1, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            subtitle = new StaticLayout(subLine, subtitlePaint, (int) Math.ceil(subtitleWidth) + 1, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            updateLayout();
        }

        void updateLayout() {
            View backButton = simpleActionBar.getBackButton();
            // Skipped until texts exist and the action bar has been laid out.
            if (backButton == null || title == null || simpleActionBar.getHeight() == 0) return;
            float centerY = simpleActionBar.getTop() + backButton.getY() + backButton.getHeight() / 2f;
            float height = backButton.getHeight();
            float width = Math.max(titleWidth, subtitleWidth) + AndroidUtilities.dp(36);
            // Centered horizontally and on the back button's vertical center, as tall as the back
            // button and as wide as the wider line plus dp 36.
            target.set(getWidth() / 2f - width / 2f, centerY - height / 2f, getWidth() / 2f + width / 2f, centerY + height / 2f);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A new width changes the ellipsis limit, so texts are rebuilt.
            if (width != oldWidth) updateTexts();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // An ACTION_DOWN outside the current pill returns false, letting the touch reach the
            // views under this full-size overlay.
            if (!current.contains(event.getX(), event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN) return false;
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (title == null || target.isEmpty()) return;
            // Hidden while a transition is set up but not yet running, matching the hidden page.
            if (transitionFrom != null && !transitionRunning) return;
            From from = transitionFrom;
            float t = from == null ? 1f : progress;
            // The pill's motion eases and finishes early, reaching 1 at progress about 0.87 (1 /
            // 1.15).
            float move = from == null ? 1f : CubicBezierInterpolator.EASE_OUT.getInterpolation(Math.min(1f, t * 1.15f));
            if (from != null) current.set(
                AndroidUtilities.lerp(from.pill.left, target.left, move),
                AndroidUtilities.lerp(from.pill.top, target.top, move),
                AndroidUtilities.lerp(from.pill.right, target.right, move),
                AndroidUtilities.lerp(from.pill.bottom, target.bottom, move)
            );
            else current.set(target);
            int pad = AndroidUtilities.dp(6);
            glass.setRadius(current.height() / 2f);
            // The glass extends dp 6 beyond the pill on each side, matching the padding set in
            // createView.
            glass.setBounds((int) current.left - pad, (int) current.top - pad, (int) current.right + pad, (int) current.bottom + pad);
            glass.draw(canvas);

            // Title and subtitle are stacked and centered vertically in the pill.
            float top = current.centerY() - (title.getHeight() + subtitle.getHeight()) / 2f;
            float titleX = current.centerX() - titleWidth / 2f;
            float subtitleX = current.centerX() - subtitleWidth / 2f;
            canvas.save();
            canvas.clipRect(current);
            if (from != null) {
                // Fade out the chat header's avatar and subtitle, and cross-fade its title into ours
                float chatAlpha = 1f - Math.min(1f, t * 1.6f);
                // Shifts the chat views with the pill's left edge so they move along with it.
                float dx = current.left - from.pill.left;
                if (chatAlpha > 0f) {
                    drawFrom(canvas, from.container.avatarImageView, from.avatar, dx, chatAlpha, AndroidUtilities.lerp(1f, 0.6f, 1f - chatAlpha), 0f);
                    drawFrom(canvas, from.container.getSubtitleTextView(), from.subtitle, dx, chatAlpha, 1f, 0f);
                }
                SimpleTextView textView = from.container.getTitleTextView();
                float textSize = textView.getTextPaint().getTextSize();
                // Ratio of our title size to the chat's; with 18 and 16 it is about 0.889, so our
                // title starts at 1.125 times its size while the chat title shrinks toward ours.
                float chatScale = textSize > 0 ? titlePaint.getTextSize() / textSize : 1f;
                // The pivot starts at the center of the chat title's text and moves to the center
                // of our title line.
                float chatX = from.title.left + textView.getPaddingLeft() + textView.getTextWidth() / 2f;
                float chatY = from.title.centerY();
                float toX = current.centerX();
                float toY = top + title.getHeight() / 2f;
                float pivotX = AndroidUtilities.lerp(chatX, toX, move);
                float pivotY = AndroidUtilities.lerp(chatY, toY, move);
                // Our title is fully opaque by progress about 0.417; the chat title is drawn with
                // the complementary alpha on a layer.
                float titleAlpha = Math.min(1f, t * 2.4f);
                if (titleAlpha < 1f) {
                    canvas.saveLayerAlpha(current.left, current.top, current.right, current.bottom, (int) ((1f - titleAlpha) * 255));
                    float scale = AndroidUtilities.lerp(1f, chatScale, move);
                    canvas.translate(pivotX, pivotY);
                    canvas.scale(scale, scale);
                    // Puts the center of the chat title's text on the pivot before drawing the
                    // view.
                    canvas.translate(-(textView.getPaddingLeft() + textView.getTextWidth() / 2f), -from.title.height() / 2f);
                    textView.draw(canvas);
                    canvas.restore();
                }
                titleScale = AndroidUtilities.lerp(1f / chatScale, 1f, move);
                titleX = pivotX - titleWidth / 2f;
                top = pivotY - title.getHeight() / 2f;
                titlePaint.setAlpha((int) (titleAlpha * 255));
                // The subtitle stays invisible until progress 0.25, then fades in linearly to full
                // at 1.
                subtitlePaint.setAlpha((int) (Math.max(0f, (t - 0.25f) / 0.75f) * 255));
            } else {
                titlePaint.setAlpha(255);
                subtitlePaint.setAlpha(255);
            }
            canvas.save();
            canvas.translate(titleX, top);
            canvas.scale(titleScale, titleScale, titleWidth / 2f, title.getHeight() / 2f);
            title.draw(canvas);
            canvas.restore();
            // Reset so frames without a transition draw the title unscaled.
            titleScale = 1f;
            canvas.save();
            canvas.translate(subtitleX, top + title.getHeight());
            subtitle.draw(canvas);
            canvas.restore();
            canvas.restore();
        }

        private void drawFrom(Canvas canvas, View view, RectF rect, float dx, float alpha, float scale, float dy) {
            if (view == null || rect.isEmpty() || alpha <= 0f) return;
            // The layer extends one rect size in each direction so moved or scaled content is not
            // cut off; content is placed at the rect origin plus the offsets and scaled about its
            // center.
            canvas.saveLayerAlpha(rect.left + dx - rect.width(), rect.top + dy - rect.height(), rect.right + dx + rect.width(), rect.bottom + dy + rect.height(), (int) (alpha * 255));
            canvas.translate(rect.left + dx, rect.top + dy);
            canvas.scale(scale, scale, rect.width() / 2f, rect.height() / 2f);
            view.draw(canvas);
            canvas.restore();
        }
    }
}
