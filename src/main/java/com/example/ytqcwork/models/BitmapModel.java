/*
 * Shrinks a photo file in two steps. A power-of-two sample while decoding keeps memory low, then
 * an exact scale brings the long side down to MAX_SIDE. The result then overwrites the same path
 * as JPEG.
 */
package com.example.ytqcwork.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapModel {

    private static final String TAG = "YT**BitmapModel";

    /** 长边最大像素 **/
    private static final int MAX_SIDE = 1280;
    /** JPEG质量 **/
    private static final int QUALITY = 80;

    /**
     * Re-encodes the camera JPEG in place: the long side is scaled down to at most 1280 px and
     * the quality is 80. A file that does not decode is left as it is.
     */
    public static void compressBitmap(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving again would still leave the long side at or above 1280.
        // For example, a 4000x3000 photo gets sample 2 (4000/4 = 1000 stops it), decodes at about
        // 2000x1500, and is then scaled by 0.64 to 1280x960.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            LogModel.i(TAG, "decode failed:" + path);
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longSide = Math.max(width, height);
        if (longSide > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            // createScaledBitmap can return the same object when no change is needed, and
            // recycling it then would break the scaled result.
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        LogModel.i(TAG, "compress:" + path + "," + bitmap.getWidth() + "x" + bitmap.getHeight());
        FileOutputStream fos = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
            fos.flush();
        } finally {
            fos.close();
            bitmap.recycle();
        }
    }
}
