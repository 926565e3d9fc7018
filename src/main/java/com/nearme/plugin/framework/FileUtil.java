/*
 * Deletes and copies files by path or stream. The path-based copy opens the source, hands it to
 * the stream-based copy, and closes it afterwards; any failure is printed and reported as false,
 * not thrown.
 */
package com.nearme.plugin.framework;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {

    /**
     * Deletes the file if there is one; a null or empty path does nothing.
     */
    public static void safelyDeleteFile(String path) {
        if (path != null && path.length() > 0) {
            safelyDeleteFile(new File(path));
        }
    }

    public static void safelyDeleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies the stream to destPath, making its folder; false when anything fails. The stream is
     * left open for the caller.
     */
    public static boolean copyFile(InputStream in, String destPath) {
        File dest = new File(destPath);
        // Creates missing parent folders so FileOutputStream can open the destination.
        dest.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            // Copies in chunks of at most 4096 bytes.
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at end of stream, which stops the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // True even for an empty source, which leaves a zero-byte file.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The output is closed on every path; a failed close is only printed and doesn't
            // change the result.
            close(out);
        }
    }

    public static boolean copyFile(String srcPath, String destPath) {
        InputStream in = null;
        try {
            in = new FileInputStream(srcPath);
            // A missing or unreadable source throws FileNotFoundException, an IOException, so it
            // gives false here.
            return copyFile(in, destPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closed here because the stream overload leaves its input open for the caller.
            close(in);
        }
    }

    /**
     * Accepts null, so callers can close a stream that was never opened.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
