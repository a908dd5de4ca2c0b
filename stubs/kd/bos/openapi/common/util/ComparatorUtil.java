// Stand-in for the platform's open API comparators.
package kd.bos.openapi.common.util;

import java.util.Comparator;

public class ComparatorUtil {
    public static Comparator<String> getStringComparator() {
        return Comparator.nullsFirst(Comparator.naturalOrder());
    }
}
