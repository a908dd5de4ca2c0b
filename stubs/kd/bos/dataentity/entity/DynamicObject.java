// Stand-in for the platform's data entity: values by property name, typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).newValue());
        }
    }

    public DynamicObjectType getDataEntityType() { return type; }

    /** A value by name; a dotted name walks through referenced objects. */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        Object v = values.get(name.substring(0, name.indexOf('.')));
        return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(name.indexOf('.') + 1)) : null;
    }

    public void set(String name, Object value) { values.put(name, value); }

    public Object getPkValue() { return values.get(type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName()); }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public Date getDate(String name) { return (Date) get(name); }

    public int getInt(String name) { return (int) getLong(name); }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : null;
    }

    /** A copy whose entries are copied too; referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) c.get(e.getKey());
                if (rows == null) {
                    rows = new DynamicObjectCollection();
                }
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue ls = new OrmLocaleValue();
                ls.putAll((OrmLocaleValue) v);
                v = ls;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() { return String.valueOf(getPkValue()); }
}
