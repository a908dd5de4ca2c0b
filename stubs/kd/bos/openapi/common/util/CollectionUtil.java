// Stand-in for the platform's open API collection helper.
package kd.bos.openapi.common.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isNotEmpty(Collection<?> c) { return c != null && !c.isEmpty(); }
}
