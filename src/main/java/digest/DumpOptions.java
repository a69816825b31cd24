package digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * How the digest of a dump is made: the algorithm of the MessageDigest.
 */
public class DumpOptions {
    private final String algorithm;

    private DumpOptions(String algorithm) {
        this.algorithm = algorithm;
    }

    /** SHA-256, the digest written as mysql.sha256 next to the dump. */
    public static DumpOptions defaults() {
        return new DumpOptions("SHA-256");
    }

    MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Becomes unchecked; SHA-256 is always present on Java, so defaults() does not hit it.
            throw new IllegalArgumentException(e);
        }
    }

    /** Lower-case hexadecimal text of a digest, as stored in the .sha256 entry. */
    static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // & 0xff maps the signed byte to 0..255, e.g. -1 gives "ff"; %02x pads 10 to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
