/*
 * Loads and draws one image through up to three stages. setImage stores a location and a filter
 * per stage, clears the current drawable and calls load for each stage. load takes stripped bytes
 * at once, decodes a cached file on the global queue, or asks FileLoader for the file and waits
 * for a fileLoaded notification. Decoded results return to the UI thread and are dropped if
 * setGeneration has moved on, so a reused receiver never shows an older image. onLoaded keeps a
 * stage only if it is not below the current one, and draw fades it in over the drawable it
 * replaced.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.RLottieDrawable;

import java.io.File;

/**
 * Draws one image into a rectangle of its parent view, with round corners as set. The image comes
 * from up to three locations (a thumb, the image, the media itself), each loaded through
 * FileLoader unless it is already in the cache or stripped (inline bytes); a better stage replaces
 * the one before. Until any stage is there, the static thumb drawable is drawn. Lottie files
 * (json) become an RLottieDrawable.
 */
public class ImageReceiver implements NotificationCenter.NotificationCenterDelegate {

    public interface ImageReceiverDelegate {
        /**
         * Called from onLoaded with set always true; thumb is true only for STAGE_THUMB, and
         * memCache is false only when the image arrived through a fileLoaded notification.
         */
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    /**
     * In milliseconds, compared against SystemClock.elapsedRealtime in draw; 75 ms after a stage
     * lands, the new drawable is at half alpha.
     */
    private static final long CROSSFADE_DURATION = 150;
    /**
     * Stages index locations and filters, and a higher stage replaces a lower one; slot 0
     * (STAGE_NONE) is never filled with a location.
     */
    private static final int STAGE_NONE = 0, STAGE_THUMB = 1, STAGE_IMAGE = 2, STAGE_MEDIA = 3;

    private View parentView;
    /**
     * The account whose FileLoader and NotificationCenter load and report the files.
     */
    private int currentAccount = UserConfig.selectedAccount;
    private ImageReceiverDelegate delegate;
    private final ImageLocation[] locations = new ImageLocation[4];
    private final String[] filters = new String[4];
    private Drawable staticThumb;
    private Drawable currentDrawable;
    /**
     * Stage of currentDrawable, STAGE_NONE when there is none; onLoaded drops lower stages and
     * didReceivedNotification decodes only higher ones.
     */
    private int currentStage;
    /**
     * Bumped by each setImage and setImageBitmap; decode captures it so a result finishing after
     * the image was replaced is discarded.
     */
    private int setGeneration;
    private boolean attached;
    private boolean observing;
    /**
     * Set on detach, because fileLoaded is not observed while detached; attach then re-runs load
     * for stages above the current one, which finds the now-cached file.
     */
    private boolean recheckOnAttach;
    private float imageX, imageY, imageW, imageH;
    private final int[] roundRadius = new int[4];
    private float alpha = 1f;
    private ColorFilter colorFilter;
    private boolean allowStartAnimation = true;
    private boolean allowStartLottieAnimation = true;
    private boolean allowDecodeSingleFrame;
    private int autoRepeat = 1;
    /**
     * 0, 1 or 2 as described at setCrossfadeAlpha.
     */
    private byte crossfadeAlpha = 1;
    /**
     * The drawable being faded out, drawn beneath the new one until CROSSFADE_DURATION has passed
     * since crossfadeStart.
     */
    private Drawable previousDrawable;
    private long crossfadeStart;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path roundPath = new Path();
    private final RectF rect = new RectF();
    private final Matrix shaderMatrix = new Matrix();

    public ImageReceiver() {
        this(null);
    }

    public ImageReceiver(View view) {
        parentView = view;
    }

    public void setCurrentAccount(int value) {
        currentAccount = value;
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Single-stage form: no thumb or media location and a size of 0.
     */
    public void setImage(ImageLocation imageLocation, String imageFilter, Drawable thumb, String ext, Object parentObject, int cacheType) {
        setImage(null, null, imageLocation, imageFilter, null, null, thumb, 0, ext, parentObject, cacheType);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb, long size, String ext, Object parentObject, int cacheType) {
        setImage(null, null, imageLocation, imageFilter, thumbLocation, thumbFilter, thumb, size, ext, parentObject, cacheType);
    }

    public void setImage(ImageLocation mediaLocation, String mediaFilter, ImageLocation imageLocation, String imageFilter, ImageLocation thumbLocation, String thumbFilter, Drawable thumb, long size, String ext, Object parentObject, int cacheType) {
        // Bumped first so decodes still in flight for the previous image are dropped when they
        // return.
        setGeneration++;
        recheckOnAttach = false;
        locations[STAGE_THUMB] = thumbLocation;
        locations[STAGE_IMAGE] = imageLocation;
        locations[STAGE_MEDIA] = mediaLocation;
        filters[STAGE_THUMB] = thumbFilter;
        filters[STAGE_IMAGE] = imageFilter;
        filters[STAGE_MEDIA] = mediaFilter;
        staticThumb = thumb;
        previousDrawable = null;
        // Recycles a Lottie drawable held from the previous image and resets currentStage, so any
        // stage of the new image may land.
        setDrawable(null, STAGE_NONE);
        // Thumb first: stripped bytes load synchronously, so an inline image stage can replace an
        // inline thumb within this loop.
        for (int stage = STAGE_THUMB; stage <= STAGE_MEDIA; stage++) {
            load(stage);
        }
        invalidate();
    }

    /** The photo of a user or chat when it has one, over the avatar drawable. */
    public void setForUserOrChat(TLObject object, Drawable avatarDrawable) {
        // For any object other than a user or chat the location stays null, so only the avatar
        // drawable is drawn.
        ImageLocation location = null;
        if (object instanceof TLRPC.User) {
            location = ImageLocation.getForUser((TLRPC.User) object, ImageLocation.TYPE_SMALL);
        } else if (object instanceof TLRPC.Chat) {
            location = ImageLocation.getForChat((TLRPC.Chat) object, ImageLocation.TYPE_SMALL);
        }
        // "50_50" makes parseFilter decode near 50 x 50 dp.
        setImage(location, "50_50", avatarDrawable, null, object, 0);
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap != null ? new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap) : null);
    }

    /**
     * Clearing every location means later fileLoaded notifications match no stage and cannot
     * replace the drawable.
     */
    public void setImageBitmap(Drawable drawable) {
        setGeneration++;
        for (int stage = STAGE_THUMB; stage <= STAGE_MEDIA; stage++) {
            locations[stage] = null;
        }
        staticThumb = null;
        previousDrawable = null;
        // A null drawable leaves STAGE_NONE, and with staticThumb cleared, draw returns false.
        setDrawable(drawable, drawable != null ? STAGE_IMAGE : STAGE_NONE);
        invalidate();
    }

    private void load(int stage) {
        ImageLocation location = locations[stage];
        if (location == null) {
            return;
        }
        if (stage == STAGE_MEDIA && location.document != null && location.document.mime_type != null && location.document.mime_type.startsWith("video/")) {
            return; // no video decoder here: the image stages stand for it
        }
        // Stripped bytes are decoded on the calling thread and count as cached (memCache true).
        byte[] stripped = location.getStrippedBytes();
        if (stripped != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(stripped, 0, stripped.length);
            if (bitmap != null) {
                onLoaded(stage, new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap), true);
            }
            return;
        }
        // The same name is compared with the fileLoaded notification's name in
        // didReceivedNotification.
        File file = new File(FileLoader.getDirectory(), location.getAttachFileName());
        if (file.exists()) {
            decode(stage, file, true);
            return;
        }
        // The flag keeps the receiver registered only once, however many stages wait for files.
        if (!observing) {
            observing = true;
            NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.fileLoaded);
        }
        FileLoader.getInstance(currentAccount).loadFile(location, null, null, 1, 0);
    }

    private void decode(int stage, File file, boolean memCache) {
        // Generation, target size and the Lottie choice are read here on the calling thread, since
        // a later setImage may overwrite locations and filters before the background task runs.
        int generation = setGeneration;
        int[] size = parseFilter(filters[stage]);
        ImageLocation location = locations[stage];
        // Lottie for a .json file, or for a whole-document location (no photo size) whose mime
        // type is a tgsticker or JSON.
        boolean lottie = file.getName().endsWith(".json") || location != null && location.photoSize == null && location.document != null
                && ("application/x-tgsticker".equals(location.document.mime_type) || "application/json".equals(location.document.mime_type));
        Utilities.globalQueue.postRunnable(() -> {
            Drawable drawable;
            if (lottie) {
                drawable = new RLottieDrawable(file, size[0], size[1]);
            } else {
                Bitmap bitmap = ImageLoader.loadBitmap(file.getAbsolutePath(), null, size[0], size[1], false);
                drawable = bitmap != null ? new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap) : null;
            }
            AndroidUtilities.runOnUIThread(() -> {
                // A result from a superseded generation, or a failed decode, is not shown; a
                // discarded Lottie drawable is recycled here.
                if (generation == setGeneration && drawable != null) {
                    onLoaded(stage, drawable, memCache);
                } else if (drawable instanceof RLottieDrawable) {
                    ((RLottieDrawable) drawable).recycle(true);
                }
            });
        });
    }

    /** The pixel size a filter "w_h..." asks for (in dp), else the photo size. */
    private static int[] parseFilter(String filter) {
        // "50_50" yields dp(50) for each side; a filter with one part or a non-numeric first part
        // keeps the photo size for both sides; if only the second part fails, the width is already
        // parsed and the height stays the photo size.
        int w = AndroidUtilities.getPhotoSize(), h = w;
        if (filter != null) {
            String[] parts = filter.split("_");
            if (parts.length >= 2) {
                try {
                    w = AndroidUtilities.dp(Float.parseFloat(parts[0]));
                    h = AndroidUtilities.dp(Float.parseFloat(parts[1]));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // Clamping to 1 keeps a filter such as "0_0" from giving loadBitmap a zero divisor.
        return new int[]{Math.max(1, w), Math.max(1, h)};
    }

    private void onLoaded(int stage, Drawable drawable, boolean memCache) {
        // An equal stage still replaces the current drawable; only lower stages are ignored.
        if (stage < currentStage) {
            return;
        }
        // getDrawable may return staticThumb, so the avatar or thumb placeholder can be the one
        // faded out.
        Drawable previous = getDrawable();
        setDrawable(drawable, stage);
        // Mode 2 always fades, mode 1 only for images that came through a download, mode 0 never.
        if (crossfadeAlpha == 2 || crossfadeAlpha == 1 && !memCache) {
            previousDrawable = previous;
            crossfadeStart = SystemClock.elapsedRealtime();
        }
        invalidate();
        if (delegate != null) {
            delegate.didSetImage(this, true, stage == STAGE_THUMB, memCache);
        }
    }

    /**
     * Switches the current drawable: recycles a Lottie one being replaced, records the stage, and
     * hands a new Lottie drawable the parent view and the repeat and single-frame settings.
     */
    private void setDrawable(Drawable drawable, int stage) {
        if (currentDrawable instanceof RLottieDrawable && currentDrawable != drawable) {
            // the animation this receiver decoded is done with: its renderer and frame go
            ((RLottieDrawable) currentDrawable).setMasterParent(null);
            ((RLottieDrawable) currentDrawable).recycle(true);
        }
        currentDrawable = drawable;
        currentStage = stage;
        if (drawable instanceof RLottieDrawable) {
            RLottieDrawable lottie = (RLottieDrawable) drawable;
            lottie.setMasterParent(parentView);
            lottie.setAutoRepeat(autoRepeat);
            lottie.setAllowDecodeSingleFrame(allowDecodeSingleFrame);
            // A Lottie drawable set while detached starts later in onAttachedToWindow.
            if (allowStartLottieAnimation && attached) {
                lottie.start();
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id != NotificationCenter.fileLoaded) {
            return;
        }
        // The notification carries the file name first and the File second.
        String name = (String) args[0];
        for (int stage = STAGE_MEDIA; stage >= STAGE_THUMB; stage--) {
            ImageLocation location = locations[stage];
            // Every stage above the current one whose file name matches is decoded; such results
            // have memCache false, so mode 1 fades them in.
            if (location != null && stage > currentStage && name.equals(location.getAttachFileName())) {
                decode(stage, (File) args[1], false);
            }
        }
    }

    /**
     * Returns whether a loaded drawable exists; the static thumb does not count.
     */
    public boolean onAttachedToWindow() {
        attached = true;
        if (!observing) {
            observing = true;
            NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.fileLoaded);
        }
        if (currentDrawable instanceof RLottieDrawable && allowStartLottieAnimation) {
            ((RLottieDrawable) currentDrawable).start();
        }
        if (recheckOnAttach) {
            recheckOnAttach = false;
            // Only stages above the one already shown are retried.
            for (int stage = currentStage + 1; stage <= STAGE_MEDIA; stage++) {
                load(stage);
            }
        }
        return currentDrawable != null;
    }

    public void onDetachedFromWindow() {
        attached = false;
        // While detached, downloads may finish unseen, so the next attach re-checks.
        recheckOnAttach = true;
        if (observing) {
            observing = false;
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.fileLoaded);
        }
        if (currentDrawable instanceof RLottieDrawable) {
            ((RLottieDrawable) currentDrawable).stop();
        }
    }

    public void invalidate() {
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    public void setImageCoords(float x, float y, float width, float height) {
        imageX = x;
        imageY = y;
        imageW = width;
        imageH = height;
    }

    public float getImageY() {
        return imageY;
    }

    public float getImageHeight() {
        return imageH;
    }

    /**
     * Bottom edge of the image rectangle.
     */
    public float getImageY2() {
        return imageY + imageH;
    }

    public void setRoundRadius(int value) {
        setRoundRadius(value, value, value, value);
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left, the order the radii array passed
     * to addRoundRect uses.
     */
    public void setRoundRadius(int tl, int tr, int br, int bl) {
        roundRadius[0] = tl;
        roundRadius[1] = tr;
        roundRadius[2] = br;
        roundRadius[3] = bl;
        invalidate();
    }

    /**
     * Takes effect on the next draw; it multiplies the crossfade alpha there.
     */
    public void setAlpha(float value) {
        alpha = value;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        // The paint carries the filter for rounded bitmaps; other drawables receive it in
        // drawDrawable.
        paint.setColorFilter(colorFilter);
    }

    /**
     * How a newly loaded stage appears: 0 at once, 1 fading in over the one before unless it came
     * from the cache, 2 always fading in.
     */
    public void setCrossfadeAlpha(byte value) {
        crossfadeAlpha = value;
    }

    public void setAllowDecodeSingleFrame(boolean value) {
        allowDecodeSingleFrame = value;
    }

    public void setAllowStartAnimation(boolean value) {
        // Gates only startAnimation; automatic starts use allowStartLottieAnimation.
        allowStartAnimation = value;
    }

    public void setAllowStartLottieAnimation(boolean value) {
        allowStartLottieAnimation = value;
    }

    public void setAutoRepeat(int value) {
        // Kept for Lottie drawables set later and applied to the current one now.
        autoRepeat = value;
        if (currentDrawable instanceof RLottieDrawable) {
            ((RLottieDrawable) currentDrawable).setAutoRepeat(value);
        }
    }

    public void startAnimation() {
        if (currentDrawable instanceof RLottieDrawable && allowStartAnimation) {
            ((RLottieDrawable) currentDrawable).start();
        }
    }

    public void stopAnimation() {
        if (currentDrawable instanceof RLottieDrawable) {
            ((RLottieDrawable) currentDrawable).stop();
        }
    }

    public org.telegram.ui.Components.AnimatedFileDrawable getAnimation() {
        return currentDrawable instanceof org.telegram.ui.Components.AnimatedFileDrawable ? (org.telegram.ui.Components.AnimatedFileDrawable) currentDrawable : null;
    }

    public RLottieDrawable getLottieAnimation() {
        return currentDrawable instanceof RLottieDrawable ? (RLottieDrawable) currentDrawable : null;
    }

    public boolean isLottieRunning() {
        return currentDrawable instanceof RLottieDrawable && ((RLottieDrawable) currentDrawable).isRunning();
    }

    public Drawable getDrawable() {
        // Falls back to the static thumb while no stage has loaded.
        return currentDrawable != null ? currentDrawable : staticThumb;
    }

    public Bitmap getBitmap() {
        // Only a loaded stage's bitmap; a static thumb's bitmap is not returned.
        if (currentDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) currentDrawable).getBitmap();
        }
        return null;
    }

    public boolean hasImageLoaded() {
        return currentDrawable != null;
    }

    public boolean hasBitmapImage() {
        return getBitmap() != null;
    }

    public boolean draw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // A zero or negative width or height draws nothing and reports false.
        if (drawable == null || imageW <= 0 || imageH <= 0) {
            return false;
        }
        float fade = 1f;
        if (previousDrawable != null) {
            // With alpha 1 at 75 ms, fade is 0.5, so the new drawable is drawn at 127 over the old
            // one at 255.
            fade = Math.min(1f, (SystemClock.elapsedRealtime() - crossfadeStart) / (float) CROSSFADE_DURATION);
            if (fade < 1f) {
                drawDrawable(canvas, previousDrawable, (int) (alpha * 255));
                // Keeps requesting frames until the fade completes, then the old drawable is
                // released.
                invalidate();
            } else {
                previousDrawable = null;
            }
        }
        drawDrawable(canvas, drawable, (int) (alpha * fade * 255));
        return true;
    }

    private void drawDrawable(Canvas canvas, Drawable drawable, int a) {
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        boolean round = roundRadius[0] > 0 || roundRadius[1] > 0 || roundRadius[2] > 0 || roundRadius[3] > 0;
        if (bitmap != null && round) {
            // Center-crop the bitmap into the rounded rectangle.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Center-crop: the larger scale covers the rectangle; a 200x100 bitmap in a 100x100
            // box gets scale 1 and is shifted by -50 on x.
            float scale = Math.max(imageW / bitmap.getWidth(), imageH / bitmap.getHeight());
            shaderMatrix.reset();
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(imageX + (imageW - bitmap.getWidth() * scale) / 2f, imageY + (imageH - bitmap.getHeight() * scale) / 2f);
            shader.setLocalMatrix(shaderMatrix);
            paint.setShader(shader);
            paint.setAlpha(a);
            rect.set(imageX, imageY, imageX + imageW, imageY + imageH);
            roundPath.rewind();
            // Each corner takes an x and a y radius, both the same value.
            roundPath.addRoundRect(rect, new float[]{roundRadius[0], roundRadius[0], roundRadius[1], roundRadius[1], roundRadius[2], roundRadius[2], roundRadius[3], roundRadius[3]}, Path.Direction.CW);
            canvas.drawPath(roundPath, paint);
            paint.setShader(null);
        } else {
            // Alpha and filter are set on the drawable itself, so a null colorFilter clears any
            // earlier one.
            drawable.setAlpha(a);
            drawable.setColorFilter(colorFilter);
            drawable.setBounds((int) imageX, (int) imageY, (int) (imageX + imageW), (int) (imageY + imageH));
            if (round) {
                // save and restore limit the rounded clip to this drawable.
                canvas.save();
                rect.set(imageX, imageY, imageX + imageW, imageY + imageH);
                roundPath.rewind();
                roundPath.addRoundRect(rect, new float[]{roundRadius[0], roundRadius[0], roundRadius[1], roundRadius[1], roundRadius[2], roundRadius[2], roundRadius[3], roundRadius[3]}, Path.Direction.CW);
                canvas.clipPath(roundPath);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                drawable.draw(canvas);
            }
        }
    }
}
