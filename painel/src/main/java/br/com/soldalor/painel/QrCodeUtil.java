/*
 * Renders text as a square black-on-white QR bitmap using ZXing. It returns null instead of
 * throwing when the text is blank or cannot be encoded.
 */
package br.com.soldalor.painel;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

final class QrCodeUtil {
    private QrCodeUtil() {}

    static Bitmap create(String content, int size) {
        if (content == null || content.trim().isEmpty()) return null;
        // The requested size is clamped to 256–1024 pixels. For example, 200 becomes 256 and 2000
        // becomes 1024.
        int side = Math.max(256, Math.min(1024, size));
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // Uses UTF-8, a one-module quiet zone and medium error correction. The matrix is
            // requested at the full side, so each bit maps to one pixel.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, side, side, hints);
            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < side; y++) {
                // One setPixel call per pixel. At side 1024 that is about a million calls.
                for (int x = 0; x < side; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }
}
