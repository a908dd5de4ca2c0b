// Stand-in for the platform's main entity type, read from metadata/<number>.json.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public static final MainEntityType Empty = new MainEntityType();

    /** A property of the header or of any entry, by name. */
    public IDataEntityProperty findProperty(String name) { return find(this, name); }

    private static IDataEntityProperty find(IDataEntityType type, String name) {
        IDataEntityProperty found = type.getProperties().get(name);
        for (int i = 0; found == null && i < type.getProperties().size(); i++) {
            IDataEntityProperty p = type.getProperties().get(i);
            if (p instanceof EntryProp) {
                found = find(((EntryProp) p).getDynamicCollectionItemPropertyType(), name);
            }
        }
        return found;
    }
}
