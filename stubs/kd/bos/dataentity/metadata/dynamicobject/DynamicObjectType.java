// Stand-in for the platform's dynamic entity type: a name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String primaryKey = "id";
    private String dbRouteKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() { }

    public DynamicObjectType(String name) { this.name = name; }

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    @Override
    public IDataEntityType getParent() { return parent; }
    public void setParent(IDataEntityType parent) { this.parent = parent; }
    @Override
    public DataEntityPropertyCollection getProperties() { return properties; }
    public String getDBRouteKey() { return dbRouteKey; }
    public void setDBRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }
    public void setPrimaryKey(String primaryKey) { this.primaryKey = primaryKey; }

    public DynamicProperty getPrimaryKey() { return getProperty(primaryKey); }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }
}
