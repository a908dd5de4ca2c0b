// Stand-in for the platform's entity type utilities: the filterable fields of an entity (a
// reference by its number; entry fields as entry.field unless only header fields are asked for).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    public static List<FilterField> getFilterFields(GetFilterFieldsParameter params) {
        List<FilterField> fields = new ArrayList<>();
        addFields(fields, params.getEntityType(), "", "", params.isOnlyMainEntityField());
        return fields;
    }

    private static void addFields(List<FilterField> fields, IDataEntityType type, String path, String caption, boolean onlyMain) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getDisplayName().toString();
            if (p instanceof EntryProp && !onlyMain) {
                addFields(fields, ((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName() + ".", name + ".", true);
            } else if (p instanceof BasedataProp) {
                fields.add(new FilterField(path + p.getName() + ".number", caption + name + ".编码"));
            } else if (p instanceof FieldProp) {
                fields.add(new FilterField(path + p.getName(), caption + name));
            }
        }
    }
}
