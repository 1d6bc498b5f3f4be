package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The icon picked from the gallery is turned upright by its EXIF orientation and scaled down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Bitmap pick(int width, int height, int orientation) throws Exception {
        File jpeg = folder.newFile();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        return new ImageHelper(activity).getBitmapFromIntent(new Intent().setData(Uri.fromFile(jpeg)));
    }

    @Test
    public void exifOrientationTurnsThePictureAndBigPicturesAreScaled() throws Exception {
        Bitmap upright = pick(40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());

        Bitmap normal = pick(40, 20, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(40, normal.getWidth());

        Bitmap big = pick(3000, 100, ExifInterface.ORIENTATION_NORMAL);
        assertEquals(750, big.getWidth());
    }
}
