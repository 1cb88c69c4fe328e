/*
 * Copies a file byte for byte in 64 KiB chunks, creating the target or truncating an existing one.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only len bytes are written because the last read usually fills just part of the
                // buffer. try-with-resources closes both streams even when a read or write fails.
                out.write(buffer, 0, len);
            }
        }
    }
}
