package digest;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;

/**
 * Passes every byte on to the wrapped stream and adds it to a digest. Closing it does not close
 * the wrapped stream, which may be an archive that takes more entries.
 */
public class DigestWriter extends DigestOutputStream {
    public DigestWriter(DumpOptions options, OutputStream out) {
        super(out, options.createDigest());
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    /** The hex digest of everything written so far. */
    public String getDigest() {
        return DumpOptions.toHex(getMessageDigest().digest());
    }
}
