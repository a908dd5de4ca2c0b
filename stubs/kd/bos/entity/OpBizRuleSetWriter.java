// Stand-in for the platform's operation business rules: per entity and rule type, the operations
// and the action class a rule set names; the operation runner runs the action after them.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpBizRuleSetWriter {
    private static final Map<String, Map<String, Object[]>> RULE_SETS = new ConcurrentHashMap<>();

    public static void saveOpBizRuleSet(String entityNumber, String ruleType, List<String> operations, String actionClass) {
        RULE_SETS.computeIfAbsent(entityNumber, k -> new ConcurrentHashMap<>())
                .put(ruleType, new Object[]{new ArrayList<>(operations), actionClass});
    }

    public static void deleteOpBizRuleSet(String entityNumber, String ruleType) {
        RULE_SETS.getOrDefault(entityNumber, new ConcurrentHashMap<>()).remove(ruleType);
    }

    /** The action classes of the rule sets that name this operation of the entity. */
    @SuppressWarnings("unchecked")
    public static List<String> getActionClasses(String entityNumber, String operationKey) {
        List<String> actions = new ArrayList<>();
        for (Object[] set : RULE_SETS.getOrDefault(entityNumber, new ConcurrentHashMap<>()).values()) {
            if (((List<String>) set[0]).contains(operationKey)) {
                actions.add((String) set[1]);
            }
        }
        return actions;
    }
}
