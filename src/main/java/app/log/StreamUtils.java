/*
 * Collects a whole InputStream into a String.
 */
package app.log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readToString(InputStream in) throws IOException {
        // Try-with-resources closes the stream even when a read throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters intact when they span two
            // 4096-byte reads.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
