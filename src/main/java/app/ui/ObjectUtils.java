/*
 * Returns the first of two values that is not null, or null when both are null.
 */
package app.ui;

public class ObjectUtils {
    public static <T> T firstNonNull(T aObj1, T aObj2) {
        if (aObj1 != null) {
            return aObj1;
        } else if (aObj2 != null) {
            return aObj2;
        } else {
            return null;
        }
    }
}
