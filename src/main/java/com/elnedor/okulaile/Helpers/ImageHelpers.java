/*
 * Turns a bitmap into the Base64 text of its JPEG encoding at quality 80; NO_WRAP keeps line
 * breaks out of the string.
 */
package com.elnedor.okulaile.Helpers;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageHelpers {
    public static String bitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
