/*
 * Loads an image the user picked through a content URI and decodes a barcode from its pixels. The
 * bytes are read into memory under a size cap, the image bounds are checked, and a downsampled
 * ARGB bitmap is decoded and passed to ShipmentBarcodeDecoder.decodeRgb. Each failure is an
 * IOException whose message is a short code.
 */
package tn.matjri.phone;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ShipmentPhotoReader {
    static Result read(ContentResolver resolver, Uri uri) throws Exception {
        // Only content-scheme URIs are accepted; null or any other scheme is rejected before
        // opening.
        if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("INVALID_IMAGE");
        byte[] data;
        try (InputStream input = resolver.openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("INVALID_IMAGE");
            byte[] buffer = new byte[16_384];
            int count;
            long total = 0;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // The running total stops reading as soon as it passes 20 MiB, before the whole
                // stream is buffered.
                if (total > 20 * 1024 * 1024) throw new IOException("IMAGE_TOO_LARGE");
                output.write(buffer, 0, count);
            }
            data = output.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // A bounds-only decode gives width and height without pixels; zero sizes mean an
        // unreadable image, and over 100 million pixels is refused.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
            throw new IOException("INVALID_IMAGE");
        }
        bounds.inJustDecodeBounds = false;
        // Doubles the sample size until the longest side, by integer division, is at most 1600.
        // Example: 4000x3000 gives 4000, then 2000, then 1000, so sample 4 and a 1000x750 bitmap.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1_600) sample *= 2;
        bounds.inSampleSize = sample;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bitmap == null) throw new IOException("INVALID_IMAGE");
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new ShipmentBarcodeDecoder().decodeRgb(pixels, width, height);
        } finally {
            // The bitmap is recycled on both success and decoder failure.
            bitmap.recycle();
        }
    }
}
