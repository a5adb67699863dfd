// Stand-in for the platform's string helpers (kd.bos.util).
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and "" (whitespace counts as text).
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
