// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class RefBillProp extends FieldProp {
    private String billEntityId;

    public String getBillEntityId() { return billEntityId; }

    @Override
    public void load(JSONObject def) {
        super.load(def);
        billEntityId = def.getString("ref");
    }
}
