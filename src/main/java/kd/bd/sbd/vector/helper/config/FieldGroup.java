/*
 * Pairs a group key with the names of the fields in that group, exposing the names as a list that
 * callers cannot modify.
 */
package kd.bd.sbd.vector.helper.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 字段分组，定义字段间的逻辑关联
 */
public class FieldGroup {
    private final String groupKey;
    private final List<String> fields;

    /**
     * 分组构造
     * @param groupKey 分组标识（如：number、name、fullname）
     * @param fields 分组字段数组（如：new String[]{"number","name","fullname"}）
     */
    public FieldGroup(String groupKey, String... fields) {
        this.groupKey = groupKey;
        // Arrays.asList wraps the varargs array without copying it, so a caller who passes an
        // existing array and later changes it changes this list too.
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getGroupKey() { return groupKey; }

    public List<String> getFields() { return fields; }
}
