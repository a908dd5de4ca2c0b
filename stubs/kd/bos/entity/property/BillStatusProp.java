// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends ComboProp {
    public List<StatusItemPro> getStatusItems() {
        List<StatusItemPro> items = new ArrayList<>();
        for (ValueMapItem item : getComboItems()) {
            items.add(new StatusItemPro(item));
        }
        return items;
    }

    public static class StatusItemPro {
        private final ValueMapItem item;

        StatusItemPro(ValueMapItem item) { this.item = item; }

        public String getStatusKey() { return item.getValue(); }
        public LocaleString getStatusName() { return item.getName(); }
    }
}
