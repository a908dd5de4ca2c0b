// Stand-in for the platform's open API data types: a type name and its default value.
package kd.bos.openapi.common.constant;

import java.math.BigDecimal;
import java.util.ArrayList;

public enum DataType {
    STRING("String", ""), LONG("Long", 0L), INTEGER("Integer", 0), DECIMAL("BigDecimal", BigDecimal.ZERO),
    DATE("Date", "1970-01-01"), DATE_TIME("DateTime", "1970-01-01 00:00:00"), FLEX("Flex", 0L),
    ENTRIES("Entries", new ArrayList<>());

    private final String type;
    private final Object defaultValue;

    DataType(String type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String type() { return type; }
    public Object defaultValue() { return defaultValue; }
}
