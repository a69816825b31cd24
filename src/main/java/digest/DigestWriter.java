package digest;

import java.io.OutputStream;
import java.security.DigestOutputStream;

/**
 * Passes every byte on to the wrapped stream and adds it to a digest.
 */
public class DigestWriter extends DigestOutputStream {
    public DigestWriter(DumpOptions options, OutputStream out) {
        super(out, options.createDigest());
    }

    /** The hex digest of everything written so far. */
    public String getDigest() {
        // digest() resets the digest, so a second call covers only bytes written since the first.
        return DumpOptions.toHex(getMessageDigest().digest());
    }
}
