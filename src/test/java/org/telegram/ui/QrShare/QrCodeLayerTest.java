package org.telegram.ui.QrShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The code the QR screen draws: a rounded-module QR with a logo hole that still scans. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeLayerTest {

    @Test
    public void builtCodeScansBackToTheLinkWithTheLogoBandInTheMiddle() throws Exception {
        String link = "https://example.test/bob";
        QrCodeLayer.Code code = QrCodeLayer.build(link, 400, ErrorCorrectionLevel.M, 0.75f, new android.graphics.drawable.ColorDrawable(0));
        assertEquals(400, code.size);
        assertTrue(code.imageSize > 0);
        assertEquals(code.n - code.logoTo, code.logoFrom);
        // the middle module lies in the logo hole, a finder corner is dark
        assertTrue(!code.dark[(code.n / 2) * code.n + code.n / 2]);
        assertTrue(code.dark[0]);

        // white modules on clear: read them as dark ink on white paper, with a quiet zone around
        int margin = 40, side = code.size + margin * 2;
        int[] pixels = new int[side * side];
        java.util.Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < code.size; y++) {
            for (int x = 0; x < code.size; x++) {
                if (Color.alpha(code.mask.getPixel(x, y)) > 128) pixels[(y + margin) * side + x + margin] = Color.BLACK;
            }
        }
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(side, side, pixels)))).getText();
        assertEquals(link, read);
    }
}
