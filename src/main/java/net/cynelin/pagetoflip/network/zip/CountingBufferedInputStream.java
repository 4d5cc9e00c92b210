/*
 * Counts every byte a caller reads or skips through the buffer, so another thread can poll the
 * total while a download reads.
 */
package net.cynelin.pagetoflip.network.zip;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the wrapped stream, for the download progress.
 */
public class CountingBufferedInputStream extends BufferedInputStream {
    private long mTotalBytesRead;

    public CountingBufferedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public synchronized int read() throws IOException {
        int b = super.read();
        // -1 marks the end of the stream and is not a byte, so it is not counted.
        if (b != -1) {
            mTotalBytesRead++;
        }
        return b;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            mTotalBytesRead += n;
        }
        return n;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long skipped = super.skip(n);
        // Skipped bytes count too, since they also move the stream forward.
        mTotalBytesRead += skipped;
        return skipped;
    }

    /**
     * Synchronized like the reads, so a reader on another thread sees the updated total.
     */
    public synchronized long getTotalBytesRead() {
        return mTotalBytesRead;
    }
}
