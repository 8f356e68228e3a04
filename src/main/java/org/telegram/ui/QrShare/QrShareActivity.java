/*
 * Shows a full-screen QR code for a user or chat, with its own reveal transition, an emoji picker
 * panel laid over the sheet, and an in-place QR scanner. createView resolves the link, puts a
 * QrShareView in a FrameLayout and starts a QrShareServer bound to that view. The view reports
 * user actions through its Delegate, and this fragment routes them to share, save, scan, gift and
 * premium screens or forwards them to the server. The emoji panel and its pick overlay are built
 * lazily, positioned from the sheet bounds the view reports, and drawn with fades, cut-outs and a
 * row cascade driven by the view's progress values. The lifecycle methods release the overlay, the
 * server, the view, the portrait request and the NotificationCenter animation locks.
 */
package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.CameraScanActivity;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Gifts.GiftSheet;
import org.telegram.ui.OrientationController;
import org.telegram.ui.PremiumPreviewFragment;
import org.telegram.ui.ProfileActivity;

/**
 * "Share QR" screen as a fragment with its own reveal transition.
 */
public class QrShareActivity extends BaseFragment {

    /**
     * Argument key read as a boolean in onFragmentCreate; it only takes effect when SharedConfig
     * reports device performance class 2.
     */
    public static final String ARG_IMMEDIATE = "immediate";
    private long userId; // 0 = chat by chatId
    /**
     * Passed together with userId to QrShareServer.resolveLink; when both ids are 0 after reading
     * the arguments, userId falls back to the client's own id.
     */
    private long chatId;
    private FrameLayout frame;
    private QrShareView view;
    /**
     * Recreated on every createView; a server left over from an earlier view is released first, so
     * at most one is bound to a view.
     */
    private QrShareServer server;
    /**
     * Non-null only while an overlay is attached to frame; openScanner returns early while it is
     * set, so a second overlay cannot stack on the first.
     */
    private QrScanOverlay scanOverlay;
    /**
     * Set when saveToGallery had to ask for storage permission with request code 4;
     * onRequestPermissionsResultFragment consumes it and clears it whatever the result.
     */
    private boolean saveAfterPermission;
    /**
     * Boxed so that null can mean "not captured yet", which is distinct from a captured value of
     * false; applyWhiteBars fills it once and restoreBars puts it back.
     */
    private Boolean savedContrast;
    /**
     * True only when the immediate argument was passed and the device is performance class 2; it
     * is handed to the view and also chooses whether lockTransition stops heavy work.
     */
    private boolean immediateOnOpen;

    private QrEmojiPanel emojiView;
    private EmojiPickOverlay pickOverlay;
    /**
     * Becomes true at the end of the open transition and is never reset, so a later createView
     * (after clearViews) starts fully revealed instead of at 0.
     */
    private boolean opened;
    /**
     * One shared instance, so removeCallbacks can cancel a preload posted by createView or
     * onTransitionAnimationEnd.
     */
    private final Runnable preloadEmojiRunnable = this::preloadEmoji;
    /**
     * Duration of the opening reveal animator; onTransitionAnimationEnd also subtracts it from the
     * intro length to find how much of the intro is still left.
     */
    private static final long OPEN_MS = 860L;
    // keeps the display in portrait while this screen is shown
    private OrientationController.Request portraitRequest;

    /**
     * Builds arguments holding only the account's own user id, so the screen shows the current
     * user's code.
     */
    public static QrShareActivity self(int currentAccount) {
        Bundle a = new Bundle();
        a.putLong("user_id", UserConfig.getInstance(currentAccount).getClientUserId());
        return new QrShareActivity(a);
    }

    public QrShareActivity(Bundle args) {
        super(args);
        // opaque background (required for a proper transition)
        hasOwnBackground = true;
    }

    /**
     * Missing arguments read as 0; for example, a bundle with neither user_id nor chat_id gives
     * userId = 0 and chatId = 0, and the check below turns userId into the client's own id.
     */
    @Override
    public boolean onFragmentCreate() {
        userId = arguments != null ? arguments.getLong("user_id") : 0;
        chatId = arguments != null ? arguments.getLong("chat_id") : 0;
        immediateOnOpen = arguments != null && arguments.getBoolean(ARG_IMMEDIATE)
            && SharedConfig.getDevicePerformanceClass() == 2;
        if (userId == 0 && chatId == 0) {
            userId = getUserConfig().getClientUserId();
        }
        return super.onFragmentCreate();
    }

    @Override
    public ActionBar createActionBar(Context context) {
        // no ActionBar: the QrShare view draws its own header
        return null;
    }

    @Override
    public View createView(Context context) {
        // apply the cached backdrop list now, so the theme is ready before the first frame
        QrBackdrops qrBackdrops = QrBackdrops.get(currentAccount);
        Backdrops.apply(qrBackdrops.getList());
        // a freshly loaded list replaces the palette live
        final List<TLRPC.TL_shareThemeBackdropOption> shownPalette = qrBackdrops.getList();
        // The callback compares by reference against the list captured before loading, so a load
        // that returns the same list instance, or one that finishes after the view is gone or the
        // fragment has finished, changes nothing.
        qrBackdrops.load(() -> {
            List<TLRPC.TL_shareThemeBackdropOption> received = qrBackdrops.getList();
            if (received == null || received == shownPalette || view == null || isFinished) {
                return;
            }
            view.replacePalette(received);
            // The server is told only after the view has swapped its palette.
            if (server != null) server.onPaletteChanged();
        });
        lockPortrait();
        // Resolves the url, the caption and whether the caption is a username from userId and
        // chatId; the same Link object is later given to the server.
        QrShareServer.Link link = QrShareServer.resolveLink(currentAccount, userId, chatId);
        frame = new FrameLayout(context);
        view = new QrShareView(context, currentAccount, link.url, link.caption, link.captionIsUsername, new QrShareView.Delegate() {
            @Override
            public void onClose() {
                finishFragment();
            }

            @Override
            public void onShare(String link) {
                shareLink(link);
            }

            @Override
            public void onScan() {
                onScanClick();
            }

            @Override
            public void onSave() {
                saveToGallery();
            }

            @Override
            public void onBuyGifts() {
                openGiftStore();
            }

            @Override
            public void onPremiumSubscribe() {
                openPremium();
            }

            @Override
            public void onEmojiPanel(boolean show, float top, float alpha) {
                placeEmojiPanel(show, top, alpha);
            }

            @Override
            public void onFeeMode(int mode) {
                if (server != null) server.onFeeMode(mode);
            }

            @Override
            public void onResetCode() {
                if (server != null) server.onResetCode();
            }

            @Override
            public void onThemeChanged() {
                if (server != null) server.onThemeChanged();
            }

            @Override
            public void onSceneLight(boolean angular) {
                // the sheet is always dark
                light = false;
                applyWhiteBars();
            }

            @Override
            public void onEmojiPanelBounds(float l, float r, float bottom, float sheetL, float sheetT, float sheetR, float sheetB, float sheetR2) {
                // These bounds are in frame coordinates; the panel's outline provider and
                // dispatchDraw read the sheet values (shapeL, shapeT, shapeRr, shapeB, shapeR) on
                // later frames.
                panelLeft = l; panelRight = r; panelBottom = bottom;
                shapeL = sheetL; shapeT = sheetT; shapeRr = sheetR; shapeB = sheetB; shapeR = sheetR2;
                if (emojiView != null) {
                    // lower edge = (shape bottom) − (panel top in shape coords)
                    float panelTop = emojiView.getTop() + emojiView.getTranslationY();
                    // Example: shapeB = 1500, panel top (top plus translation) = 900, panel height
                    // = 700 gives bot = min(700, 600) = 600, so the grid band ends 600px below the
                    // panel top; the pick overlay may lower that cut further.
                    float bot = Math.min(emojiView.getHeight(), shapeB - panelTop);
                    emojiGlassBottom = pickOverlay != null ? pickOverlay.gridCutY(bot) : bot;
                    if (pickOverlay != null) pickOverlay.setGlassRight(shapeRr - pickOverlay.getLeft());
                    if (emojiGrid != null) emojiGrid.invalidate();
                    emojiView.invalidateOutline();
                }
                if (pickOverlay != null) pickOverlay.invalidateOutline();
            }
        });
        frame.addView(view, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setImmediateOnOpen(immediateOnOpen);
        view.setRevealOpening(true);
        if (opened) {
            view.setReveal(1f);
            // re-open (back from a pushed screen) -> preload outside the transition
            frame.postDelayed(preloadEmojiRunnable, 680L);
        } else if (AndroidUtilities.isTablet()) {
            // tablet: static reveal
            view.setRevealStatic();
        } else {
            // First open on a phone starts hidden at reveal 0; onCustomTransitionAnimation then
            // animates it to 1 and onTransitionAnimationEnd pins it at 1.
            view.setReveal(0f);
        }
        fragmentView = frame;
        // A server from a previous createView is still bound to the old view, so it is released
        // before a new one is made for this view.
        if (server != null) server.release();
        server = new QrShareServer(currentAccount, view, link);
        server.start();
        return frame;
    }

    /** Shares the currently shown link. */
    public void performShare() {
        if (view != null) {
            shareLink(view.getCurrentLink());
        }
    }

    private void shareLink(String link) {
        // The image path needs a current link on the view; without one nothing is shared, even
        // when the link argument itself is non-empty.
        if (getParentActivity() == null || view == null || view.getCurrentLink() == null) return;
        Uri uri = null;
        // Share prefers an image of the code; a null bitmap, or a null URI from getBitmapShareUri,
        // falls back to sending the link as plain text.
        Bitmap bitmap = view.renderShareImage();
        if (bitmap != null) {
            uri = AndroidUtilities.getBitmapShareUri(bitmap, "qr_tmp.jpg", Bitmap.CompressFormat.JPEG);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser target gets temporary read access to the shared image URI through this
            // flag.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // With no image and an empty or null link there is nothing to send, so the method
            // returns without opening a chooser.
            if (TextUtils.isEmpty(link)) return;
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
        }
        try {
            getParentActivity().startActivity(Intent.createChooser(shareIntent, LocaleController.getString(R.string.InviteByQRCode)));
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
    }

    /** Opens the premium screen. */
    private void openPremium() {
        presentFragment(new PremiumPreviewFragment("qr_emoji"));
    }

    /** Opens the gift sheet browsing collectibles. */
    private void openGiftStore() {
        if (getParentActivity() == null) return;
        GiftSheet sheet = new GiftSheet(getParentActivity(), currentAccount, getUserConfig().getClientUserId(), null);
        sheet.setBrowseCollectibles();
        sheet.show();
    }

    /** Renders the share image, writes it as PNG on the global queue and hands it to
     *  MediaController.saveFile on the main thread. Requests the storage permission first
     *  when needed and saves again once it is granted. */
    private void saveToGallery() {
        Activity parentActivity = getParentActivity();
        if (parentActivity == null || view == null || view.getCurrentLink() == null) return;
        // Storage permission is only checked on API 28 or lower, or when
        // BuildVars.NO_SCOPED_STORAGE is set; for example SDK 30 with scoped storage skips the
        // check, while SDK 28 requires WRITE_EXTERNAL_STORAGE.
        if (!(Build.VERSION.SDK_INT > 28 && !BuildVars.NO_SCOPED_STORAGE)
            && parentActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            saveAfterPermission = true;
            // Request code 4 is what onRequestPermissionsResultFragment matches to retry the save
            // after the permission is granted.
            parentActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
            return;
        }
        Bitmap bitmap = view.renderShareImage();
        if (bitmap == null) return;
        // PNG compression runs on the global queue; the lambda captures the bitmap and the file,
        // so later changes to the view do not affect this save.
        Utilities.globalQueue.postRunnable(() -> {
            // A timestamped name in the cache directory keeps repeated saves from overwriting each
            // other before MediaController copies the file.
            File file = new File(AndroidUtilities.getCacheDir(), "qr_code_" + System.currentTimeMillis() + ".png");
            boolean ok = false;
            try (FileOutputStream out = new FileOutputStream(file)) {
                ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                FileLog.e(e);
            }
            // The bitmap is recycled whether or not compression succeeded; a failed write stops
            // here without a toast.
            bitmap.recycle();
            if (!ok) return;
            AndroidUtilities.runOnUIThread(() -> {
                // The activity is read again on the UI thread because the fragment may have been
                // detached while the file was being written.
                Activity activity = getParentActivity();
                if (activity == null) return;
                MediaController.saveFile(file.getAbsolutePath(), activity, 0, file.getName(), "image/png", uri -> {
                    // The saved toast appears only if the fragment still has a view and has not
                    // finished.
                    if (view != null && !isFinished) view.showSavedToast();
                }, false);
            });
        });
    }

    private void onScanClick() {
        if (getParentActivity() == null) return;
        // Request code 34 is matched in onRequestPermissionsResultFragment, which opens the
        // scanner on grant or shows the settings dialog on denial.
        if (getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 34);
            return;
        }
        openScanner();
    }

    /**
     * Static entry point for other fragments: opens CameraScanActivity as a sheet in QR mode
     * instead of this screen's overlay, using the username-resolving delegate below.
     */
    public static void openCameraScanActivity(BaseFragment fragment) {
        CameraScanActivity.showAsSheet(fragment, false, CameraScanActivity.TYPE_QR, scanDelegate(fragment));
    }

    /**
     * Only texts from which Browser.extractUsername gets a username are accepted; the username is
     * resolved to a peer id and its profile is opened in place of the calling fragment.
     */
    private static CameraScanActivity.CameraScanActivityDelegate scanDelegate(BaseFragment fragment) {
        final int currentAccount = fragment.getCurrentAccount();
        return new CameraScanActivity.CameraScanActivityDelegate() {
            @Override
            public void didFindQr(String text) {
                String username = Browser.extractUsername(text);
                if (TextUtils.isEmpty(username)) {
                    showScanError();
                    return;
                }
                MessagesController.getInstance(currentAccount).getUserNameResolver().resolve(username, peerId -> {
                    if (fragment.isFinished) return;
                    // Both null and Long.MAX_VALUE count as "not resolved" and show the error
                    // bulletin; any other id opens its profile.
                    if (peerId != null && peerId != Long.MAX_VALUE) {
                        fragment.presentFragment(ProfileActivity.of(peerId), true);
                    } else {
                        showScanError();
                    }
                });
            }
        };
    }

    /**
     * Posted with runOnUIThread so the bulletin is shown on the UI thread even when called from
     * the resolver callback.
     */
    private static void showScanError() {
        AndroidUtilities.runOnUIThread(() -> BulletinFactory.global()
            .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred))
            .show());
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 4 is the storage permission asked for by saveToGallery; it returns early
        // and never reaches the camera branch below.
        if (requestCode == 4) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (saveAfterPermission && granted) {
                saveAfterPermission = false;
                saveToGallery(); // permission granted -> save now without a repeat click
            }
            // Cleared on every result, so a denied request does not leave a pending save that a
            // later grant could start.
            saveAfterPermission = false;
            return;
        }
        // Any request code other than 4 or 34 is ignored, as is a result that arrives after the
        // activity is gone.
        if (getParentActivity() == null || requestCode != 34) return;
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            openScanner();
            return;
        }
        // camera denied: explain and offer the app settings
        new AlertDialog.Builder(getParentActivity())
            .setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
            .setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (d, w) -> {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI opens this app's own details page in system settings, where
                    // the camera permission can be granted by hand.
                    intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                    getParentActivity().startActivity(intent);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            })
            .setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
            .setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
            .setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
            .show();
    }

    /**
     * Takes the portrait request at most once; it is held until unlockPortrait in
     * onFragmentDestroy, and nothing is locked when no OrientationController is found for the
     * activity.
     */
    private void lockPortrait() {
        OrientationController orientation = OrientationController.of(getParentActivity());
        if (orientation != null && portraitRequest == null) portraitRequest = orientation.requestPortrait();
    }

    /**
     * Releasing and nulling the request makes a second call a no-op.
     */
    private void unlockPortrait() {
        if (portraitRequest != null) {
            portraitRequest.release();
            portraitRequest = null;
        }
    }

    private void openScanner() {
        // Needs the view and frame from createView and an attached activity; an overlay that is
        // already open blocks a second one.
        if (scanOverlay != null || view == null || frame == null || getParentActivity() == null) return;
        // start and close rects come from the view, so the overlay lines up with it
        RectF scan = new RectF(), exit = new RectF();
        view.getScanRect(scan);
        view.getCloseRect(exit);
        // The view gave no scan rect, so a 40dp square at the frame centre is used; for example, a
        // 1080x2000 frame centres it at (540, 1000) with dp(20) on each side.
        if (scan.isEmpty()) {
            float centerX = frame.getWidth() / 2f, centerY = frame.getHeight() / 2f;
            scan.set(centerX - dp(20), centerY - dp(20), centerX + dp(20), centerY + dp(20));
        }
        // The view's scan control is hidden while the overlay covers it; removeScanner shows it
        // again.
        view.setScanHidden(true);
        scanOverlay = new QrScanOverlay(getParentActivity(), scan, exit, new QrScanOverlay.Listener() {
            @Override
            public void onScanned(String link) {
                if (getParentActivity() != null) Browser.openUrl(getParentActivity(), link);
            }

            @Override
            public void onClosed(QrScanOverlay overlay) {
                removeScanner(overlay);
            }
        });
        scanOverlay.setButtonLabel(LocaleController.getString(R.string.QrScanQr));
        // A final local copy lets the gallery lambda close this exact overlay even if the field
        // later points to another overlay or to null.
        QrScanOverlay overlay = scanOverlay;
        overlay.setOnGallery(() -> {
            // If the gallery permission check returns false, the overlay stays open and no picker
            // is launched.
            if (!QrScanOverlay.checkGalleryPermission(getParentActivity())) return;
            overlay.close(); // close the overlay before the system picker opens
            // Only images whose decoded text passes QrScanOverlay.isTelegramLink reach the
            // callback, which opens the link in the browser.
            QrScanOverlay.pickFromGallery(this, QrScanOverlay::isTelegramLink,
                l -> {
                    if (getParentActivity() != null) Browser.openUrl(getParentActivity(), l);
                });
        });
        frame.addView(scanOverlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The overlay is always removed from frame, but the field is cleared only when it still holds
     * this overlay, so closing a stale overlay does not drop a newer one.
     */
    private void removeScanner(QrScanOverlay overlay) {
        if (frame != null) frame.removeView(overlay);
        if (scanOverlay == overlay) scanOverlay = null;
        if (view != null) view.setScanHidden(false);
    }

    @Override
    public void clearViews() {
        // The pending preload is cancelled first so it cannot run against views that are about to
        // be dropped.
        if (frame != null) frame.removeCallbacks(preloadEmojiRunnable);
        if (scanOverlay != null) {
            scanOverlay.destroy();
            scanOverlay = null;
        }
        if (server != null) {
            // The server is released before super.clearViews and before the view, since it is
            // bound to that view.
            server.release();
            server = null;
        }
        super.clearViews();
        if (view != null) {
            view.release();
            view = null;
        }
        frame = null;
        emojiView = null;
        pickOverlay = null;
        emojiGrid = null;
        // Resetting these flags makes a rebuilt panel get its tab styling and scrollbar changes
        // again, because both steps are guarded by them.
        tabsStyled = false;
        nativeBarsOff = false;
    }

    /**
     * Sizes the panel to the view's final panel rect: height = bottom − top, at least 1, with side
     * margins taken from the frame edges. Example: top 900, bottom 1600, left 40, right 1040 in a
     * 1080 frame gives height 700 and margins 40 and 40; setLayoutParams is called only when one
     * of these changes.
     */
    private void layoutEmojiFinal() {
        // Skipped until the view has been laid out, because before that its panel rect is not
        // usable.
        if (emojiView == null || view == null || view.getWidth() == 0) return;
        int top = (int) view.panelFinalTop();
        int h = Math.max(1, (int) (view.panelFinalBottom() - top));
        int lm = (int) view.panelFinalLeft();
        int rm = (int) (frame.getWidth() - view.panelFinalRight());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emojiView.getLayoutParams();
        if (lp.height != h || lp.leftMargin != lm || lp.rightMargin != rm) {
            lp.height = h;
            lp.leftMargin = lm;
            lp.rightMargin = rm;
            emojiView.setLayoutParams(lp);
        }
    }

    /** Creates the panel hidden ahead of time, so its first appearance is smooth. */
    private void preloadEmoji() {
        // Builds the panel at alpha 0 and then hides it, so the later real show only changes
        // visibility, translation and alpha; does nothing once the panel exists or the fragment is
        // leaving.
        if (emojiView != null || view == null || isFinished || getParentActivity() == null) return;
        placeEmojiPanel(true, view.panelFinalTop(), 0f);
        emojiView.setVisibility(View.INVISIBLE);
        if (pickOverlay != null) pickOverlay.setVisibility(View.INVISIBLE);
    }

    private LinearGradient emojiFade;
    private RecyclerView emojiGrid;
    private final Paint emojiFadePaint = new Paint();
    private float emojiGlassBottom = Float.NaN; // lower edge of the grid in emojiView coords
    /**
     * Reusable location buffers for gridFades; gridLoc is also overwritten with the strip's
     * location partway through that method.
     */
    private final int[] gridLoc = new int[2], emojiLoc = new int[2];
    /**
     * Makes the recursive scrollbar disabling run once per panel instead of on every frame.
     */
    private boolean nativeBarsOff;

    /**
     * Turns off both scrollbars on the view and, recursively, on every descendant.
     */
    private static void disableNativeScrollbars(View v) {
        v.setVerticalScrollBarEnabled(false);
        v.setHorizontalScrollBarEnabled(false);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) disableNativeScrollbars(group.getChildAt(i));
        }
    }

    private LinearGradient topFade; // grid top fade
    private final Paint topFadePaint = new Paint();
    /**
     * One matrix shared by all three gradients; each shader gets its local matrix set right before
     * drawing, so the order inside gridFades matters.
     */
    private final Matrix topFadeM = new Matrix();
    /**
     * DST_OUT subtracts the painted shape from the grid layer, leaving holes under the strip and
     * the pick island.
     */
    private final Paint islandCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF islandCutRect = new RectF();
    /**
     * Filled by pickOverlay.islandCut: index 0 is the corner radius and index 1 is an alpha factor
     * from 0 to 1 for the cut.
     */
    private final float[] islandCutRA = new float[2];
    private final int[] cutOverlayLoc = new int[2], cutGridLoc = new int[2];

    /**
     * Builds a black, alpha-only gradient over a unit height with 9 smoothstep stops, later
     * stretched by a local matrix; used with DST_IN it fades the grid. Example: stop 4 has u = 0.5
     * and s = 0.5, so alpha = (int)(0.5·255 + 0.5) = 128.
     */
    private static LinearGradient smoothFade(boolean reversed) {
        int n = 9;
        int[] c = new int[n];
        float[] p = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (float) (n - 1);
            float s = u * u * (3f - 2f * u); // smoothstep
            // Non-reversed goes from opaque at the top to transparent at the bottom, and reversed
            // the other way; 255 shifted into the top byte gives a negative int, which is still
            // the ARGB value 0xFF000000.
            c[i] = ((int) ((reversed ? s : 1f - s) * 255 + 0.5f) << 24);
            p[i] = u;
        }
        return new LinearGradient(0, 0, 0, 1, c, p, Shader.TileMode.CLAMP);
    }

    /** Grid cascade, fades at both edges and the holes under the strip and the pick island;
     *  drawn after the grid's children. */
    private void gridFades(Canvas c, RecyclerView grid, View strip) {
        // Checked on every frame, so the grid's own vertical scrollbar stays off even if something
        // enables it again.
        if (grid.isVerticalScrollBarEnabled()) grid.setVerticalScrollBarEnabled(false);
        if (!nativeBarsOff && emojiView != null) {
            nativeBarsOff = true;
            disableNativeScrollbars(emojiView);
        }
        // emojiGlassBottom is NaN until dispatchDraw or onEmojiPanelBounds has computed it; until
        // then no scale, fade or cut is applied.
        if (emojiView == null || Float.isNaN(emojiGlassBottom)) return;
        float cp = view != null ? view.cascadeProgress() : 1f;
        boolean opening = view != null && view.sheetOpening();
        float mp = view != null ? view.sheetProgress() : 1f;
        float me = 1f - (1f - mp) * (1f - mp) * (1f - mp); // easeOut cubic
        float rt = opening ? view.revealTime() : -1f;
        // Grid scale runs from 0.75 to 1. While opening it follows the reveal time: rt = 0.5 gives
        // 1 − 0.125 = 0.875 and gs = 0.75 + 0.21875 = 0.96875. Otherwise it is 1 at full progress,
        // else the larger of the current scale and the eased value, so it does not shrink again
        // mid-way.
        float gs = rt >= 0f ? 0.75f + 0.25f * (1f - (1f - rt) * (1f - rt) * (1f - rt))
            : mp >= 0.999f ? 1f : Math.max(grid.getScaleX(), 0.75f + 0.25f * me);
        // While opening, alpha reaches 1 at 55% of sheet progress; for example mp = 0.275 gives
        // 0.5.
        float ga = opening ? Math.min(1f, mp / 0.55f) : 1f;
        // Keeps the QR view redrawing while the reveal time is between 0 and 1, since these values
        // are only read during draws.
        if (rt >= 0f && rt < 1f) view.invalidate();
        if (gs < 1f) grid.postInvalidateOnAnimation();
        if (grid.getScaleX() != gs) {
            // pivot = bottom cut edge, not the canvas bottom
            float pivotY = Float.NaN;
            if (!Float.isNaN(emojiGlassBottom)) {
                float topInKb = 0f;
                View n = grid;
                // Sums getTop from the grid up to emojiView to get the grid's top in panel
                // coordinates; translations are not included in this sum.
                while (n != null && n != emojiView && n.getParent() instanceof View) {
                    topInKb += n.getTop();
                    n = (View) n.getParent();
                }
                // The pivot is clamped to the grid's height, so a glass bottom below the grid
                // scales about the grid's bottom edge.
                pivotY = Math.max(0f, Math.min(grid.getHeight(), emojiGlassBottom - topInKb));
            }
            if (Float.isNaN(pivotY)) pivotY = grid.getHeight();
            grid.setPivotX(grid.getWidth() / 2f);
            grid.setPivotY(pivotY);
            grid.setScaleX(gs);
            grid.setScaleY(gs);
        }
        if (grid.getAlpha() != ga) grid.setAlpha(ga);
        grid.getLocationOnScreen(gridLoc);
        emojiView.getLocationOnScreen(emojiLoc);
        // Computed before gridLoc is reused for the strip position below.
        float oy = gridLoc[1] - emojiLoc[1]; // grid top relative to emojiView
        // A scale of 0.01 or less is treated as 1 to avoid dividing by a near-zero value; the same
        // guard appears for the island cut.
        float gk = grid.getScaleY() > 0.01f ? grid.getScaleY() : 1f;
        float w = grid.getWidth();
        // All three paints are set up once, together, on the first draw; the gradients are reused
        // and only their matrices change per frame.
        if (emojiFade == null) {
            emojiFade = smoothFade(false);
            emojiFadePaint.setShader(emojiFade);
            emojiFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            topFade = smoothFade(true);
            topFadePaint.setShader(topFade);
            topFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            islandCutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        // cut a pill-shaped hole under the strip and fade the grid in below it
        if (strip != null) {
            strip.getLocationOnScreen(gridLoc);
            // t is the strip's top in the grid's unscaled coordinates and b lies 12dp below the
            // strip's bottom; for example, with gk = 1 and the strip 30px below the grid top, t =
            // 30.
            float t = (gridLoc[1] - emojiLoc[1] - oy) / gk, b = t + (strip.getHeight() + dp(12)) / gk;
            // The pick overlay is clipped at the strip's bottom minus its bottom inset, so overlay
            // content does not draw over the strip.
            if (pickOverlay != null) pickOverlay.setTopClip(gridLoc[1] - emojiLoc[1] + strip.getHeight() - stripInsetBottom);
            float stripLx = stripLoc0X(strip, grid) / grid.getScaleX();
            // The hole matches the pill drawn by the strip background: inset by stripRimOut at the
            // sides and by the top and bottom insets, then moved into grid-local coordinates.
            stripCut.set(stripRimOut / gk + stripLx, stripInsetTop / gk + t, (strip.getWidth() - stripRimOut) / gk + stripLx, (strip.getHeight() - stripInsetBottom) / gk + t);
            islandCutPaint.setAlpha(255);
            c.drawRoundRect(stripCut, stripCut.height() / 2f, stripCut.height() / 2f, islandCutPaint);
            topFadeM.setScale(1f, b - t);
            topFadeM.postTranslate(0, t);
            topFade.setLocalMatrix(topFadeM);
            // The reversed fade is transparent at t and opaque at b; the rect starts at whichever
            // is higher, t or the panel's top edge, so grid content above the strip is erased and
            // rows fade in below it.
            c.drawRect(0, Math.min(t, -oy / gk), w, b, topFadePaint);
        }
        int fh = dp(10);
        // The bottom fade is a 10dp band ending at the glass bottom; the rect reaches 200dp past
        // the grid's height, where the clamped transparent end erases everything below the band.
        float ft = (emojiGlassBottom - oy - fh) / gk;
        topFadeM.setScale(1f, fh / gk);
        topFadeM.postTranslate(0, ft);
        emojiFade.setLocalMatrix(topFadeM);
        c.drawRect(0, ft, w, Math.max(ft + fh / gk, grid.getHeight() + dp(200)), emojiFadePaint);
        // The row cascade runs only outside the opening phase; while opening, the grid uses the
        // sheet scale and alpha instead.
        boolean cascade = cp < 1f && !opening;
        // The strip follows the sheet progress while opening and the cascade progress otherwise.
        stepStrip(strip, opening ? mp : cp);
        float visTop = Math.max(0, -oy);
        float visBottom = emojiGlassBottom - oy;
        // cp >= 0: forward cascade from the bottom, cp < 0: reverse from the top
        float rowH = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View ch = grid.getChildAt(i);
            if (!(ch instanceof QrEmojiPanel.Cell)) continue;
            QrEmojiPanel.Cell iv = (QrEmojiPanel.Cell) ch;
            if (rowH == 0) rowH = ch.getHeight();
            float cs = 1f;
            if (cascade && rowH > 0) {
                float rows = Math.max(1f, (visBottom - visTop) / rowH);
                float cy = ch.getTop() + ch.getHeight() / 2f;
                if (cp >= 0) {
                    // Forward: cp is scaled to 470 units, rows start one after another from the
                    // bottom with a delay per row capped at 45, and each cell grows with
                    // easeOutBack over 220 units. Example: 10 rows gives stagger 25; cp = 0.5
                    // gives t = 235; a cell 3.5 rows above the bottom gets d = 75 and (235 −
                    // 75)/220 ≈ 0.73 before easing.
                    float stagger = Math.min(45, 250 / rows);
                    float t = cp * 470;
                    float d = Math.max(0, (visBottom - cy) / rowH - 0.5f) * stagger;
                    float u = QrShareView.easeOutBack(Math.max(0, Math.min(1, (t - d) / 220)), 1.2f);
                    cs = 0.5f + 0.5f * u; // cells grow from half size
                } else {
                    // Reverse: −cp is scaled to 150 units, rows nearer the top start first with a
                    // stagger capped at 25, and each cell shrinks by up to 40% along a quadratic
                    // curve over 90 units.
                    float stagger = Math.min(25, 60 / Math.max(1f, rows - 1));
                    float t = -cp * 150;
                    float d = Math.max(0, (cy - visTop) / rowH - 0.5f) * stagger; // reverse: distance to the top edge
                    float u = Math.max(0, Math.min(1, (t - d) / 90));
                    cs = 1f - 0.4f * u * u;
                }
            }
            // A cell is invalidated only when its scale changes, which saves redraws once the
            // cascade has settled.
            if (iv.cascadeScale != cs) {
                iv.cascadeScale = cs;
                iv.invalidate();
            }
        }
        if (cascade && rowH > 0) {
            float rows = Math.max(1f, (visBottom - visTop) / rowH);
            // Transparent at the top and opaque at the bottom of a unit height; with DST_IN it
            // erases rows above the boundary and keeps those below.
            if (revealShader == null) revealShader = new LinearGradient(0, 0, 0, 1, 0, 0xFF000000, Shader.TileMode.CLAMP);
            float h = rowH;
            // reveal boundary, one row high, following the cascade
            if (cp >= 0) {
                float stagger = Math.min(45, 250 / rows);
                // The boundary starts one row below visBottom (ewa is clamped at −1), which hides
                // the whole visible area at cp = 0, and then moves up one row per stagger step as
                // cp grows.
                float norm = (cp * 470 - 38.5f) / stagger;
                float ewa = Math.max(-1, norm);
                float boundary = visBottom - ewa * rowH;
                topFadeM.setScale(1f, h);
                topFadeM.postTranslate(0, boundary - h / 2);
            } else {
                float stagger = Math.min(25, 60 / Math.max(1f, rows - 1));
                float norm = (-cp * 150 - 76.5f) / stagger;
                float ewa = Math.max(-1, norm);
                // In reverse the boundary moves down from visTop, erasing rows from the top as
                // they finish shrinking.
                float boundary = visTop + ewa * rowH;
                topFadeM.setScale(1f, h);
                topFadeM.postTranslate(0, boundary - h / 2);
            }
            revealShader.setLocalMatrix(topFadeM);
            revealPaint.setShader(revealShader);
            if (revealPaint.getXfermode() == null) {
                revealPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }
            c.drawRect(0, 0, w, grid.getHeight(), revealPaint);
            // Forces another grid frame so the cascade keeps moving while cp < 1.
            grid.invalidate(); // the next cascade frame
        }
        // islandCut fills the rect in overlay coordinates plus the radius and alpha; the rect is
        // moved by the screen offset between overlay and grid and divided by the grid's scale.
        if (pickOverlay != null && pickOverlay.islandCut(islandCutRect, islandCutRA)) {
            // overlay rect -> grid-local, radius divided by the scale
            pickOverlay.getLocationOnScreen(cutOverlayLoc);
            grid.getLocationOnScreen(cutGridLoc);
            float gsx = grid.getScaleX() > 0.01f ? grid.getScaleX() : 1f;
            float gsy = grid.getScaleY() > 0.01f ? grid.getScaleY() : 1f;
            float dx = cutOverlayLoc[0] - cutGridLoc[0], dy = cutOverlayLoc[1] - cutGridLoc[1];
            islandCutRect.set((islandCutRect.left + dx) / gsx, (islandCutRect.top + dy) / gsy,
                (islandCutRect.right + dx) / gsx, (islandCutRect.bottom + dy) / gsy);
            // The corner radius is divided by the vertical scale only; the cut's alpha comes from
            // islandCutRA[1].
            islandCutRA[0] /= gsy;
            islandCutPaint.setAlpha((int) (islandCutRA[1] * 255));
            c.drawRoundRect(islandCutRect, islandCutRA[0], islandCutRA[0], islandCutPaint);
        }
    }

    private LinearGradient revealShader; // reveal boundary during the cascade
    private final Paint revealPaint = new Paint();

    private float panelLeft, panelRight, panelBottom;
    private float shapeL, shapeT, shapeRr, shapeB, shapeR; // sheet shape (frame coords)

    /**
     * −1 means no lock is held; lockTransition and unlockTransition keep these in step.
     */
    private int transitionLock = -1, transitionGlobalLock = -1;
    /**
     * Stored so unlock talks to the same account's NotificationCenter that granted the lock.
     */
    private int transitionLockAccount = -1; // account that owns transitionLock

    /**
     * Hiding only changes visibility, so the panel and overlay are kept for the next show; showing
     * builds them on first use, then sizes the overlay like the panel, moves both to shapeTop and
     * applies alpha.
     */
    private void placeEmojiPanel(boolean show, float shapeTop, float alpha) {
        if (!show) {
            if (emojiView != null && emojiView.getVisibility() == View.VISIBLE) emojiView.setVisibility(View.INVISIBLE);
            if (pickOverlay != null && pickOverlay.getVisibility() == View.VISIBLE) pickOverlay.setVisibility(View.INVISIBLE);
            return;
        }
        if (emojiView == null) {
            // activity already detached: the fragment is leaving
            if (getParentActivity() == null) return;
            emojiView = new QrEmojiPanel(getContext(), currentAccount, new QrEmojiPanel.Delegate() {
                @Override
                public void onEmojiPicked(long documentId, TLRPC.Document document) {
                    if (view == null) return;
                    // Premium users may pick any emoji; others may pick only the panel's preset
                    // emoji, and any other pick shows a premium toast and is not recorded as
                    // recent.
                    if (getUserConfig().isPremium() || (emojiView != null && emojiView.isPreset(documentId))) {
                        view.pickCustomEmoji(documentId, document);
                        if (emojiView != null) emojiView.addRecent(documentId);
                    } else {
                        view.showPremiumEmojiToast(); // non-premium + custom emoji
                    }
                }

                @Override
                public void onUnlock() {
                    openPremium();
                }
            }) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    // while the fee menu is open, a tap closes it and is not passed on
                    if (view != null && view.feeMenuOpen()) {
                        if (ev.getActionMasked() == MotionEvent.ACTION_UP) view.closeFeeMenu();
                        return true;
                    }
                    return super.dispatchTouchEvent(ev);
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    // lower edge of the grid band = (shape bottom) − (panel top)
                    float panelTop = getTop() + getTranslationY();
                    float bot = Math.min(getHeight(), shapeB - panelTop);
                    emojiGlassBottom = pickOverlay != null ? pickOverlay.gridCutY(bot) : bot;
                    if (pickOverlay != null) pickOverlay.setGlassRight(shapeRr - pickOverlay.getLeft());
                    super.dispatchDraw(canvas);
                }
            };
            // clip to the sheet shape, converted into panel-local coords
            emojiView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    // Turns the frame-coordinate sheet shape into panel-local coordinates by
                    // subtracting the panel's position and translation; for example, shapeT 850
                    // with the panel at top 0 and translationY 900 gives an outline top of −50.
                    float vt = v.getTop() + v.getTranslationY(), vl = v.getLeft() + v.getTranslationX();
                    outline.setRoundRect(Math.round(shapeL - vl), Math.round(shapeT - vt), Math.round(shapeRr - vl), Math.round(shapeB - vt), shapeR);
                }
            });
            emojiView.setClipToOutline(true);
            // Every host method reads the view field directly, so these calls assume the view
            // still exists while the overlay is drawing.
            pickOverlay = new EmojiPickOverlay(getContext(), new EmojiPickOverlay.Host() {
                @Override
                public List<String> pickedKeys() { return view.pickedKeys(); }

                @Override
                public Drawable emojiFor(String k) { return view.emojiFor(k); }

                @Override
                public void removePickAt(int index) { view.removePickAt(index); }

                @Override
                public int islandTint() { return view.islandTint(); }

                @Override
                public boolean drawBlur(Canvas cv, float dx, float dy) { return view.drawBlur(cv, dx, dy); }

                @Override
                public void qrViewLocation(int[] out) { view.getLocationOnScreen(out); }
            });
            pickOverlay.attach(emojiView);
            // When picks change, the overlay redraws and the grid's bottom padding switches
            // between its two sizes.
            view.setOnPicksChanged(() -> {
                if (pickOverlay != null) pickOverlay.invalidate();
                updateGridBottomPad();
            });
            // The same provider instance serves both views; it reads each view's own position, so
            // each gets the sheet shape in its own coordinates.
            pickOverlay.setOutlineProvider(emojiView.getOutlineProvider()); // same shape
            pickOverlay.setClipToOutline(true);
            // The panel is added here and the overlay only at the later addView, so the overlay
            // sits above the panel in frame's z-order.
            frame.addView(emojiView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
            layoutEmojiFinal();
            // Styling is posted so the tabs have been laid out first; the direct call at the end
            // of this method and the tabsStyled flag make sure it applies only once.
            frame.post(this::styleEmojiTabs);
        }
        layoutEmojiFinal();
        // The overlay copies the panel's height and margins, so the two line up exactly.
        FrameLayout.LayoutParams olp = (FrameLayout.LayoutParams) emojiView.getLayoutParams();
        int h = olp.height;
        int lm = olp.leftMargin;
        int rm = olp.rightMargin;
        if (pickOverlay.getParent() == null) frame.addView(pickOverlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
        FrameLayout.LayoutParams olp2 = (FrameLayout.LayoutParams) pickOverlay.getLayoutParams();
        if (olp2.height != h || olp2.leftMargin != lm || olp2.rightMargin != rm) {
            olp2.height = h; olp2.leftMargin = lm; olp2.rightMargin = rm; pickOverlay.setLayoutParams(olp2);
        }
        pickOverlay.setTranslationY(shapeTop);
        pickOverlay.setAlpha(alpha);
        pickOverlay.invalidateOutline();
        pickOverlay.invalidate();
        if (pickOverlay.getVisibility() != View.VISIBLE) pickOverlay.setVisibility(View.VISIBLE);
        // the tabs strip is redrawn when the position or the island colors change
        int stripColor = view.islandFlatColor() ^ view.islandTint();
        if (emojiView.getTranslationY() != shapeTop || stripColor != stripColorDrawn) {
            emojiView.setTranslationY(shapeTop);
            stripColorDrawn = stripColor;
            emojiView.getTabs().invalidate();
        }
        emojiView.invalidateOutline();
        emojiView.setAlpha(alpha);
        emojiView.setHeaderColor(view.sectionHeaderColor());
        // Recents are refreshed only when the panel goes from hidden to visible, not on every
        // placement.
        if (emojiView.getVisibility() != View.VISIBLE) {
            emojiView.refreshRecent();
            emojiView.setVisibility(View.VISIBLE);
        }
        if (!tabsStyled) styleEmojiTabs();
    }

    private boolean tabsStyled;
    /**
     * stripTy is computed in stepStrip and reapplied by the grid's scroll listener;
     * stripColorDrawn is the color key last drawn by placeEmojiPanel.
     */
    private float stripTy; private Paint stripTintPaint; private int stripColorDrawn;
    /**
     * Derived from the rim width in styleEmojiTabs and shared by the background, outline,
     * under/over draws and the grid's strip hole.
     */
    private int stripRimOut, stripInsetTop, stripInsetBottom; // insets of the strip pill inside the tabs view

    /**
     * Runs once per panel: gives the strip a pill background, rim and clip, places it with
     * margins, and hooks the grid's draw passes to the fades and the pick overlay.
     */
    private void styleEmojiTabs() {
        if (tabsStyled || emojiView == null) return;
        QrEmojiPanel.Tabs strip = emojiView.getTabs();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x33FFFFFF);
        bg.setCornerRadius(dp(20));
        int rimOut = (int) Math.ceil(AndroidUtilities.dpf2(RimTune.g[RimTune.BIG][RimTune.D_W] + Math.max(0, -RimTune.g[RimTune.BIG][RimTune.INSET])));
        // Each inset is rimOut minus a small step, clamped at 0; for example rimOut = 7 gives side
        // and top insets of 4 and a bottom inset of 3.
        stripRimOut = Math.max(0, rimOut - 3); stripInsetTop = Math.max(0, rimOut - 3); stripInsetBottom = Math.max(0, rimOut - 4);
        // underDraw puts glass and tint inside the pill, and overDraw strokes the rim on the same
        // pill rect.
        strip.underDraw = (cv, l, t, r, b) -> stripUnder(cv, strip, l, t, r, b);
        strip.overDraw = (cv, l, t, r, b) -> {
            stripRect.set(stripRimOut + l, stripInsetTop + t, r - stripRimOut, b - stripInsetBottom);
            stripRim.draw(cv, stripRect, stripRect.height() / 2f, 0, 1f);
        };
        int pl = strip.getPaddingLeft(), pt = strip.getPaddingTop(), pr = strip.getPaddingRight(), pb = strip.getPaddingBottom();
        strip.setBackground(new InsetDrawable(bg, stripRimOut, stripInsetTop, stripRimOut, stripInsetBottom));
        strip.setPadding(pl, pt, pr, pb); // InsetDrawable changes the padding -> restore it
        strip.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                int ph = v.getHeight() - stripInsetTop - stripInsetBottom;
                // The outline has the same rect as the inset background, with a radius of half its
                // height, so clipping gives a full pill.
                o.setRoundRect(stripRimOut, stripInsetTop, v.getWidth() - stripRimOut, v.getHeight() - stripInsetBottom, ph / 2f);
            }
        });
        strip.setClipToOutline(true);
        // side margins 10dp, top 2dp
        if (strip.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) strip.getLayoutParams();
            int m = dp(10), tm = dp(2);
            if (mlp.leftMargin != m || mlp.rightMargin != m || mlp.topMargin != tm) {
                mlp.leftMargin = m; mlp.rightMargin = m; mlp.topMargin = tm;
                strip.setLayoutParams(mlp);
            }
        }
        QrEmojiPanel.Grid grid = emojiView.getGrid();
        tabsStyled = true;
        // gridFades runs after the grid's children on every grid draw.
        grid.afterChildrenDraw = cv -> gridFades(cv, grid, strip);
        // The overlay draws under the grid's children, and keeps invalidating itself while any
        // emoji is picked.
        grid.beforeChildrenDraw = cv -> {
            pickOverlay.drawUnder(cv, grid);
            if (!view.pickedKeys().isEmpty()) pickOverlay.invalidate();
        };
        pickOverlay.attachGrid(grid);
        // the first content row starts below the 44dp strip area
        int padTop = dp(44);
        emojiGrid = grid;
        // The grid gets 5dp of extra right padding on top of its current value.
        int padRight = grid.getPaddingRight() + dp(5);
        grid.setPadding(grid.getPaddingLeft(), padTop, padRight, grid.getPaddingBottom());
        updateGridBottomPad();
        // With clipToPadding off, rows scroll into the padded strip area, where the top fade and
        // strip hole handle them.
        grid.setClipToPadding(false);
        // keep the strip pinned while the grid scrolls
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (strip.getTranslationY() != stripTy) {
                    strip.setTranslationY(stripTy);
                    strip.invalidate();
                }
            }
        });
        strip.bringToFront(); // draw the strip over the grid
    }

    private final RectF stripRect = new RectF();

    /** Positions the strip and scales/fades it with the cascade progress. */
    private void stepStrip(View strip, float cp) {
        if (strip == null || view == null) return;
        // Places the strip from the sheet top against the panel's final top less 8dp; for example
        // shapeT 880, panelFinalTop 900 and dp(8) = 24 give stripTy = 880 − 876 = 4.
        stripTy = shapeT - (view.panelFinalTop() - dp(8));
        if (strip.getTranslationY() != stripTy) {
            strip.setTranslationY(stripTy);
            strip.invalidate();
        }
        float sc = 1f;
        float al = 1f;
        if (cp < 1f) {
            if (cp >= 0f) {
                float u = Math.max(0f, Math.min(1f, cp));
                // Forward: scale eases from 0.85 to 1 with an easeOut cubic and alpha reaches 1 at
                // cp = 0.35. Reverse: u reaches 1 at −cp = 0.6, the scale drops quadratically to
                // 0.85 and alpha falls as 1 − u.
                sc = 0.85f + 0.15f * (1f - (1f - u) * (1f - u) * (1f - u));
                al = Math.min(1f, u / 0.35f);
            } else {
                float u = Math.max(0f, Math.min(1f, -cp * 150f / 90f));
                sc = 1f - 0.15f * u * u;
                al = 1f - u;
            }
        }
        if (strip.getScaleX() != sc) {
            strip.setPivotX(strip.getWidth() / 2f);
            strip.setPivotY(strip.getHeight() / 2f);
            strip.setScaleX(sc);
            strip.setScaleY(sc);
            strip.invalidate();
        }
        if (strip.getAlpha() != al) strip.setAlpha(al);
        // Keeps the grid drawing frames while the strip is still scaled or faded, since stepStrip
        // only runs from gridFades.
        if ((sc != 1f || al != 1f) && emojiGrid != null) emojiGrid.postInvalidateOnAnimation();
    }

    /** Draws the sheet glass clipped to the strip pill, then the island tint over it. */
    private void stripUnder(Canvas cv, View strip, float l, float t, float r, float b) {
        if (emojiGrid == null || view == null) return;
        stripCut.set(stripRimOut + l, stripInsetTop + t, r - stripRimOut, b - stripInsetBottom);
        cv.save();
        stripClip.rewind();
        stripClip.addRoundRect(stripCut, stripCut.height() / 2f, stripCut.height() / 2f, Path.Direction.CW);
        cv.clipPath(stripClip);
        strip.getLocationOnScreen(stripLoc); view.getLocationOnScreen(qrLoc2);
        float sc = Math.max(0.01f, strip.getScaleX());
        cv.translate(l, t); cv.scale(1f / sc, 1f / sc);
        // The glass rect is the pill relative to the strip origin, multiplied by the scale to
        // match the unscaled canvas set up above.
        stripGlassRect.set((stripCut.left - l) * sc, (stripCut.top - t) * sc,
            (stripCut.right - l) * sc, (stripCut.bottom - t) * sc);
        view.drawSheetGlass(cv, stripLoc[0] - qrLoc2[0], stripLoc[1] - qrLoc2[1], stripGlassRect);
        cv.restore();
        if (stripTintPaint == null) stripTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripTintPaint.setColor(view.islandTint()); // same color as under the picked emoji
        // The tint is drawn after restore, so it covers the pill without the clip.
        cv.drawRoundRect(stripCut, stripCut.height() / 2f, stripCut.height() / 2f, stripTintPaint);
    }

    private final RectF stripCut = new RectF();
    private final int[] stripLoc = new int[2], gridLoc2 = new int[2], qrLoc2 = new int[2];
    private final Path stripClip = new Path();
    private final RectF stripGlassRect = new RectF();
    private final RimPainter stripRim = new RimPainter();

    /** Horizontal offset of the strip relative to the grid on screen. */
    private float stripLoc0X(View strip, View grid) {
        strip.getLocationOnScreen(stripLoc); grid.getLocationOnScreen(gridLoc2);
        return stripLoc[0] - gridLoc2[0];
    }

    /**
     * Bottom padding is 12dp with no picks and 12 + 20 + 8 + 33 = 73dp with any picks; setPadding
     * is called only when the value changes.
     */
    private void updateGridBottomPad() {
        RecyclerView grid = emojiGrid;
        if (grid == null || view == null) return;
        int pad = dp(view.pickedKeys().isEmpty() ? 12 : 12 + 20 + 8 + 33);
        if (grid.getPaddingBottom() != pad) grid.setPadding(grid.getPaddingLeft(), grid.getPaddingTop(), grid.getPaddingRight(), pad);
    }

    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        return false;
    }

    @Override
    public boolean canBeginSlide() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // leaving: do not keep the camera session running
        if (scanOverlay != null) {
            scanOverlay.destroy();
            removeScanner(scanOverlay);
        }
        restoreBars();
    }

    private boolean light;

    /**
     * Sets light-content (white) status and navigation bars; on API 29 and above it records the
     * nav bar contrast setting the first time only, so restoreBars brings back the value from
     * before this screen.
     */
    private void applyWhiteBars() {
        Activity a = getParentActivity();
        if (a == null) return;
        Window w = a.getWindow();
        AndroidUtilities.setLightNavigationBar(a, false);
        AndroidUtilities.setLightStatusBar(w, false);
        // Android 10+: disable the system contrast scrim on the nav bar, remember the old value
        if (Build.VERSION.SDK_INT >= 29) {
            if (savedContrast == null) savedContrast = w.isNavigationBarContrastEnforced();
            w.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Only runs when a value was captured; clearing it lets the next applyWhiteBars capture again.
     */
    private void restoreBars() {
        Activity a = getParentActivity();
        if (a == null) return;
        if (Build.VERSION.SDK_INT >= 29 && savedContrast != null) {
            a.getWindow().setNavigationBarContrastEnforced(savedContrast);
            savedContrast = null;
        }
    }

    @Override
    public void onResume() {
        // Bars are reapplied on every resume, since onPause restored the contrast setting.
        super.onResume();
        applyWhiteBars();
        if (getParentActivity() != null)
            AndroidUtilities.setLightNavigationBar(getParentActivity(), false);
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
    public boolean isLightStatusBar() {
        return false;
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // the scanner overlay consumes back
        if (scanOverlay != null) {
            if (invoked) scanOverlay.close();
            return false;
        }
        // the view may consume back itself
        if (view != null && view.canConsumeBack()) {
            if (invoked) view.onBackPressed();
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        // Only an open transition marks opened and pins the reveal at 1; a closing transition
        // leaves them as they are.
        super.onTransitionAnimationEnd(isOpen, backward);
        if (isOpen) opened = true;
        if (isOpen && view != null) view.setReveal(1f);
        // preload the emoji panel after the open animation (and the intro, if it plays)
        if (isOpen && !backward && frame != null) {
            // If the intro plays, the preload waits for the part of the intro that outlasts the
            // open animation; for example an intro of 1500 gives 680 + (1500 − 860) = 1320.
            long introLeft = 0L;
            if (QrCodeLayer.introPlays()) {
                introLeft = Math.max(0L, Math.round(RimTune.v[RimTune.INTRO_MS]) - OPEN_MS);
            }
            // Any preload already posted is cancelled first, so only one is ever pending.
            frame.removeCallbacks(preloadEmojiRunnable);
            frame.postDelayed(preloadEmojiRunnable, 680L + introLeft);
        }
    }

    @Override
    public AnimatorSet onCustomTransitionAnimation(boolean isOpen, Runnable callback) {
        if (view == null || AndroidUtilities.isTablet()) return null;
        view.setRevealOpening(isOpen);
        view.setReveal(isOpen ? 0f : 1f);
        ValueAnimator va = ValueAnimator.ofFloat(isOpen ? 0f : 1f, isOpen ? 1f : 0f);
        va.addUpdateListener(a -> view.setReveal((Float) a.getAnimatedValue()));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(va);
        set.setDuration(isOpen ? OPEN_MS : 200L);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                unlockTransition();
                // The final reveal value is set again at the end, and the lock is released before
                // the transition callback runs.
                view.setReveal(isOpen ? 1f : 0f);
                callback.run();
            }
        });
        // Taking the lock and starting the set are posted to the UI thread, so the set is returned
        // to the caller before it starts.
        AndroidUtilities.runOnUIThread(() -> {
            lockTransition();
            set.start();
        });
        return set;
    }

    /** Marks an animation in progress in the account and global NotificationCenter for the transition. */
    private void lockTransition() {
        // Any earlier lock pair is released first, so at most one account lock and one global lock
        // are held.
        unlockTransition();
        // With immediateOnOpen, heavy work is not stopped during the transition.
        boolean stopHeavy = !immediateOnOpen;
        transitionLockAccount = currentAccount;
        transitionLock = NotificationCenter.getInstance(currentAccount).setAnimationInProgress(-1, null, stopHeavy);
        transitionGlobalLock = NotificationCenter.getGlobalInstance().setAnimationInProgress(-1, null, stopHeavy);
    }

    private void unlockTransition() {
        if (transitionLock >= 0) {
            NotificationCenter.getInstance(transitionLockAccount).onAnimationFinish(transitionLock);
        }
        if (transitionGlobalLock >= 0) {
            NotificationCenter.getGlobalInstance().onAnimationFinish(transitionGlobalLock);
        }
        // Both ids go back to −1 even if only one was held.
        transitionGlobalLock = -1;
        transitionLock = -1;
    }

    @Override
    public int getNavigationBarColor() {
        // Black matches the dark sheet behind the edge-to-edge bars.
        return Color.BLACK;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        unlockTransition();
        unlockPortrait();
        if (frame != null) frame.removeCallbacks(preloadEmojiRunnable);
        if (scanOverlay != null) {
            scanOverlay.destroy();
            scanOverlay = null;
        }
        if (server != null) {
            server.release();
            server = null;
        }
        if (view != null) view.release();
    }
}
