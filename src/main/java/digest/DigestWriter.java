package digest;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Passes every byte on to the wrapped stream and adds it to a digest. Closing it does not close
 * the wrapped stream, which may be an archive that takes more entries.
 */
public class DigestWriter extends FilterOutputStream {
    private final MessageDigest digest;
    private String result;

    public DigestWriter(DumpOptions options, OutputStream out) {
        super(out);
        this.digest = options.createDigest();
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        digest.update((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        digest.update(b, off, len);
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    /** The hex digest of everything written; nothing written after the first call is counted. */
    public String getDigest() {
        if (result == null) {
            result = DumpOptions.toHex(digest.digest());
        }
        return result;
    }
}
