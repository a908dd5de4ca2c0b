// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexProp extends FieldProp {
    public DynamicObjectType getFlexDataType() { return new DynamicObjectType(getName()); }
}
