/*
 * Tests refreshing and deleting vectors for configured material records. Before each test it saves
 * a test_material config and two materials, M1 and M2, where M2's spec is a single space. The
 * config has a title group on number,name and a spec group on spec. Results are checked through
 * the vector ids in each business id's flow records and through searches of vec_test_material.
 */
package kd.bd.sbd.vector.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.bd.sbd.vector.TestSupport;
import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VectorFlowServiceHelperTest {
    private static final String ENTITY = TestSupport.MATERIAL;
    private String m1;
    private String m2;

    /** Builds rows whose spec is fixed, to tell them from queried ones. */
    public static class FixedSpecBuilder implements DataBuilder {
        @Override
        public DynamicObjectCollection buildAll(long lastId, int pageSize) { return null; }

        @Override
        public DynamicObjectCollection buildIncrement(Date lastSyncTime, int pageSize) { return null; }

        @Override
        public DynamicObjectCollection buildByIds(List<String> bizIds) {
            return QueryServiceHelper.query(ENTITY, "id,number,'built' as spec", new QFilter[]{new QFilter("id", "in", bizIds.toArray())});
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        // Status C, enable 1, return field id, and groups title with number,name and spec with
        // spec.
        TestSupport.config(ENTITY, "C", "1", "id", "title", "number,name", "spec", "spec");
        m1 = TestSupport.material("M1", "红色螺栓", "M8").getPkValue().toString();
        m2 = TestSupport.material("M2", "蓝色螺母", " ").getPkValue().toString();
    }

    private static Set<String> vectorIds(String bizId) { return new HashSet<>(VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, bizId)); }

    @Test
    void refreshAddsSkipsReplacesAndCleans() {
        // M1 gets two vectors, title and spec. M2 gets only one flow record because its spec is
        // blank, and the title text is M1 红色螺栓, its fields joined by a space.
        VectorFlowServiceHelper.refreshVector(ENTITY, Arrays.asList(m1, m2));
        assertEquals(2, vectorIds(m1).size());
        assertEquals(1, VectorFlowEsHelper.getFlowRecordsByBizIds(ENTITY, Arrays.asList(m2)).get(m2).size());
        assertEquals("M1 红色螺栓", VDBVectorStoreHelper.search("vec_test_material", "M1 红色螺栓").get(0).getText());
        Set<String> before1 = vectorIds(m1);
        Set<String> before2 = vectorIds(m2);

        // A refresh with unchanged data keeps the same vector ids.
        VectorFlowServiceHelper.refreshVector(ENTITY, Arrays.asList(m1, m2));
        assertEquals(before1, vectorIds(m1));

        // A copy of the stored M1 gets spec M10 and is saved, and M2 is removed from the store
        // before the third refresh.
        DynamicObject changed = DataStore.get(ENTITY, m1).copy();
        changed.set("spec", "M10");
        SaveServiceHelper.save(new DynamicObject[]{changed});
        DataStore.delete(ENTITY, m2);
        VectorFlowServiceHelper.refreshVector(ENTITY, Arrays.asList(m1, m2));
        Set<String> after1 = vectorIds(m1);
        // After the change M1 still has two vectors, but none of its old ids, not even the
        // unchanged title's. M2 loses its flow records and its vector.
        assertEquals(2, after1.size());
        after1.retainAll(before1);
        assertTrue(after1.isEmpty());
        assertTrue(vectorIds(m2).isEmpty());
        assertTrue(VDBVectorStoreHelper.search("vec_test_material", "蓝色螺母", 5, 0.9).isEmpty());
        assertFalse(before2.isEmpty());

        // Deleting on a delete operation removes both M1's flow records and its vectors.
        VectorFlowServiceHelper.deleteVectorOnDelete(ENTITY, Arrays.asList(m1));
        assertTrue(vectorIds(m1).isEmpty());
        assertTrue(VDBVectorStoreHelper.search("vec_test_material", "M1 红色螺栓", 5, 0).isEmpty());
    }

    @Test
    void configuredBuilderSuppliesTheRows() {
        // A null filter loads the only config, the one saved in setUp, and a builder class name is
        // set on it.
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_vec_config", null);
        config.set("data_builder_class", FixedSpecBuilder.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{config});
        VectorFlowServiceHelper.refreshVector(ENTITY, Arrays.asList(m1));
        Set<String> texts = new HashSet<>();
        VectorFlowEsHelper.getFlowRecordsByBizIds(ENTITY, Arrays.asList(m1)).get(m1).forEach(r -> texts.add(r.get("text")));
        // The builder's query has number but no name, so the title text is just M1, and its spec
        // text is built.
        assertEquals(new HashSet<>(Arrays.asList("M1", "built")), texts);
    }

    @Test
    void createsAndDeletesTheFlowIndexAndCollection() {
        // Creating makes vec_flow_test_material. Deleting drops it, and the later empty search
        // shows it also clears vec_test_material.
        VectorFlowServiceHelper.createVectorFlowIndex(ENTITY, "vec_test_material");
        VDBVectorStoreHelper.add("vec_test_material", "铜垫片", null);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            assertTrue(client.existsCollection("vec_flow_test_material"));
            VectorFlowServiceHelper.deleteVectorFlowIndex(ENTITY, "vec_test_material");
            assertFalse(client.existsCollection("vec_flow_test_material"));
        }
        assertTrue(VDBVectorStoreHelper.search("vec_test_material", "铜垫片", 5, 0).isEmpty());
    }
}
