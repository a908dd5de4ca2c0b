// Stand-in for the platform's string utilities.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }

    public static String substringBefore(String s, String sep) {
        int i = s == null ? -1 : s.indexOf(sep);
        return i < 0 ? s : s.substring(0, i);
    }

    public static String substringAfter(String s, String sep) {
        int i = s == null ? -1 : s.indexOf(sep);
        return i < 0 ? "" : s.substring(i + sep.length());
    }
}
