package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheUtilTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void keepsEachTypeInItsFolderAndClearingSparesTheDefaultIcon() {
        File api = new File(FileCacheUtil.getCachedFilePath(context, "http://127.0.0.1/api/a", FileCacheUtil.CacheFileType.API));
        FileCacheUtil.writeFile(context, "http://127.0.0.1/api/a", "{}".getBytes());
        FileCacheUtil.write(context, "http://127.0.0.1/icon.png", new byte[]{1}, FileCacheUtil.CacheFileType.DEFAULT_USER_ICON);
        File icon = new File(FileCacheUtil.getCachedFilePath(context, "http://127.0.0.1/icon.png", FileCacheUtil.CacheFileType.DEFAULT_USER_ICON));

        assertEquals(new File(context.getCacheDir(), "API"), api.getParentFile());
        assertEquals(new File(context.getFilesDir(), "DEFAULT_USER_ICON"), icon.getParentFile());
        assertTrue(api.isFile() && icon.isFile());

        FileCacheUtil.clearCache(context, true);

        assertFalse(api.getParentFile().exists());
        assertTrue(icon.isFile());
    }
}
