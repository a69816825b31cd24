package digest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Reads through the wrapped stream and adds every byte read (or skipped) to a digest.
 */
public class DigestReader extends FilterInputStream {
    private final MessageDigest digest;
    private String result;

    public DigestReader(DumpOptions options, InputStream in) {
        super(in);
        this.digest = options.createDigest();
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            digest.update(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readlimit) {
    }

    @Override
    public void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /** The hex digest of everything read; nothing read after the first call is counted. */
    public String getDigest() {
        if (result == null) {
            result = DumpOptions.toHex(digest.digest());
        }
        return result;
    }
}
