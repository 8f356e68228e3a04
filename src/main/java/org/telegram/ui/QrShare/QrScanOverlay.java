package org.telegram.ui.QrShare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.messenger.camera.CameraController;
import org.telegram.messenger.camera.CameraSessionWrapper;
import org.telegram.messenger.camera.CameraView;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.PhotoAlbumPickerActivity;

/**
 * A fullscreen QR scanner that grows out of a button: the live camera, a
 * scanning frame, and close, torch and (optionally) gallery buttons. A single
 * linear progress value drives the stretch from the button to fullscreen;
 * close() animates the same progress back down.
 * <p>
 * Frames are taken off the camera TextureView and decoded on a dedicated
 * thread with the Play Services BarcodeDetector, falling back to ZXing's
 * QRCodeReader when the detector is not operational. The accept callback
 * decides which codes count. A found code is outlined, and after a short
 * delay the overlay closes and the link goes out through the listener.
 */
public final class QrScanOverlay extends FrameLayout {

    /**
     * onScanned comes on the UI thread, at most once per overlay, as closing starts. onClosed
     * comes after the closing animation ends, and not after a direct destroy().
     */
    public interface Listener {
        void onScanned(String link);
        void onClosed(QrScanOverlay overlay);
    }

    /**
     * Durations for the full 0-to-1 distance; animate() scales them by the distance left.
     */
    private static final long OPEN_MS = 390;
    private static final long CLOSE_MS = 330;
    // closing uses its own curve instead of the opening one reversed
    private static final CubicBezierInterpolator STRETCH = new CubicBezierInterpolator(0.05, 0.70, 0.10, 1.00);
    private static final CubicBezierInterpolator SHRINK = new CubicBezierInterpolator(0.30, 0.00, 0.10, 1.00);
    /**
     * Only the RGB is used; drawScanner sets the alpha to 64 * contentAlpha.
     */
    private static final int DIM_COLOR = 0x40000000;
    // Glass body tint without a blurred backdrop: lighter when blur is allowed, heavier otherwise.
    private static final int FLAT_SHADE = 0x29000000;
    private static final int NO_BLUR_SHADE = 0x80000000;
    private static final int FOUND_COLOR = 0xFFFFDE07;
    private static final long FOUND_DELAY = 450;
    private static final long SCAN_INTERVAL = 150; // ~6-7 decodes per second
    /**
     * Longest side, in pixels, of the frame handed to the decoders.
     */
    private static final int MAX_FRAME_SIDE = 720;

    private final Listener listener;
    private final RectF button = new RectF();   // the opening button's rect
    private final RectF shape = new RectF();    // current shape: lerp(button, fullscreen)
    private final RectF closeRect = new RectF();   // close button (scanning screen)
    private final RectF flashRect = new RectF();   // torch button (scanning screen)
    private final RectF galleryRect = new RectF(); // gallery button, shown when onGallery is set
    private final RectF frameRect = new RectF();   // scanning frame
    private final RectF textureRect = new RectF(); // camera texture rect in the overlay
    private final Path clip = new Path();
    private final Path path = new Path(); // dim mask, found outline, glass clip
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RimPainter rim = new RimPainter();
    private final BackDrawable closeIcon = new BackDrawable(true);
    private final Drawable scanIcon;
    private final Drawable flashIcon;
    private final Drawable galleryIcon;
    private final float cornerRadius;

    private boolean plainButton;
    /**
     * By default only Telegram links are accepted; see isTelegramLink.
     */
    private Utilities.CallbackReturn<String, Boolean> accept = QrScanOverlay::isTelegramLink;
    private Runnable onGallery;

    private ValueAnimator animator;
    private float progress;
    private boolean closing, torch, found, destroyed;

    private final RectF snapshotRect = new RectF();
    // Frozen camera frame taken on close, plus its blurred copy for the glass buttons.
    private Bitmap snapshot;
    private Bitmap snapshotBlur;
    private BitmapShader snapshotBlurShader;
    private final Paint snapshotPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint snapshotGlassPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix snapshotMatrix = new Matrix();
    private final Paint cornerBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap cornerBitmap;               // one corner, mirrored into all four
    private final RectF screenRect = new RectF();

    private CameraView cameraView;
    private Object blurNode;        // lazy RenderNode of the camera texture
    private Bitmap frameBitmap;
    /**
     * Written on the UI thread and read on the scan thread.
     */
    private volatile boolean scanning;
    /**
     * Accessed only on the scan thread, both built and released there.
     */
    private BarcodeDetector visionReader; // built and released on the scan thread
    private QRCodeReader zxingReader;
    private final HandlerThread scanThread = new HandlerThread("QrScan");
    private final Handler scanHandler;
    // Corners of the found code as fractions of the camera texture.
    private PointF[] foundPoints;

    // Press scales of the chrome buttons (1 -> 0.88) and the torch highlight.
    private float closePress = 1f, flashPress = 1f, galleryPress = 1f, torchK;
    /**
     * -1 means nothing is pressed. The value is set on ACTION_DOWN and cleared on UP, CANCEL or a
     * drag outside the button.
     */
    private int pressed = -1; // 0 close, 1 torch, 2 gallery

    /**
     * Runs on the scan thread. cameraView is read once into a local, because the UI thread may set
     * it to null at any time. After an accepted code the runnable does not re-post, so scanning
     * stops on its own.
     */
    private final Runnable scanFrame = new Runnable() {
        @Override public void run() {
            final CameraView camera = cameraView;
            if (!scanning || camera == null) return;
            TextureView textureView = camera.getTextureView();
            int w = textureView.getWidth(), h = textureView.getHeight();
            if (w > 0 && h > 0) {
                // Caps the longest side at MAX_FRAME_SIDE px while keeping the aspect ratio.
                // Example: 1080x1920 gives k = 0.375 and a 405x720 frame.
                if (w > MAX_FRAME_SIDE || h > MAX_FRAME_SIDE) {
                    final float k = MAX_FRAME_SIDE / (float) Math.max(w, h);
                    w = Math.max(1, (int) (w * k));
                    h = Math.max(1, (int) (h * k));
                }
                // The frame bitmap is reused across frames and is only reallocated when the target
                // size changes.
                if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h) {
                    frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                try {
                    textureView.getBitmap(frameBitmap); // returns the same bitmap or null
                    final Scanned scanned = decode(frameBitmap, visionReader, zxingReader, accept);
                    if (scanned != null) {
                        AndroidUtilities.runOnUIThread(() -> onFound(scanned));
                        return;
                    }
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            }
            // close() and destroy() clear scanning, which ends this loop after the current frame.
            if (scanning) scanHandler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    /**
     * button is the opening button's rect in the overlay container's
     * coordinates; an empty closeButton places the close button in the top bar.
     */
    QrScanOverlay(Context context, RectF button, RectF closeButton, Listener listener) {
        super(context);
        this.listener = listener;
        this.button.set(button);
        this.closeRect.set(closeButton);
        setWillNotDraw(false);

        scanIcon = tinted(context, R.drawable.msg_qr_scan);
        flashIcon = tinted(context, R.drawable.qr_flashlight);
        galleryIcon = tinted(context, R.drawable.qr_gallery);
        closeIcon.setColor(0xffffffff);
        closeIcon.setRotatedColor(0xffffffff);

        titlePaint.setColor(0xffffffff);
        titlePaint.setTextSize(AndroidUtilities.dp(22));
        titlePaint.setTypeface(AndroidUtilities.bold());
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setStrokeJoin(Paint.Join.ROUND);
        cornerPaint.setColor(0xffffffff);
        cornerPaint.setStrokeWidth(AndroidUtilities.dp(4));
        foundPaint.setStyle(Paint.Style.STROKE);
        foundPaint.setStrokeCap(Paint.Cap.ROUND);
        foundPaint.setStrokeJoin(Paint.Join.ROUND);
        foundPaint.setColor(FOUND_COLOR);
        foundPaint.setStrokeWidth(AndroidUtilities.dp(6));

        cornerRadius = screenCornerRadius();

        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
        // BarcodeDetector is built on the scan thread too: it is used
        // exclusively there.
        scanHandler.post(() -> {
            try {
                final BarcodeDetector.Builder builder = new BarcodeDetector.Builder(ApplicationLoader.applicationContext);
                visionReader = builder.setBarcodeFormats(Barcode.QR_CODE).build();
            } catch (Throwable e) {
                FileLog.e(e);
            }
            // Created even when the detector fails to build, so decode() always has the ZXing
            // fallback.
            zxingReader = new QRCodeReader();
        });

        // Progress is 0 here, so the first frame draws exactly the button rect.
        applyProgress();
        animate(1f, OPEN_MS, this::startCamera);
    }

    /** A text label next to the scan icon on the collapsed button. */
    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
        buttonLabelPaint.setTypeface(AndroidUtilities.bold());
        buttonLabelPaint.setColor(0xffffffff);
        invalidate();
    }

    /** Skips drawing the glass button body while the overlay stretches. */
    public void setPlainButton(boolean plain) {
        this.plainButton = plain;
        invalidate();
    }

    /** Decides which scanned texts are accepted. */
    public void setAccept(Utilities.CallbackReturn<String, Boolean> accept) {
        this.accept = accept;
    }

    private String buttonLabel;
    private final TextPaint buttonLabelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    /** Shows a gallery button next to the torch; null hides it. */
    public void setOnGallery(Runnable onGallery) {
        this.onGallery = onGallery;
        requestLayout();
        invalidate();
    }

    /**
     * Opens the scanner over the fragment's overlay container, growing out of
     * the given button. Returns null when there is nothing to host it on.
     */
    public static QrScanOverlay open(BaseFragment fragment, View button, Utilities.CallbackReturn<String, Boolean> accept,
                               Utilities.Callback<String> onScanned, Runnable onClosed) {
        final INavigationLayout layout = fragment.getParentLayout();
        final FrameLayout container = layout != null ? layout.getOverlayContainerView() : null;
        if (container == null || fragment.getParentActivity() == null) return null;

        final int[] containerPos = new int[2];
        final int[] buttonPos = new int[2];
        container.getLocationInWindow(containerPos);
        button.getLocationInWindow(buttonPos);
        // A square of side min(width, height), centered on the button and in container
        // coordinates. Example: a 100x40 button at window (300, 500) with the container at (0, 80)
        // gives (330, 420, 370, 460).
        final float size = Math.min(button.getWidth(), button.getHeight());
        final float cx = (buttonPos[0] - containerPos[0] + button.getWidth() / 2f);
        final float cy = (buttonPos[1] - containerPos[1] + button.getHeight() / 2f);

        QrScanOverlay overlay = new QrScanOverlay(
            fragment.getParentActivity(),
            new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f),
            new RectF(),
            new Listener() {
                @Override public void onScanned(String link) {
                    onScanned.run(link);
                }
                @Override public void onClosed(QrScanOverlay overlay) {
                    AndroidUtilities.removeFromParent(overlay);
                    if (onClosed != null) onClosed.run();
                }
            }
        );
        overlay.setPlainButton(true);
        overlay.setAccept(accept);
        // Without gallery permission, the request is made and the scanner stays open. Otherwise
        // the scanner closes and the picker opens.
        overlay.setOnGallery(() -> {
            if (!checkGalleryPermission(fragment.getParentActivity())) return;
            overlay.close();
            pickFromGallery(fragment, accept, onScanned);
        });
        container.addView(overlay, LayoutHelper.createFrame(-1, -1));
        return overlay;
    }

    /**
     * Returns true when photos may be read; otherwise requests the
     * permission and returns false.
     */
    public static boolean checkGalleryPermission(Activity activity) {
        if (activity == null) return false;
        // API 33+ checks READ_MEDIA_IMAGES; earlier versions check READ_EXTERNAL_STORAGE. Request
        // code 4 is used for both.
        if (Build.VERSION.SDK_INT >= 33
            ? activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
            : activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            activity.requestPermissions(
                Build.VERSION.SDK_INT >= 33
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                    : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
            return false;
        }
        return true;
    }

    /**
     * Opens a single-photo picker and reads a QR code from the chosen photo;
     * an accepted code goes to onScanned, otherwise an error bulletin shows.
     */
    public static void pickFromGallery(BaseFragment fragment, Utilities.CallbackReturn<String, Boolean> accept,
                                       Utilities.Callback<String> onScanned) {
        final PhotoAlbumPickerActivity picker = new PhotoAlbumPickerActivity(PhotoAlbumPickerActivity.SELECT_TYPE_QR, false, false, null);
        picker.setMaxSelectedPhotos(1, false);
        picker.setAllowSearchImages(false);
        picker.setDelegate(new PhotoAlbumPickerActivity.PhotoAlbumPickerActivityDelegate() {
            @Override public void startPhotoSelectActivity() {}
            @Override public void didSelectPhotos(ArrayList<SendMessagesHelper.SendingMediaInfo> photos, boolean notify, int scheduleDate) {
                // An empty selection or a photo without a path does nothing.
                final String path = photos.isEmpty() ? null : photos.get(0).path;
                if (path == null) return;
                // Loading and decoding run off the UI thread. The bitmap is loaded at no more than
                // screen size and recycled once it has been read.
                Utilities.globalQueue.postRunnable(() -> {
                    String link = null;
                    try {
                        final Point size = AndroidUtilities.getRealScreenSize();
                        final Bitmap bitmap = ImageLoader.loadBitmap(path, null, size.x, size.y, true);
                        if (bitmap != null) {
                            link = readQr(bitmap, accept);
                            bitmap.recycle();
                        }
                    } catch (Throwable e) {
                        FileLog.e(e);
                    }
                    final String found = link;
                    // Waits for the picker to leave, so the link or the bulletin lands on the
                    // fragment itself.
                    AndroidUtilities.runOnUIThread(() -> whenOnTop(fragment, 0, () -> {
                        if (found != null) {
                            onScanned.run(found);
                        } else {
                            BulletinFactory.of(fragment).createSimpleBulletin(
                                LocaleController.getString(R.string.ScanQrCode),
                                LocaleController.getString(R.string.ErrorOccurred)
                            ).show();
                        }
                    }));
                });
            }
        });
        fragment.presentFragment(picker);
    }

    /**
     * Runs the action once the fragment is the top fragment with no
     * transition running, retrying every 50ms; a finished fragment drops it.
     */
    private static void whenOnTop(BaseFragment fragment, int tries, Runnable action) {
        if (fragment.isFinished) return;
        final INavigationLayout layout = fragment.getParentLayout();
        final boolean top = layout == null
            || layout.getLastFragment() == fragment && !layout.isTransitionAnimationInProgress();
        // 40 tries at 50 ms each is about 2 s.
        if (top || tries >= 40) { // ~2s, then run anyway
            action.run();
            return;
        }
        AndroidUtilities.runOnUIThread(() -> whenOnTop(fragment, tries + 1, action), 50);
    }

    /**
     * The same decode pipeline as the camera scanning, once, for a bitmap -
     * a blocking call. Accepted code's text, null otherwise.
     */
    public static String readQr(Bitmap bitmap, Utilities.CallbackReturn<String, Boolean> accept) {
        // A fresh detector per call, released in finally. If it cannot be built, it stays null and
        // ZXing decodes instead.
        BarcodeDetector detector = null;
        try {
            final BarcodeDetector.Builder builder = new BarcodeDetector.Builder(ApplicationLoader.applicationContext);
            detector = builder.setBarcodeFormats(Barcode.QR_CODE).build();
        } catch (Throwable e) {
            FileLog.e(e);
        }
        try {
            final Scanned scanned = decode(bitmap, detector, new QRCodeReader(), accept);
            return scanned != null ? scanned.link : null;
        } finally {
            if (detector != null) detector.release();
        }
    }

    private static Drawable tinted(Context context, int resId) {
        // mutate() keeps the white filter from reaching other users of the same drawable resource.
        final Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    private float screenCornerRadius() {
        final Activity activity = AndroidUtilities.findActivity(getContext());
        return QrRender.screenCornerRadius(activity != null ? activity.getWindow().getDecorView() : this);
    }

    /** Reverse animation of the same progress, then destroy and notify the listener. */
    public void close() {
        // A repeated call, or a call after destroy(), does nothing.
        if (closing || destroyed) return;
        closing = true;
        scanning = false;
        // freeze the current frame as the backdrop, then stop the camera
        takeSnapshot();
        releaseCamera();
        // onEnd runs only when this animation finishes uncancelled. A destroy() mid-close cancels
        // it, so onClosed is then never delivered.
        animate(0f, CLOSE_MS, () -> {
            destroy();
            listener.onClosed(this);
        });
    }

    /** Immediate teardown without animation. */
    public void destroy() {
        // Idempotent; every later call returns at once.
        if (destroyed) return;
        destroyed = true;
        scanning = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        releaseCamera();
        // Drops a pending scanFrame, and also the reader setup if it has not run yet. The release
        // below is queued after any decode already in progress.
        scanHandler.removeCallbacksAndMessages(null);
        // BarcodeDetector is used on the scan thread only: release it there,
        // and quit the thread right after (an in-flight decode finishes first).
        scanHandler.post(() -> {
            if (visionReader != null) {
                visionReader.release();
                visionReader = null;
            }
            if (frameBitmap != null) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
            // The thread quits only after the detector and frame bitmap are released on it.
            scanThread.quitSafely();
        });
    }

    private void animate(float to, long durationFull, Runnable onEnd) {
        if (animator != null) animator.cancel();
        // the duration is proportional to the distance left to animate
        animator = ValueAnimator.ofFloat(progress, to);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            applyProgress();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // A cancelled ValueAnimator also reports end; this flag keeps onEnd from running then.
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
            @Override public void onAnimationEnd(Animator animation) {
                // Only clears the field if no newer animator has replaced this one in the
                // meantime.
                if (animator == animation) animator = null;
                if (!cancelled && onEnd != null) onEnd.run();
            }
        });
        // Example: closing from progress 0.6 takes 330 * 0.6 = 198 ms, so a reversal mid-open
        // keeps the same speed.
        animator.setDuration((long) (durationFull * Math.abs(to - progress)));
        // easing is applied by stretch()
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /** stretch: 0 = the button, 1 = fullscreen (closing runs it backwards). */
    private float stretch() {
        // While closing, progress falls from 1 to 0, so SHRINK is fed 1 - progress, which rises
        // from 0 to 1. Progress 1 gives stretch 1, and progress 0 gives stretch 0.
        return closing
            ? 1f - SHRINK.getInterpolation(1f - progress)
            : STRETCH.getInterpolation(Utilities.clamp01(progress));
    }

    private float contentAlpha() {
        // 0 up to stretch 0.15, then rising to 1 at stretch 0.6. Example: stretch 0.375 gives 0.5.
        return Utilities.clamp01((stretch() - 0.15f) / 0.45f);
    }

    private void applyProgress() {
        invalidate();
    }

    // --- camera ---------------------------------------------------------

    /** Called when the opening animation has ended. */
    private void startCamera() {
        // The camera is started at most once, and never after close or destroy. If
        // CameraView.isCameraAllowed() is false, there is no preview and no scanning.
        if (destroyed || closing || cameraView != null || !CameraView.isCameraAllowed()) return;
        CameraController.getInstance().initCamera(null);
        final CameraView camera = new CameraView(getContext(), false);
        camera.setUseMaxPreview(true);
        camera.setOptimizeForBarcode(true);
        // The camera stays transparent until its delegate fires; only then does it fade in and
        // scanning begin.
        camera.setAlpha(0f);
        camera.setDelegate(() -> {
            camera.animate().alpha(1f).setDuration(180).start();
            startScanning();
        });
        cameraView = camera;
        // Index 0 draws the camera below any other child.
        addView(camera, 0, LayoutHelper.createFrame(-1, -1));
    }

    private void releaseCamera() {
        final CameraView camera = cameraView;
        if (camera == null) return;
        cameraView = null;
        // The render node belongs to this camera view and is dropped along with it.
        blurNode = null;
        // the torch must not outlive the scanner
        final CameraSessionWrapper session = camera.getCameraSession();
        if (torch && session != null) session.setCurrentFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.animate().cancel();
        camera.destroy(true, null);
        removeView(camera);
    }

    /**
     * Frozen backdrop from the current camera frame at half the texture
     * size, plus an 8x-down blurred copy for the glass buttons.
     */
    private void takeSnapshot() {
        final CameraView camera = cameraView;
        // Skips a camera that has not yet faded in halfway.
        if (camera == null || camera.getAlpha() < 0.5f) return;
        TextureView textureView = camera.getTextureView();
        if (textureView == null || !textureView.isAvailable() || textureView.getWidth() <= 0 || textureView.getHeight() <= 0) {
            return;
        }
        try {
            snapshot = textureView.getBitmap(
                Math.max(1, textureView.getWidth() / 2),
                Math.max(1, textureView.getHeight() / 2)
            );
        } catch (Throwable e) {
            FileLog.e(e);
            snapshot = null;
        }
        if (snapshot == null) return;
        // The texture rect in overlay coordinates, which is the camera's position plus the
        // texture's position inside it.
        snapshotRect.set(
            camera.getLeft() + textureView.getLeft(),
            camera.getTop() + textureView.getTop(),
            camera.getLeft() + textureView.getRight(),
            camera.getTop() + textureView.getBottom()
        );
        if (blurAllowed()) {
            // Example: a 1080x1920 texture gives a 540x960 snapshot and a 67x120 blur copy.
            snapshotBlur = Bitmap.createScaledBitmap(
                snapshot,
                Math.max(1, snapshot.getWidth() / 8),
                Math.max(1, snapshot.getHeight() / 8),
                true
            );
            Utilities.stackBlurBitmap(snapshotBlur, 6);
            snapshotBlurShader = new BitmapShader(snapshotBlur, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Maps the small blurred bitmap back over snapshotRect, so the glass shows the part of
            // the frame right behind each button.
            snapshotMatrix.setScale(
                snapshotRect.width() / snapshotBlur.getWidth(),
                snapshotRect.height() / snapshotBlur.getHeight()
            );
            snapshotMatrix.postTranslate(snapshotRect.left, snapshotRect.top);
            snapshotBlurShader.setLocalMatrix(snapshotMatrix);
            snapshotGlassPaint.setShader(snapshotBlurShader);
        }
    }

    private static boolean blurAllowed() {
        return QrRender.hasEffects() && LiteMode.isEnabled(LiteMode.FLAG_CHAT_BLUR);
    }

    // --- geometry ---------------------------------------------------------

    /** The stretching bubble as a rect interpolated between the button's rect and the full view. */
    private void updateShape() {
        final float stretch = stretch();
        final float halfW = button.width() / 2f, halfH = button.height() / 2f;
        final float cx = button.centerX(), cy = button.centerY();
        shape.set(
            AndroidUtilities.lerp(cx - halfW, 0f, stretch),
            AndroidUtilities.lerp(cy - halfH, 0f, stretch),
            AndroidUtilities.lerp(cx + halfW, getWidth(), stretch),
            AndroidUtilities.lerp(cy + halfH, getHeight(), stretch)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int width = right - left, height = bottom - top;
        // The frame: a centered square, nudged up.
        final float frameSide = Math.min(width, height) * 0.66f;
        final float centerY = height / 2f - AndroidUtilities.dp(20);
        frameRect.set(
            width / 2f - frameSide / 2f, centerY - frameSide / 2f,
            width / 2f + frameSide / 2f, centerY + frameSide / 2f
        );
        // Button row below the frame: torch centered, or to the right of the gallery button.
        final float btn = AndroidUtilities.dp(56);
        final float rowY = frameRect.bottom + AndroidUtilities.dp(64);
        // With a gallery button, the two buttons sit 35 dp either side of the center, 70 dp apart.
        final float flashCenterX = onGallery != null
            ? width / 2f + AndroidUtilities.dp(35) + btn / 2f
            : width / 2f;
        flashRect.set(flashCenterX - btn / 2f, rowY, flashCenterX + btn / 2f, rowY + btn);
        // The gallery mirrors the torch.
        final float galleryCenterX = width / 2f - AndroidUtilities.dp(35) - btn / 2f;
        galleryRect.set(galleryCenterX - btn / 2f, rowY, galleryCenterX + btn / 2f, rowY + btn);
        // Rebuilt on every layout. The width stays at least 1 even when the view is narrower than
        // 72 dp.
        titleLayout = new StaticLayout(
            LocaleController.getString(R.string.ScanQrCode), titlePaint,
            Math.max(1, width - AndroidUtilities.dp(72)),
            Layout.Alignment.ALIGN_CENTER, 1f, 0f, false
        );
        // No close position given: place it at the start of the top bar.
        if (closeRect.isEmpty()) {
            final float barCenterY = QrShareView.insetTop(this) + ActionBar.getCurrentActionBarHeight() / 2f;
            closeRect.set(
                AndroidUtilities.dp(9), barCenterY - AndroidUtilities.dp(20),
                AndroidUtilities.dp(49), barCenterY + AndroidUtilities.dp(20)
            );
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        updateShape();
        final float stretch = stretch();
        // Goes from a pill or circle (half the button height) to the screen's corner radius.
        final float radius = AndroidUtilities.lerp(button.height() / 2f, cornerRadius, stretch);
        final int save = canvas.save();
        // Clipping is only needed while the shape is smaller than the view.
        if (progress < 1f) {
            clip.rewind();
            clip.addRoundRect(shape, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        // the button's glass fades out early in the stretch
        final float buttonGlass = 1f - Utilities.clamp01(stretch / 0.35f);
        // black backing inside the shape
        final float dark = Utilities.clamp01(stretch / 0.3f);
        if (dark > 0) {
            fill.setColor(0xff000000);
            fill.setAlpha((int) (dark * 0xff));
            canvas.drawRect(shape, fill);
        }

        final int w = getWidth(), h = getHeight();
        if (progress < 1f && w > 0 && h > 0) {
            // Scale the content to the shape, anchored at its center.
            final float k = Math.max(shape.width() / w, shape.height() / h);
            canvas.translate(shape.centerX(), shape.centerY());
            canvas.scale(k, k);
            canvas.translate(-w / 2f, -h / 2f);
        }
        super.dispatchDraw(canvas); // the camera view
        // The frozen frame covers the released camera, fading along with the scanner content as
        // the shape shrinks.
        if (snapshot != null) {
            snapshotPaint.setAlpha((int) (contentAlpha() * 0xff));
            canvas.drawBitmap(snapshot, null, snapshotRect, snapshotPaint);
        }

        final float alpha = contentAlpha();
        if (alpha > 0) {
            drawScanner(canvas, alpha);
        }
        canvas.restoreToCount(save);

        // the collapsed button's own chrome, fading out as the shape grows
        if (buttonGlass > 0f && !plainButton) {
            drawGlassBody(canvas, shape, radius, buttonGlass, false);
            if (buttonLabel != null) {
                // pill: scan icon followed by the label
                final int iconSize = AndroidUtilities.dp(20);
                // The icon center is 22 dp in; its right edge at 32 dp plus a 6 dp gap gives the
                // label's 38 dp.
                final float iconX = shape.left + (AndroidUtilities.dp(12) + AndroidUtilities.dp(10));
                scanIcon.setBounds(
                    (int) (iconX - iconSize / 2f), (int) (shape.centerY() - iconSize / 2f),
                    (int) (iconX + iconSize / 2f), (int) (shape.centerY() + iconSize / 2f)
                );
                scanIcon.setAlpha((int) (buttonGlass * 0xff));
                scanIcon.draw(canvas);
                buttonLabelPaint.setTextSize(AndroidUtilities.dp(14));
                buttonLabelPaint.setAlpha((int) (buttonGlass * 0xff));
                final Paint.FontMetrics metrics = buttonLabelPaint.getFontMetrics();
                // Shifting the baseline by half of ascent plus descent centers the text
                // vertically.
                canvas.drawText(
                    buttonLabel,
                    shape.left + (AndroidUtilities.dp(12) + AndroidUtilities.dp(20) + AndroidUtilities.dp(6)),
                    shape.centerY() - (metrics.ascent + metrics.descent) / 2f,
                    buttonLabelPaint
                );
            } else {
                // round button: the scan icon centered
                final int iconSize = AndroidUtilities.dp(22);
                scanIcon.setBounds(
                    (int) (shape.centerX() - iconSize / 2f), (int) (shape.centerY() - iconSize / 2f),
                    (int) (shape.centerX() + iconSize / 2f), (int) (shape.centerY() + iconSize / 2f)
                );
                scanIcon.setAlpha((int) (buttonGlass * 0xff));
                scanIcon.draw(canvas);
            }
        }
    }

    private StaticLayout titleLayout;
    private final TextPaint titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    private void drawScanner(Canvas canvas, float alpha) {
        final float radius = AndroidUtilities.dp(14);
        // Dim everything outside the frame; old Androids fall back to an even-odd path.
        fill.setColor(DIM_COLOR);
        fill.setAlpha((int) (64 * alpha));
        if (Build.VERSION.SDK_INT >= 29) {
            screenRect.set(0, 0, getWidth(), getHeight());
            canvas.drawDoubleRoundRect(screenRect, 0, 0, frameRect, radius, radius, fill);
        } else {
            path.rewind();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addRoundRect(frameRect, radius, radius, Path.Direction.CW);
            canvas.drawPath(path, fill);
            path.setFillType(Path.FillType.WINDING);
        }
        // The frame corners fade out as the found outline fades in.
        drawCorners(canvas, radius, (1f - foundK) * alpha);
        // title above the frame
        if (titleLayout != null) {
            canvas.save();
            canvas.translate(
                getWidth() / 2f - titleLayout.getWidth() / 2f,
                frameRect.top - AndroidUtilities.dp(36) - titleLayout.getHeight()
            );
            titlePaint.setAlpha((int) (0xff * alpha));
            titleLayout.draw(canvas);
            canvas.restore();
        }
        drawFound(canvas, alpha);

        // buttons: press scale and torch highlight
        closePress = approach(closePress, pressed == 0 ? 0.88f : 1f);
        flashPress = approach(flashPress, pressed == 1 ? 0.88f : 1f);
        galleryPress = approach(galleryPress, pressed == 2 ? 0.88f : 1f);
        torchK = approach(torchK, torch ? 1f : 0f);
        drawButton(canvas, closeRect, closePress, alpha, null);
        drawButton(canvas, flashRect, flashPress, alpha, flashIcon);
        if (onGallery != null) {
            drawButton(canvas, galleryRect, galleryPress, alpha, galleryIcon);
        }
    }

    private void drawCorners(Canvas canvas, float radius, float alpha) {
        if (alpha <= 0.004f) return;
        final float len = AndroidUtilities.dp(28);
        // The stroke is centered on the path, so half of it spills
        // outward: the bitmap has margins on all four sides.
        final int pad = (int) Math.ceil(cornerPaint.getStrokeWidth() / 2f) + 1;
        // One corner is rasterized once and then drawn with the paint's alpha.
        if (cornerBitmap == null) {
            final int size = (int) Math.ceil(len) + 2 * pad;
            cornerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Path p = new Path();
            p.moveTo(pad, pad + len);
            p.lineTo(pad, pad + radius);
            p.quadTo(pad, pad, pad + radius, pad);
            p.lineTo(pad + len, pad);
            final Paint stroke = new Paint(cornerPaint);
            stroke.setAlpha(0xff);
            new Canvas(cornerBitmap).drawPath(p, stroke);
            cornerBitmap.prepareToDraw();
        }
        cornerBitmapPaint.setAlpha((int) (0xff * alpha));
        final RectF f = frameRect;
        for (int k = 0; k < 4; ++k) {
            // k = 0 is top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
            final boolean right = k == 1 || k == 2, bottom = k >= 2;
            canvas.save();
            canvas.translate(
                right ? f.right : f.left,
                bottom ? f.bottom : f.top
            );
            // the mirrored bitmap gives each of the four corners
            canvas.scale(right ? -1f : 1f, bottom ? -1f : 1f);
            // Shifting by -pad puts the path's corner point exactly on the frame corner.
            canvas.drawBitmap(cornerBitmap, -pad, -pad, cornerBitmapPaint);
            canvas.restore();
        }
    }

    private float foundK; // approach-easing 0->1 of the detected-QR outline

    /**
     * Outlines the found code: short corner lines toward the neighbouring
     * corners, growing from its center. The points are fractions of the
     * camera texture and are drawn over its current rect.
     */
    private void drawFound(Canvas canvas, float alpha) {
        // Updated before the early return, so the outline eases back out when the points are
        // cleared.
        foundK = approach(foundK, foundPoints != null ? 1f : 0f);
        if (foundPoints == null || foundPoints.length < 3 || cameraView == null || foundK <= 0f) return;
        final TextureView textureView = cameraView.getTextureView();
        textureRect.set(
            cameraView.getLeft() + textureView.getLeft(),
            cameraView.getTop() + textureView.getTop(),
            cameraView.getLeft() + textureView.getRight(),
            cameraView.getTop() + textureView.getBottom()
        );
        // At most 4 corners are used; any extras are ignored.
        final int n = Math.min(4, foundPoints.length);
        float centroidX = 0, centroidY = 0;
        for (int i = 0; i < n; ++i) { centroidX += foundPoints[i].x; centroidY += foundPoints[i].y; }
        // The centroid in overlay coordinates, used as the pivot for the grow scale.
        final float scaleX = textureRect.left + centroidX / n * textureRect.width();
        final float scaleY = textureRect.top + centroidY / n * textureRect.height();
        path.rewind();
        for (int i = 0; i < n; ++i) {
            final PointF p = foundPoints[i];
            final PointF l = foundPoints[(i + n - 1) % n];
            final PointF r = foundPoints[(i + 1) % n];
            final float px = textureRect.left + p.x * textureRect.width();
            final float py = textureRect.top + p.y * textureRect.height();
            final float lx = textureRect.left + l.x * textureRect.width();
            final float ly = textureRect.top + l.y * textureRect.height();
            final float rx = textureRect.left + r.x * textureRect.width();
            final float ry = textureRect.top + r.y * textureRect.height();
            // Each corner bracket reaches 18% of the way toward each of its neighbours.
            path.moveTo(px + (lx - px) * 0.18f, py + (ly - py) * 0.18f);
            path.lineTo(px, py);
            path.lineTo(px + (rx - px) * 0.18f, py + (ry - py) * 0.18f);
        }
        canvas.save();
        // grows from half size to 1.1 around the code's center
        final float grow = AndroidUtilities.lerp(0.5f, 1.10f, foundK);
        canvas.scale(grow, grow, scaleX, scaleY);
        foundPaint.setAlpha((int) (0xff * foundK * alpha));
        canvas.drawPath(path, foundPaint);
        canvas.restore();
    }

    /** Eases value toward target, invalidating until it arrives. */
    private float approach(float value, float target) {
        // Moves 30% of the remaining gap per frame and snaps within 0.005. Example: from 1 toward
        // 0.88 it goes 0.964, then 0.939.
        if (Math.abs(value - target) < 0.005f) return target;
        invalidate();
        return value + (target - value) * 0.3f;
    }

    /**
     * A glass button with a press scale; the torch button gets a white
     * highlight while the torch is on. A null icon draws the close icon.
     */
    private void drawButton(Canvas canvas, RectF rect, float press, float alpha, Drawable icon) {
        canvas.save();
        canvas.scale(press, press, rect.centerX(), rect.centerY());
        final float radius = rect.height() / 2f;
        drawGlassBody(canvas, rect, radius, alpha, true);
        if (icon == flashIcon && torchK > 0f) {
            fill.setColor(0xffffffff);
            // At most 102 of 255, about 40% white.
            fill.setAlpha((int) (torchK * 102 * alpha));
            canvas.drawRoundRect(rect, radius, radius, fill);
        }
        if (icon != null) {
            final int size = AndroidUtilities.dp(28);
            icon.setBounds(
                (int) (rect.centerX() - size / 2f), (int) (rect.centerY() - size / 2f),
                (int) (rect.centerX() + size / 2f), (int) (rect.centerY() + size / 2f)
            );
            icon.setAlpha((int) (alpha * 0xff));
            icon.draw(canvas);
        } else {
            // BackDrawable draws from the canvas origin - moved into the rect.
            closeIcon.setAlpha((int) (alpha * 0xff));
            canvas.save();
            canvas.translate(
                rect.centerX() - closeIcon.getIntrinsicWidth() / 2f,
                rect.centerY() - closeIcon.getIntrinsicHeight() / 2f
            );
            closeIcon.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * The glass body: when blurred, the live camera blur if available, else
     * the blurred snapshot; otherwise a flat tint. White tint, sheen and rim
     * on top.
     */
    private void drawGlassBody(Canvas canvas, RectF rect, float radius, float alpha, boolean blurred) {
        if (alpha <= 0f) return;
        // RimTune.v[RimTune.FILL] is read as a percent. Example: 10 gives an alpha of 25.
        final int white = (int) (Utilities.clamp01(RimTune.v[RimTune.FILL] / 100f) * 0xff);
        final int tintRgb = white << 24 | 0xffffff;
        if (blurred && blurReady(canvas)) {
            path.rewind();
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            final int restore = canvas.save();
            canvas.clipPath(path);
            canvas.save();
            // The camera's render node is drawn at the camera view's position in this overlay.
            canvas.translate(cameraView.getLeft(), cameraView.getTop());
            QrRender.setAlpha(blurNode, alpha);
            QrRender.draw(canvas, blurNode);
            canvas.restore();
            fill.setColor(tintRgb);
            fill.setAlpha((int) (white * alpha));
            canvas.drawRect(rect, fill);
            QrGlass.drawSheen(canvas, rect, false, alpha);
            canvas.restoreToCount(restore);
        } else if (blurred && snapshotBlur != null) {
            snapshotGlassPaint.setAlpha((int) (0xff * alpha));
            canvas.drawRoundRect(rect, radius, radius, snapshotGlassPaint);
            fill.setColor(tintRgb);
            fill.setAlpha((int) (white * alpha));
            canvas.drawRoundRect(rect, radius, radius, fill);
            QrGlass.drawSheenRound(canvas, rect, radius, false, alpha);
        } else {
            fill.setColor(ColorUtils.compositeColors(
                tintRgb, blurAllowed() ? FLAT_SHADE : NO_BLUR_SHADE
            ));
            // The composited color's own alpha is scaled by the fade, not replaced.
            fill.setAlpha((int) (Color.alpha(fill.getColor()) * alpha));
            canvas.drawRoundRect(rect, radius, radius, fill);
            QrGlass.drawSheenRound(canvas, rect, radius, false, alpha);
        }
        rim.draw(canvas, rect, radius, 0, alpha);
    }

    /** Whether the camera's blur render node can be drawn on this canvas. */
    private boolean blurReady(Canvas canvas) {
        if (cameraView == null || !canvas.isHardwareAccelerated() || !blurAllowed()) return false;
        if (blurNode == null) {
            blurNode = cameraView.getBlurRenderNode();
            // The node has no display list until the next draw. Until then, blurReady returns
            // false and the snapshot or flat tint is used instead.
            invalidate(); // the display list gets recorded on the next draw
        }
        return QrRender.hasDisplayList(blurNode);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // every touch is swallowed; nothing responds while animating
        if (progress < 1f || closing) return true;
        final float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Hit zones extend 8 dp beyond each button. Where zones overlap, close wins over
                // the torch, and the torch over the gallery.
                pressed = hit(closeRect, x, y) ? 0 : hit(flashRect, x, y) ? 1
                    : onGallery != null && hit(galleryRect, x, y) ? 2 : -1;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (pressed == 0) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    close();
                } else if (pressed == 1) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    toggleTorch();
                } else if (pressed == 2 && onGallery != null) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    onGallery.run();
                } else if (cameraView != null) { // tap-to-focus on the preview
                    cameraView.focusToPoint((int) x, (int) y);
                }
                pressed = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE: // drag off the button cancels it
                if (pressed == 0 && !hit(closeRect, x, y)
                    || pressed == 1 && !hit(flashRect, x, y)
                    || pressed == 2 && !hit(galleryRect, x, y)) {
                    pressed = -1;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                invalidate();
                break;
        }
        return true;
    }

    private static boolean hit(RectF rect, float x, float y) {
        return x >= rect.left - AndroidUtilities.dp(8) && x <= rect.right + AndroidUtilities.dp(8)
            && y >= rect.top - AndroidUtilities.dp(8) && y <= rect.bottom + AndroidUtilities.dp(8);
    }

    private void toggleTorch() {
        final CameraSessionWrapper session = cameraView != null ? cameraView.getCameraSession() : null;
        if (session == null) return; // the camera is not up yet, or already gone
        torch = !torch;
        session.setCurrentFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        invalidate();
    }

    // --- decoding ---------------------------------------------------------

    private void startScanning() {
        // Starts once only, never again after a code is found.
        if (destroyed || scanning || found) return;
        scanning = true;
        scanHandler.postDelayed(scanFrame, SCAN_INTERVAL);
    }

    /**
     * Decodes QR codes in the bitmap and returns the first one the accept
     * callback takes, with its corner points as fractions of the bitmap
     * (empty when unknown); null when nothing is accepted. ZXing is used
     * only when the Play Services detector is not operational.
     */
    private static Scanned decode(Bitmap bitmap, BarcodeDetector reader, QRCodeReader zxing,
                                  Utilities.CallbackReturn<String, Boolean> accept) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Once the detector is operational, ZXing is never tried, even when the detector finds
        // nothing.
        if (reader != null && reader.isOperational()) {
            final Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            final SparseArray<Barcode> barcodes = reader.detect(frame);
            // Codes are tried in SparseArray order. Rejected codes are skipped, and the first
            // accepted one wins.
            for (int i = 0; barcodes != null && i < barcodes.size(); ++i) {
                final Barcode barcode = barcodes.valueAt(i);
                // The text is trimmed before the accept callback sees it.
                final String link = barcode.rawValue != null ? barcode.rawValue.trim() : null;
                if (accepts(accept, link)) {
                    // Corners are divided by the bitmap size, so they stay valid on a texture of
                    // any size. Example: x = 360 in a 720-wide frame gives 0.5.
                    final PointF[] points = new PointF[barcode.cornerPoints != null ? barcode.cornerPoints.length : 0];
                    for (int k = 0; k < points.length; ++k) {
                        points[k] = new PointF(
                            (float) barcode.cornerPoints[k].x / w,
                            (float) barcode.cornerPoints[k].y / h
                        );
                    }
                    return new Scanned(link, points);
                }
            }
            return null;
        }
        if (zxing == null) return null;
        // One int per pixel, allocated per call. A 405x720 frame needs 291,600 ints.
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            final Result result = zxing.decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            final String link = result != null && result.getText() != null ? result.getText().trim() : null;
            if (accepts(accept, link)) {
                final ResultPoint[] resultPoints = result.getResultPoints();
                // Only a full quadrangle of exactly 4 points is kept. Any other count leaves the
                // points empty, and no outline is drawn.
                final PointF[] points = new PointF[resultPoints != null && resultPoints.length == 4 ? 4 : 0];
                for (int k = 0; k < points.length; ++k) {
                    points[k] = new PointF(resultPoints[k].getX() / w, resultPoints[k].getY() / h);
                }
                return new Scanned(link, points);
            }
        } catch (Exception ignore) {
            // no code in this frame
        } finally {
            // Clears the reader's state so the next frame decodes from scratch.
            zxing.reset();
        }
        return null;
    }

    private static boolean accepts(Utilities.CallbackReturn<String, Boolean> accept, String link) {
        if (TextUtils.isEmpty(link)) return false;
        try {
            // A null result and an exception thrown by the callback both count as rejection.
            return Boolean.TRUE.equals(accept.run(link));
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    /** A tg: link or a URL the browser treats as internal. */
    static boolean isTelegramLink(String link) {
        if (TextUtils.isEmpty(link)) return false;
        // The "tg:" prefix check is case-sensitive.
        return link.startsWith("tg:") || Browser.isInternalUrl(link, null);
    }

    private static final class Scanned {
        final String link;
        final PointF[] points; // fractions of the camera frame, empty - no quadrangle

        Scanned(String link, PointF[] points) {
            this.link = link;
            this.points = points;
        }
    }

    private void onFound(Scanned scanned) {
        // Only the first accepted code is acted on, and never after close or destroy.
        if (found || destroyed || closing) return;
        found = true;
        scanning = false;
        // Vibrates even when haptics are turned off in the system settings.
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        // outline the detected code, then close after a short delay
        final boolean shown = scanned.points.length >= 3;
        if (shown) {
            foundPoints = scanned.points;
            invalidate();
        }
        // close() runs before onScanned, so the camera is already released and the closing
        // animation has begun when the link goes out. A destroy() during the delay drops the link:
        // nothing is reported.
        AndroidUtilities.runOnUIThread(() -> {
            if (destroyed) return;
            close();
            listener.onScanned(scanned.link);
        }, shown ? FOUND_DELAY : 0);
    }
}
