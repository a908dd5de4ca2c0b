// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() { return BigDecimal.class; }

    @Override
    public Object newValue() { return defValue == null ? BigDecimal.ZERO : new BigDecimal(defValue.toString()); }
}
