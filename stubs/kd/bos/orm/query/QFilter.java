// Stand-in for the platform's query filter, evaluated in memory on data entities:
// =, !=, >, <, >=, <=, in, joined by and; dotted paths walk through references.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() { return new QFilter[]{this}; }

    /** Whether a data entity meets this filter and every one joined to it. */
    public boolean test(DynamicObject row) {
        Object v = valueOf(row, property);
        boolean ok;
        switch (cp) {
            case "=": ok = compare(v, value) == 0; break;
            case "!=": case "<>": ok = compare(v, value) != 0; break;
            case ">": ok = v != null && compare(v, value) > 0; break;
            case "<": ok = v != null && compare(v, value) < 0; break;
            case ">=": ok = v != null && compare(v, value) >= 0; break;
            case "<=": ok = v != null && compare(v, value) <= 0; break;
            case "in": ok = in(v); break;
            // Compare types other than those above, such as like or is null, throw in this stub,
            // while the platform's QFilter accepts them through QCP.
            default: throw new IllegalArgumentException("compare type not supported: " + cp);
        }
        for (QFilter f : ands) {
            ok = ok && f.test(row);
        }
        return ok;
    }

    private boolean in(Object v) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object item : list) {
            if (compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    /** A value at a path, as a query returns it: a reference by its key, a multilingual text as text. */
    public static Object valueOf(DynamicObject row, String path) {
        Object v = row.get(path);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof ILocaleString ? v.toString() : v;
    }

    /** Compares two values across the types that data and filters mix. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean truth(Object v) { return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()); }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() { return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands); }
}
