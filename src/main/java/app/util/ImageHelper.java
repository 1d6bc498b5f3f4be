package app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the photo that a picker returned and turns photos upright.
 */
public class ImageHelper {

    public final Activity activity;

    public ImageHelper(Activity activity) {
        this.activity = activity;
    }

    /** The image of the picker result's content URI; IOException when it can't be read. */
    public Bitmap getBitmapFromIntent(Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("no image picked");
        }
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            return bitmap;
        }
    }

    /** bitmap turned clockwise by degrees (0: bitmap itself). */
    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
