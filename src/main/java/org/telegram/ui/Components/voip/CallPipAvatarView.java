/*
 * Draws a peer's avatar, centred in the PiP window, over a dimmed background image, with two blob
 * waves behind it while the peer speaks. setPeer() loads both images and setSpeaking() only sets
 * targets. Each onDraw() eases the shown amplitude and speaking fade toward those targets, and
 * keeps invalidating itself until they settle.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BlobDrawable;

// Speaker avatar drawn inside the PiP window, over a blurred and dimmed copy of the
// avatar, with speaking waves around it.
final class CallPipAvatarView extends View {

    /**
     * Wave radii are expressed for an avatar of this size in pixels. onDraw scales them by
     * avatarSize / REFERENCE_SIZE.
     */
    private static final float REFERENCE_SIZE = 100f;

    private final ImageReceiver avatarImage = new ImageReceiver(this);
    private final ImageReceiver backgroundImage = new ImageReceiver(this);
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();

    private final BlobDrawable tinyWave = new BlobDrawable(9);
    private final BlobDrawable bigWave = new BlobDrawable(12);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();

    private boolean speaking;
    private float amplitude;
    private float targetAmplitude;
    private float speakingProgress;
    private long lastFrameTime;

    CallPipAvatarView(Context context) {
        super(context);
        dimPaint.setColor(0x80000000);
        wavePaint.setColor(Theme.getColor(Theme.key_voipgroup_speakingText));
        tinyWave.minRadius = 48;
        tinyWave.maxRadius = 58.999996f;
        bigWave.minRadius = 51;
        bigWave.maxRadius = 62 - 1;
        tinyWave.generateBlob();
        bigWave.generateBlob();
    }

    void setPeer(int account, TLObject peer) {
        avatarDrawable.setInfo(account, peer);
        avatarImage.setForUserOrChat(peer, avatarDrawable);
        ImageLocation parent = null;
        if (peer instanceof TLRPC.User) {
            parent = ImageLocation.getForUser((TLRPC.User) peer, ImageLocation.TYPE_SMALL);
        } else if (peer instanceof TLRPC.Chat) {
            parent = ImageLocation.getForChat((TLRPC.Chat) peer, ImageLocation.TYPE_SMALL);
        }
        // The background falls back to a plain theme-coloured drawable until the small avatar
        // image loads.
        backgroundImage.setImage(parent, "50_50_b", new ColorDrawable(Theme.getColor(Theme.key_voipgroup_listViewBackground)), null, peer, 0);
        invalidate();
    }

    void setSpeaking(boolean speaking, float level) {
        this.speaking = speaking;
        // Maps the raw level onto 0..1. For example, level 4 gives 4 * 15 / 80 = 0.75, and any
        // level of about 5.34 or more clamps to 1.
        targetAmplitude = Math.min(1f, Math.max(0f, level * 15f / 80f));
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        avatarImage.onAttachedToWindow();
        backgroundImage.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        avatarImage.onDetachedFromWindow();
        backgroundImage.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        backgroundImage.setImageCoords(0, 0, width, height);
        backgroundImage.draw(canvas);
        canvas.drawRect(0, 0, width, height, dimPaint);

        long now = SystemClock.uptimeMillis();
        // The first frame after an idle period assumes 16 ms. Later gaps are capped at 48 ms so a
        // delayed frame cannot make the easing jump.
        long dt = lastFrameTime == 0 ? 16 : Math.min(48, now - lastFrameTime);
        lastFrameTime = now;
        // Each frame closes a share of the remaining gap: dt/120 for amplitude and dt/200 for the
        // speaking fade. At 16 ms that is about 13% and 8% of the distance.
        amplitude += (targetAmplitude - amplitude) * Math.min(1f, dt / 120f);
        speakingProgress += ((speaking ? 1f : 0f) - speakingProgress) * Math.min(1f, dt / 200f);

        // Example for a 300 by 200 view: avatarSize is 84, scale is 0.84, and the centre is at
        // (150, 92), 8 px above the middle.
        float avatarSize = Math.min(width, height) * 0.42f;
        float scale = avatarSize / REFERENCE_SIZE;
        float cx = width / 2f;
        float cy = height / 2f - Math.min(width, height) * 0.04f;

        if (speakingProgress > 0.01f) {
            bigWave.update(amplitude, 1f);
            tinyWave.update(amplitude, 1f);
            float waveScale = (1f + amplitude * 0.8f) * scale;
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(waveScale, waveScale);
            // Both waves fade with speakingProgress. The big wave reaches alpha 76 and the tiny
            // wave 110 when fully speaking.
            wavePaint.setAlpha((int) (speakingProgress * 76));
            bigWave.draw(0, 0, canvas, wavePaint);
            wavePaint.setAlpha((int) (speakingProgress * 110));
            tinyWave.draw(0, 0, canvas, wavePaint);
            canvas.restore();
        }

        // The avatar grows by up to 20% with amplitude, and only while speaking.
        float avatarScale = 1f + amplitude * 0.2f * speakingProgress;
        avatarImage.setRoundRadius((int) (avatarSize / 2));
        avatarImage.setImageCoords(cx - avatarSize / 2, cy - avatarSize / 2, avatarSize, avatarSize);
        canvas.save();
        canvas.scale(avatarScale, avatarScale, cx, cy);
        avatarImage.draw(canvas);
        canvas.restore();

        // Keeps animating while the peer speaks or the amplitude hasn't settled. Once idle, it
        // resets lastFrameTime so the next animation starts with the 16 ms default rather than a
        // stale gap.
        if (speakingProgress > 0.01f || Math.abs(targetAmplitude - amplitude) > 0.005f) {
            invalidate();
        } else {
            lastFrameTime = 0;
        }
    }
}
