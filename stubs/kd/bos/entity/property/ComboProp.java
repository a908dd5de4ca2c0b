// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() { return comboItems; }

    public Object getDefValue() { return defValue; }

    @Override
    public Class<?> getPropertyType() { return String.class; }

    @Override
    public void load(JSONObject def) {
        super.load(def);
        JSONArray items = def.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            comboItems.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
        }
    }
}
