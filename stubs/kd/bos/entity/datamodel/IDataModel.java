// Stand-in for the platform's form data model: the form's data entity, values of header and entry
// fields, entry rows and their current row; setting a value fires propertyChanged.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDataModel {
    private final IFormView view;
    private final MainEntityType type;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public IDataModel(IFormView view, MainEntityType type, DynamicObject dataEntity) {
        this.view = view;
        this.type = type;
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }
    public DynamicObjectCollection getEntryEntity(String entry) { return dataEntity.getDynamicObjectCollection(entry); }

    public int getEntryCurrentRowIndex(String entry) { return currentRows.getOrDefault(entry, 0); }
    public void setEntryCurrentRowIndex(String entry, int row) { currentRows.put(entry, row); }

    public Object getValue(String name) { return getValue(name, getEntryCurrentRowIndex(entryOf(name))); }

    public Object getValue(String name, int row) { return owner(name, row).get(name); }

    public void setValue(String name, Object value) { setValue(name, value, getEntryCurrentRowIndex(entryOf(name))); }

    public void setValue(String name, Object value, int row) {
        IDataEntityProperty p = type.findProperty(name);
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
        }
        DynamicObject owner = owner(name, row);
        Object old = owner.get(name);
        owner.set(name, value);
        if (p != null && !Objects.equals(old, value)) {
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(new PropertyChangedArgs(p));
            }
        }
    }

    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        setEntryCurrentRowIndex(entry, getEntryEntity(entry).size() - 1);
        return getEntryEntity(entry).size() - 1;
    }

    public void deleteEntryRow(String entry, int row) { getEntryEntity(entry).remove(row); }

    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
    }

    /**
     * These two methods do nothing in this stub, unlike the platform, where setDataChanged sets
     * whether the model counts as changed and updateCache writes the model's state back to the
     * page cache.
     */
    public void setDataChanged(boolean changed) { }
    public void updateCache() { }

    private String entryOf(String name) {
        IDataEntityProperty p = type.findProperty(name);
        return p != null && p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    private DynamicObject owner(String name, int row) {
        String entry = entryOf(name);
        return entry == null ? dataEntity : getEntryEntity(entry).get(row);
    }
}
