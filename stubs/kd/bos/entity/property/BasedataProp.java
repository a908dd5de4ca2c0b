// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() { return baseEntityId; }

    public DynamicObjectType getDynamicComplexPropertyType() { return EntityMetadataCache.getDataEntityType(baseEntityId); }

    @Override
    public Class<?> getPropertyType() { return DynamicObject.class; }

    @Override
    public void load(JSONObject def) {
        super.load(def);
        baseEntityId = def.getString("ref");
    }
}
