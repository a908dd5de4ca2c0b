// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private DynamicObjectType itemType;
    private String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }

    @Override
    public Class<?> getPropertyType() { return DynamicObjectCollection.class; }

    @Override
    public Object newValue() { return new DynamicObjectCollection(itemType); }

    @Override
    public void load(JSONObject def) {
        super.load(def);
        baseEntityId = def.getString("ref");
        itemType = new DynamicObjectType(getName());
        BasedataProp item = new BasedataProp();
        item.setName("fbasedataid");
        item.setDisplayName(getDisplayName());
        item.load(def);
        itemType.addProperty(item);
    }
}
