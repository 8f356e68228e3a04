/*
 * Shows a bottom sheet with a camera preview and polls its frames for a QR code. The camera's
 * delegate starts a loop. Each pass grabs a half-size frame on the UI thread, decodes it on the
 * global queue, then returns to the UI thread to either deliver the text or try again 300 ms
 * later. A shared done flag, set on success and on dismissal, ends the loop and keeps the delegate
 * from being called twice.
 */
package org.telegram.ui;

import android.view.TextureView;
import android.widget.FrameLayout;

import android.graphics.Bitmap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.camera.CameraController;
import org.telegram.messenger.camera.CameraView;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.QrShare.QrScanOverlay;

/** A sheet with the camera preview that reads QR codes from its frames and hands the first on. */
public class CameraScanActivity {

    public static final int TYPE_MRZ = 0;
    public static final int TYPE_QR = 1;

    public interface CameraScanActivityDelegate {
        default void didFindQr(String text) {
        }
    }

    public static BottomSheet showAsSheet(BaseFragment fragment, boolean gallery, int type, CameraScanActivityDelegate delegate) {
        // Without a fragment or its activity, no sheet is shown and null is returned.
        if (fragment == null || fragment.getParentActivity() == null) return null;
        BottomSheet sheet = new BottomSheet(fragment.getParentActivity(), false, null);
        sheet.setTitle(LocaleController.getString(R.string.ScanQrCode));
        FrameLayout frame = new FrameLayout(fragment.getParentActivity());
        CameraController.getInstance().initCamera(null);
        CameraView camera = new CameraView(fragment.getParentActivity(), false);
        frame.addView(camera, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 360));
        boolean[] done = new boolean[1];
        // One-element arrays let the lambdas share a mutable flag and let the runnable refer to
        // itself when it reschedules.
        Runnable[] scan = new Runnable[1];
        scan[0] = () -> {
            if (done[0] || !sheet.isShowing()) return;
            TextureView texture = camera.getTextureView();
            // Half size cuts decoding work: a 1080×1920 view is read at 540×960, and Math.max
            // keeps each side at least 1. A texture that is not yet available gives null, which
            // counts as no code and retries.
            Bitmap frameBitmap = texture.isAvailable() ? texture.getBitmap(Math.max(1, texture.getWidth() / 2), Math.max(1, texture.getHeight() / 2)) : null;
            Utilities.globalQueue.postRunnable(() -> {
                String text = frameBitmap != null ? QrScanOverlay.readQr(frameBitmap, t -> true) : null;
                AndroidUtilities.runOnUIThread(() -> {
                    // Checked again on the UI thread because the sheet may have closed while
                    // decoding ran.
                    if (done[0]) return;
                    if (text != null) {
                        // Set before dismiss so that the dismiss listener and any pass still
                        // queued see the loop as already ended.
                        done[0] = true;
                        sheet.dismiss();
                        delegate.didFindQr(text);
                    } else {
                        AndroidUtilities.runOnUIThread(scan[0], 300);
                    }
                });
            });
        };
        camera.setDelegate(scan[0]::run);
        sheet.setOnDismissListener(d -> {
            // Dismissal by any route stops the loop and releases the camera.
            done[0] = true;
            camera.destroy(true, null);
        });
        sheet.setCustomView(frame);
        sheet.show();
        return sheet;
    }
}
