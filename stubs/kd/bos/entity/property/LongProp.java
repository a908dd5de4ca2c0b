// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class LongProp extends FieldProp {
    private boolean refId;

    public boolean isRefId() { return refId; }

    @Override
    public Class<?> getPropertyType() { return Long.class; }

    @Override
    public Object newValue() { return defValue == null ? 0L : ((Number) defValue).longValue(); }

    @Override
    public void load(JSONObject def) {
        super.load(def);
        refId = def.getBooleanValue("refId");
    }
}
