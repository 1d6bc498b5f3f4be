/*
 * Maps cache keys to files. getCacheDir picks a folder per type, fileName hashes the key, and
 * getCachedFilePath joins the two, so readers and writers of one key always meet at the same path.
 * write creates the folder when it is needed, and clearCache empties folders by type. ImageLoader
 * and ShoppingPageLoader build their paths through getCachedFilePath.
 */
package app.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import b.y.w;

/**
 * The app's disk cache: one folder per type, one file per key (an API or image URL). BARCODE, CART
 * and DEFAULT_USER_ICON live under the files dir, the other types under the cache dir.
 */
public class FileCacheUtil {

    /** The cached types; the name is the folder name. */
    public enum CacheFileType {
        API, IMAGE, BARCODE, CART, DEFAULT_USER_ICON
    }

    /** The folder of one type. */
    static File getCacheDir(Context context, CacheFileType type) {
        // These three types go under the files dir, which the system does not clear to free space;
        // the other types use the cache dir, which the system may clear.
        if (type == CacheFileType.BARCODE || type == CacheFileType.CART || type == CacheFileType.DEFAULT_USER_ICON) {
            return new File(context.getFilesDir(), type.toString());
        }
        return new File(context.getCacheDir(), type.toString());
    }

    /** The file that holds (or would hold) the cached data of key in the folder of type. */
    public static String getCachedFilePath(Context context, String key, CacheFileType type) {
        // This builds only a path; the file may not exist yet.
        return new File(getCacheDir(context, type), fileName(key)).getPath();
    }

    /** Writes an API response under its cache key. */
    public static void writeFile(Context context, String key, byte[] data) {
        write(context, key, data, CacheFileType.API);
    }

    /** Writes data under key in the folder of type; false when it could not be written. */
    static boolean write(Context context, String key, byte[] data, CacheFileType type) {
        File dir = getCacheDir(context, type);
        // The folder is created on the first write; if it is missing and can't be created, nothing
        // is written and false is returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // A file already stored for the key is overwritten.
        try (OutputStream out = new FileOutputStream(new File(dir, fileName(key)))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            w.debugLog("cache not written: " + e.getMessage());
            return false;
        }
    }

    /**
     * Empties every cache folder except the default user icon, which stays until its URL changes.
     * With removeFolders the emptied folders are deleted too.
     */
    public static void clearCache(Context context, boolean removeFolders) {
        for (CacheFileType type : CacheFileType.values()) {
            // DEFAULT_USER_ICON is skipped, so with removeFolders true the API, IMAGE, BARCODE and
            // CART folders are emptied and removed while the icon stays.
            if (type != CacheFileType.DEFAULT_USER_ICON) {
                clearCache(context, type, removeFolders);
            }
        }
    }

    /** Empties the folder of one type, and deletes the folder too with removeFolder. */
    public static void clearCache(Context context, CacheFileType type, boolean removeFolder) {
        File dir = getCacheDir(context, type);
        // listFiles returns null when the folder does not exist, and then there is nothing to
        // delete.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (removeFolder) {
            // File.delete removes only an empty folder, so a subfolder left inside keeps the
            // folder in place.
            dir.delete();
        }
    }

    /** A file name for any key: the MD5 of the key in hex. */
    private static String fileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x pads to 32 hex digits: a digest that starts with a zero byte gives a shorter
            // number, and the padding restores the fixed length, so every key maps to a
            // 32-character name of hex digits only.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
