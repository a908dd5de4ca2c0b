// Example: does the host's part for one entity and prints what the vector search returns.
// Run: mvn -q compile exec:java -Dexec.args="<query>"
package example;

import java.util.HashMap;
import java.util.Map;

import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VectorExample {

    public static void main(String[] args) {
        // Joins every argument with single spaces, so a query of several words needs no quoting;
        // with no arguments a fixed default query is used.
        String query = args.length > 0 ? String.join(" ", args) : "不锈钢螺栓";
        // Registers the demo entity as a bos_entityobject record first, because the vector config
        // below stores this entity object in its entity field rather than an entity number.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("number", "demo_material");
        entity.set("name", new LocaleString("示例物料"));
        SaveServiceHelper.save(new DynamicObject[]{entity});

        // Each row is number, name, spec, read by the loop as indexes 0, 1 and 2, so M004 ends up
        // in rows[3] and M002 in rows[1].
        String[][] materials = {
                {"M001", "不锈钢螺栓", "M8*30"}, {"M002", "碳钢螺母", "M8"}, {"M003", "铜垫片", "8mm"}, {"M004", "铝合金型材", "40*40"}};
        DynamicObject[] rows = new DynamicObject[materials.length];
        for (int i = 0; i < materials.length; i++) {
            rows[i] = BusinessDataServiceHelper.newDynamicObject("demo_material");
            rows[i].set("number", materials[i][0]);
            rows[i].set("name", new LocaleString(materials[i][1]));
            rows[i].set("spec", materials[i][2]);
        }
        // These rows are written with a plain SaveServiceHelper save, not through an operation,
        // and before any vector config is saved, audited or initialised.
        SaveServiceHelper.save(rows);

        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bd_vec_config");
        config.set("entity", entity);
        // return_fields, add_operation and delete_operation are comma-separated lists.
        // VectorUpdateOpAction refreshes vectors after an operation whose key is in the add list
        // and deletes them after one in the delete list.
        config.set("return_fields", "id,number,name,spec");
        config.set("add_operation", "save,submit");
        config.set("delete_operation", "delete");
        // Adds one field group row to the fgentry entry, with group key name, covering both the
        // name and spec fields.
        DynamicObjectCollection groups = config.getDynamicObjectCollection("fgentry");
        DynamicObject group = groups.addNew();
        group.set("group_key", "name");
        group.set("fields", "name,spec");
        // The order matters: the save gives the config its primary key, which is read only
        // afterwards, and audit and then init are run by that key.
        print("save config", OperationServiceHelper.executeOperate("save", "bd_vec_config", new DynamicObject[]{config}));
        Object configId = config.getPkValue();
        print("audit config", OperationServiceHelper.executeOperate("audit", "bd_vec_config", new Object[]{configId}));
        print("init", OperationServiceHelper.executeOperate("init", "bd_vec_config", new Object[]{configId}));

        // M004 is renamed and M002 deleted through executeOperate with the save and delete keys,
        // the same keys listed in add_operation and delete_operation, unlike the direct saves
        // above.
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(rows[3].getPkValue(), "demo_material");
        changed.set("name", new LocaleString("不锈钢六角螺栓"));
        print("save M004", OperationServiceHelper.executeOperate("save", "demo_material", new DynamicObject[]{changed}));
        print("delete M002", OperationServiceHelper.executeOperate("delete", "demo_material", new Object[]{rows[1].getPkValue()}));

        // The same parameters are searched twice; the printed labels show the false flag as vector
        // search and the true flag as full-text search, both keeping only scores of at least 0.3.
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("entityName", "demo_material");
        parameter.put("query", query);
        parameter.put("minScore", 0.3);
        System.out.println("query: " + query);
        System.out.println("by vector:    " + VDBVectorStoreHelper.getDataByVectorScore(parameter, false));
        System.out.println("by full text: " + VDBVectorStoreHelper.getDataByVectorScore(parameter, true));
    }

    /**
     * Only prints ok or the failure message; a failed step does not stop the run, so the later
     * steps still execute.
     */
    private static void print(String what, OperationResult result) {
        System.out.println(what + ": " + (result.isSuccess() ? "ok" : "failed " + result.getMessage()));
    }
}
