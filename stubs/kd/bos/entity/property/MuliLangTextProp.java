// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    @Override
    public Class<?> getPropertyType() { return ILocaleString.class; }

    @Override
    public Object newValue() { return new OrmLocaleValue(); }
}
