package digest;

import java.io.InputStream;
import java.security.DigestInputStream;

/**
 * Reads through the wrapped stream and adds every byte read to a digest.
 */
public class DigestReader extends DigestInputStream {
    public DigestReader(DumpOptions options, InputStream in) {
        super(in, options.createDigest());
    }

    /** The hex digest of everything read so far. */
    public String getDigest() {
        // digest() resets the digest, so a second call covers only bytes read since the first.
        return DumpOptions.toHex(getMessageDigest().digest());
    }
}
