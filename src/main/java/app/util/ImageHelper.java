/*
 * Turns a gallery result into an upright, scaled-down Bitmap for the user icon.
 * getBitmapFromIntent opens the content URI three times through open. The first pass reads only
 * the size, the second decodes at a power-of-two sample size, and the third reads the EXIF
 * orientation. rotateBitmap then turns the bitmap to match.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picked image for the user icon: scaled down and turned upright by its EXIF orientation.
 */
public class ImageHelper {

    /** Longest side a picked image is decoded at (at most). */
    public static final int MAX_SIDE = 1024;

    public final Activity activity;

    public ImageHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The image whose URI the gallery result carries.
     */
    public Bitmap getBitmapFromIntent(Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) throw new IOException("no image in the result");

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds only: no pixels are decoded, only outWidth and outHeight are filled.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: a 4000-pixel side goes through 1, 2
        // and 4, then stops and decodes about 1000 pixels. If the bounds could not be read,
        // outWidth is -1, the loop does not run and the decode below gives null.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = open(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("not an image: " + uri);

        int orientation;
        // A fresh stream each time, because every read uses up the stream it is given.
        try (InputStream in = open(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            // Mirrored and unknown orientations are returned without turning.
            default:
                return bitmap;
        }
    }

    /**
     * The bitmap turned clockwise by degrees; 0 gives it back as it is.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the turned pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    InputStream open(Uri uri) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        // A null stream from the resolver becomes an IOException, so callers handle only one kind
        // of failure.
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }
}
