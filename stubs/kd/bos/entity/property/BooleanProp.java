// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;


public class BooleanProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() { return Boolean.class; }

    public Boolean getDefValue() { return Boolean.TRUE.equals(defValue); }

    @Override
    public Object newValue() { return getDefValue(); }
}
