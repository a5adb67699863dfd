// Stand-in for the platform's string helpers (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for a value whose text ({@code toString()}) is empty or only whitespace.
     */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The elements' texts joined with ","; a null element gives "null", a null array "".
     */
    public static String join(Object[] values) {
        if (values == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(values[i]);
        }
        return text.toString();
    }
}
