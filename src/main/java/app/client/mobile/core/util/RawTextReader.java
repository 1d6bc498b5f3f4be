/*
 * Loads a raw resource into a string through the application context, so callers pass only the
 * resource id and no Context.
 */
package app.client.mobile.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.velnebex.passport.android.common.MujiApplication;

/**
 * Reads a raw resource of the app as UTF-8 text.
 */
public class RawTextReader {

    public static String read(int rawResId) throws IOException {
        try (InputStream in = MujiApplication.appContext.getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the resource in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (android.content.res.Resources.NotFoundException e) {
            // A resource id that doesn't exist is rethrown as IOException, so callers handle one
            // exception type.
            throw new IOException(e);
        }
    }
}
