/*
 * Wraps a stream and keeps a running total of the bytes that pass through read and skip, so
 * another thread can poll progress through getBytesRead. mark saves the total and reset restores
 * it, which keeps the count equal to the stream position.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it; a reset goes back to the count at the mark.
 */
public class CountingInputStream extends FilterInputStream {
    /**
     * Volatile so a polling thread sees each update without locking.
     */
    private volatile long bytesRead;
    private long markedBytesRead;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Leaves the total alone on -1 at end of stream and on empty reads of 0.
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        bytesRead += skipped;
        return skipped;
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        markedBytesRead = bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        bytesRead = markedBytesRead;
    }

    public long getBytesRead() {
        return bytesRead;
    }
}
