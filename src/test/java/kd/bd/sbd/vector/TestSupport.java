/*
 * Shared fixtures for the vector tests. reset empties the in-memory DataStore and drops the four
 * vector collections used by the tests. It also removes the VectorUpdateOpAction rule from
 * test_material and saves the two entity objects again. The other helpers write records, materials
 * and vector configs into that store. config looks entity objects up by number, so it depends on
 * reset having run first.
 */
package kd.bd.sbd.vector;

import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records the tests store, and a clean store and vector database before each test. */
public final class TestSupport {
    public static final String MATERIAL = "test_material";

    private TestSupport() {
    }

    public static void reset() {
        DataStore.clear();
        // try-with-resources closes the client even if dropping a collection throws.
        try (VDBClient client = VDBManager.getDefaultClient()) {
            // Each entity has a vec_ collection and a vec_flow_ collection; config below names its
            // collection vec_ plus the entity, matching the first kind.
            for (String c : new String[]{"vec_test_material", "vec_flow_test_material", "vec_bd_flexauxprop", "vec_flow_bd_flexauxprop"}) {
                client.dropCollection(c);
            }
        }
        // Removes any rule left on the material entity by an earlier test, so saves in the next
        // test start with no rule registered.
        OpBizRuleSetWriter.deleteOpBizRuleSet(MATERIAL, "VectorUpdateOpAction");
        // Entity objects are saved again because DataStore.clear() above removed them, and
        // entityObject and config read them back by number.
        save("bos_entityobject", "number", MATERIAL, "name", new LocaleString("测试物料"));
        save("bos_entityobject", "number", "bd_flexauxprop", "name", new LocaleString("辅助属性组"));
    }

    /** Stores a record of the entity with the given field, value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // fieldValues alternates field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException at fieldValues[i + 1], and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject material(String number, String name, String spec) {
        return save(MATERIAL, "number", number, "name", new LocaleString(name), "spec", spec);
    }

    /** The stored entity object of an entity number. */
    public static DynamicObject entityObject(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject", new QFilter("number", "=", number).toArray());
    }

    /** A config of the entity: field groups as key, fields pairs. */
    public static DynamicObject config(String entity, String status, String enable, String returnFields, String... groups) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bd_vec_config");
        config.set("entity", entityObject(entity));
        config.set("status", status);
        config.set("enable", enable);
        config.set("return_fields", returnFields);
        // status and enable are stored exactly as given. The add and delete operation keys are
        // fixed to save and delete for every test config.
        config.set("collection_name", "vec_" + entity);
        config.set("add_operation", "save");
        config.set("delete_operation", "delete");
        // groups alternates key and fields; for example g1, name, g2, spec gives two fgentry rows,
        // g1 with name and g2 with spec.
        for (int i = 0; i < groups.length; i += 2) {
            DynamicObject row = config.getDynamicObjectCollection("fgentry").addNew();
            row.set("group_key", groups[i]);
            row.set("fields", groups[i + 1]);
        }
        // Saved directly with SaveServiceHelper, not through the save or audit operation.
        SaveServiceHelper.save(new DynamicObject[]{config});
        return config;
    }
}
