// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    @Override
    public Class<?> getPropertyType() { return Date.class; }
}
