// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;


public class TextProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() { return String.class; }

    @Override
    public Object newValue() { return defValue == null ? "" : defValue; }
}
