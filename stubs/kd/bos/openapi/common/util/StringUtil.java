// Stand-in for the platform's open API string helper.
package kd.bos.openapi.common.util;

public class StringUtil {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }

    public static int countMatches(String s, char c) {
        int n = 0;
        for (int i = 0; s != null && i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }
}
