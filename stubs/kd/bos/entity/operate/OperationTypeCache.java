// Stand-in for the platform's operation type cache: which operation types act on entity data.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPERATIONS = new HashSet<>(Arrays.asList(
            "save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"));

    public static boolean isEntityOperation(String type) { return ENTITY_OPERATIONS.contains(type); }
}
