package util;

public final class StringMatching {
    /**
     * A null string never matches.
     */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        return str != null && str.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
