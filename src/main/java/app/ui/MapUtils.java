/*
 * Returns the mapped value when the key is present, even if that value is null, and returns the
 * default only for absent keys.
 */
package app.ui;

import java.util.Map;

public class MapUtils {
    public static <T1,T2> T2 getOrDefault(Map<T1,T2> aMap, T1 aKey, T2 aDefaultValue) {
        if (aMap.containsKey(aKey)) {
            return aMap.get(aKey);
        } else {
            return aDefaultValue;
        }
    }
}
