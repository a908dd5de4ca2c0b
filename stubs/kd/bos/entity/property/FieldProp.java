// Stand-in for the platform property of the same name (kd.bos.entity.property).
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private boolean mustInput;

    public boolean isMustInput() { return mustInput; }

    @Override
    public void load(JSONObject def) {
        super.load(def);
        mustInput = def.getBooleanValue("mustInput");
    }
}
