// Stand-in for the platform's open API value conversions.
package kd.bos.openapi.common.util;

public class DataUtil {
    /** Text of a value, null stays null. */
    public static String s(Object value) { return value == null ? null : String.valueOf(value); }

    /** Truth of a value: true, "true" or "1". */
    public static boolean x(Object value) {
        String s = s(value);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
