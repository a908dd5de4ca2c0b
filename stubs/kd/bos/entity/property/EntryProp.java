// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private EntryType itemType;
    private boolean entryMustInput;

    public EntryType getDynamicCollectionItemPropertyType() { return itemType; }

    public boolean isEntryMustInput() { return entryMustInput; }

    @Override
    public Class<?> getPropertyType() { return DynamicObjectCollection.class; }

    @Override
    public Object newValue() { return new DynamicObjectCollection(itemType); }

    @Override
    public void load(JSONObject def) {
        super.load(def);
        entryMustInput = def.getBooleanValue("mustInput");
        itemType = new EntryType();
        itemType.setName(getName());
        itemType.setDisplayName(getDisplayName());
        itemType.setParent(getParent());
        EntityMetadataCache.loadFields(itemType, def.getJSONArray("fields"));
    }
}
