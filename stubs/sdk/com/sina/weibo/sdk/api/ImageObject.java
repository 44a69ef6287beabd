package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): the image of a share, as JPEG data or a file path. */
public class ImageObject {
    public static final int MAX_DATA_BYTES = 2 * 1024 * 1024;
    public static final long MAX_FILE_BYTES = 10 * 1024 * 1024;
    public byte[] imageData;
    public String imagePath;

    public void setImageData(Bitmap bitmap) {
        if (bitmap == null) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    /** The data, else the file at the path, is there and within its size limit. */
    public boolean checkArgs() {
        if (imageData != null) {
            return imageData.length > 0 && imageData.length <= MAX_DATA_BYTES;
        }
        if (imagePath == null || imagePath.isEmpty()) {
            return false;
        }
        File file = new File(imagePath);
        return file.isFile() && file.length() > 0 && file.length() <= MAX_FILE_BYTES;
    }
}
