// Stand-in for the platform's dynamic property: a named field of a DynamicObjectType, configured
// from its metadata entry (see EntityMetadataCache).
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    protected Object defValue;

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    @Override
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    @Override
    public Class<?> getPropertyType() { return Object.class; }
    @Override
    public String getAlias() { return name; }
    @Override
    public boolean isDbIgnore() { return false; }

    /** Reads what this kind of property keeps from its metadata entry. */
    public void load(JSONObject def) {
        defValue = def.get("default");
    }

    /** The value a new data entity starts with. */
    public Object newValue() { return defValue; }
}
