package net.cynelin.pagetoflip.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Stream helpers: quiet closing, copying and reading a stream to its end.
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 4096;

    private IOUtils() {
    }

    /**
     * Closes the given stream, writer or cursor; null and failures are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close is swallowed.
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Disconnects the given connection; null is ignored.
     */
    public static void closeQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Copies the whole input to the output and returns the number of bytes copied. Neither stream
     * is closed.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        // read fills at most the 4096-byte buffer and returns -1 only at the end, which ends the
        // loop.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            // A long count, so copies over 2 GB do not overflow.
            count += n;
        }
        return count;
    }

    /**
     * Reads the stream to its end into memory; the caller still closes it.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyLarge(input, output);
        return output.toByteArray();
    }
}
