package com.gallaria.cisframework.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallaria.cisframework.CISApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/** Re-encodes an image as a JPEG that fits a size limit, for SDKs that refuse large images. */
public class CISImageCompress {
    private static final String TAG = "CISImageCompress";

    /**
     * Writes src as a JPEG at dst no larger than maxKB: lowers the quality first, then halves the
     * size. Answers false when src is no image, it cannot fit or dst cannot be written.
     */
    public static boolean compressImage(String src, String dst, int maxKB, Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null || maxKB <= 0) {
            CISApplication.LogE(TAG, "cannot compress " + src);
            return false;
        }
        long maxBytes = maxKB * 1024L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            for (int quality = 90; quality >= 10; quality -= 20) {
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.size() <= maxBytes) {
                    try (FileOutputStream file = new FileOutputStream(dst)) {
                        out.writeTo(file);
                    } catch (Exception e) {
                        CISApplication.LogE(TAG, "write " + dst + " failed: " + e);
                        return false;
                    }
                    CISApplication.LogD(TAG, src + " -> " + dst + ": " + out.size() / 1024 + " KB, quality " + quality);
                    return true;
                }
            }
            if (bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
                return false;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
        }
    }
}
