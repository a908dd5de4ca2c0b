// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;


public class IntegerProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() { return Integer.class; }

    @Override
    public Object newValue() { return defValue == null ? 0 : ((Number) defValue).intValue(); }
}
