/*
 * Runs the bd_vec_config operations enable, audit, unaudit, delete and init through
 * OperationServiceHelper. It checks their effects on the config row, the vector store collections,
 * the target entity's operation rule sets and the task log schemes. It also checks that, after
 * audit, saving, renaming and deleting a material keep its vectors current. newConfig saves an
 * unaudited config, so each test audits it itself.
 */
package kd.bd.sbd.vector.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.bd.sbd.vector.TestSupport;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bd.sbd.vector.helper.VectorFlowEsHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class VectorConfigOperationTest {
    private static final String CONFIG = "bd_vec_config";
    private static final String ENTITY = TestSupport.MATERIAL;
    /**
     * Refusal given when enable or audit would leave the entity with more than one config enabled
     * or audited.
     */
    private static final String ONE_ONLY = "每个实体只能审核并启用一条配置，实体test_material不满足条件。";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    /**
     * Passes only primary keys; the rename case passes the changed object itself instead.
     */
    private static OperationResult run(String op, String entity, Object... pks) {
        return OperationServiceHelper.executeOperate(op, entity, pks);
    }

    private static DynamicObject load(Object pk) { return BusinessDataServiceHelper.loadSingle(pk, CONFIG); }

    private static DynamicObject newConfig(String enable) {
        DynamicObject config = TestSupport.config(ENTITY, "A", enable, "id,name", "title", "name");
        // Cleared so that audit has to fill in the collection name.
        config.set("collection_name", "");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{config});
        return config;
    }

    private static boolean exists(String collection) {
        // The client is closed after each check by try-with-resources.
        try (VDBClient client = VDBManager.getDefaultClient()) {
            return client.existsCollection(collection);
        }
    }

    /** Leaves a distributed transaction of the config unfinished: its branch names no service. */
    private static void unfinishedTransactionOf(DynamicObject config) {
        ECGlobalSession.begin("vector_config", DBRoute.of("bd"));
        ECGlobalSession.register("bd", "sbd", "NoSuchService", new CommonParam(), "b", Collections.singletonList("x"));
        // The business info, entity#pk, is what ties the open transaction to this config in the
        // audit and unaudit checks.
        ECGlobalSession.setBusinessInfo(Collections.singletonList(ENTITY + "#" + config.getPkValue()));
        ECGlobalSession.commit();
    }

    @Test
    void enableAllowsOneEnabledConfigPerEntity() {
        Object first = newConfig("0").getPkValue();
        Object second = newConfig("0").getPkValue();
        // Both configs in one call: the first succeeds, and the second is refused with the
        // message.
        OperationResult result = run("enable", CONFIG, first, second);
        assertEquals(Collections.singletonList(first), result.getSuccessPkIds());
        assertEquals(ONE_ONLY, result.getMessage());
        assertEquals("0", load(second).getString("enable"));
        // Enabling the second config alone is still refused while the first is enabled.
        assertEquals(ONE_ONLY, run("enable", CONFIG, second).getMessage());
        // Enabling the already enabled first config again succeeds; it does not conflict with
        // itself.
        assertTrue(run("enable", CONFIG, first).isSuccess());
    }

    @Test
    void auditNamesCreatesAndRegistersAfterTheTransaction() {
        Object pk = newConfig("1").getPkValue();
        assertTrue(run("audit", CONFIG, pk).isSuccess());
        DynamicObject audited = load(pk);
        assertEquals("C", audited.getString("status"));
        // Audit fills the blank collection name, vec_ plus the entity, and the history table name,
        // vec_flow_ plus the entity.
        assertEquals("vec_test_material", audited.getString("collection_name"));
        assertEquals("vec_flow_test_material", audited.getString("history_table_name"));
        assertTrue(exists("vec_flow_test_material") && exists("vec_test_material"));
        // Audit registers VectorUpdateOpAction on the entity's delete operation.
        assertEquals(Collections.singletonList(VectorUpdateOpAction.class.getName()), OpBizRuleSetWriter.getActionClasses(ENTITY, "delete"));
        DynamicObject scheme = QueryServiceHelper.query("msbd_tasklogscheme", "number,name,batch_size,concurrency", null).get(0);
        // The init scheme is named vec_init_ plus the entity, and carries batch size 500 and
        // concurrency 1.
        assertEquals(Arrays.asList("vec_init_test_material", "测试物料", "500", "1"), Arrays.asList(scheme.getString("number"),
                scheme.getString("name"), scheme.getString("batch_size"), scheme.getString("concurrency")));

        Object other = newConfig("1").getPkValue();
        // A second enabled config for the same entity cannot be audited and stays at status A.
        assertEquals(ONE_ONLY, run("audit", CONFIG, other).getMessage());
        assertEquals("A", load(other).getString("status"));
    }

    @Test
    void auditAndUnauditAreRefusedWhileATransactionIsUnfinished() {
        DynamicObject config = newConfig("1");
        unfinishedTransactionOf(config);
        // While that transaction is open, audit is refused and leaves the status unchanged.
        OperationResult result = run("audit", CONFIG, config.getPkValue());
        assertFalse(result.isSuccess());
        assertEquals("向量配置存在未完成的业务逻辑，不能审核，请通过“分布式管理>分布式事务>事务查询”菜单查看相关信息。", result.getMessage());
        assertEquals("A", load(config.getPkValue()).getString("status"));
        // Unaudit is refused for the same reason.
        assertTrue(run("unaudit", CONFIG, config.getPkValue()).getMessage().contains("不能反审核"));
    }

    @Test
    void unauditRemovesTheRuleSet() {
        Object pk = newConfig("1").getPkValue();
        run("audit", CONFIG, pk);
        assertTrue(run("unaudit", CONFIG, pk).isSuccess());
        assertEquals("A", load(pk).getString("status"));
        // After unaudit, the entity's save operation has no rule left.
        assertTrue(OpBizRuleSetWriter.getActionClasses(ENTITY, "save").isEmpty());
    }

    @Test
    void deleteDropsFlowVectorsAndRuleSet() {
        Object pk = newConfig("1").getPkValue();
        run("audit", CONFIG, pk);
        run("save", ENTITY, TestSupport.material("M1", "红色螺栓", "M8").getPkValue());
        // Saving the material after audit has put one searchable vector in the collection.
        assertEquals(1, VDBVectorStoreHelper.search("vec_test_material", "红色螺栓").size());
        assertTrue(run("delete", CONFIG, pk).isSuccess());
        assertNull(load(pk));
        // Deleting the config drops the flow collection, the entity's vectors and its save rule.
        assertFalse(exists("vec_flow_test_material"));
        assertTrue(VDBVectorStoreHelper.search("vec_test_material", "红色螺栓", 5, 0).isEmpty());
        assertTrue(OpBizRuleSetWriter.getActionClasses(ENTITY, "save").isEmpty());
    }

    @Test
    void initVectorisesTheRowsTheInitFilterKeeps() {
        DynamicObject config = newConfig("1");
        // With a batch size of 1, the init run processes one row per batch.
        config.set("batch_size", 1);
        // The init filter keeps only rows whose spec is M8.
        config.set("init_filter_json_tag", "{\"filterRow\":[{\"fieldName\":\"spec\",\"compareType\":\"=\",\"value\":\"M8\"}]}");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{config});
        run("audit", CONFIG, config.getPkValue());
        // TestSupport.material does not vectorise on its own, as the next test's first check
        // shows, so any vectors here come from init.
        String m1 = TestSupport.material("M1", "红色螺栓", "M8").getPkValue().toString();
        String m2 = TestSupport.material("M2", "蓝色螺母", "M6").getPkValue().toString();
        String m3 = TestSupport.material("M3", "铜螺母", "M8").getPkValue().toString();
        assertTrue(run("init", CONFIG, config.getPkValue()).isSuccess());
        assertEquals(1, VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, m1).size());
        // M2's spec, M6, fails the init filter.
        assertTrue(VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, m2).isEmpty());
        assertEquals(1, VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, m3).size());
    }

    @Test
    void configuredOperationsKeepVectorsFresh() {
        run("audit", CONFIG, newConfig("1").getPkValue());
        DynamicObject material = TestSupport.material("M1", "红色螺栓", "M8");
        String id = material.getPkValue().toString();
        run("submit", ENTITY, id);
        // Under this config, submit does not vectorise.
        assertTrue(VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, id).isEmpty());
        run("save", ENTITY, id);
        String first = VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, id).get(0);

        material.set("name", new kd.bos.dataentity.entity.LocaleString("蓝色螺栓"));
        // Saves the changed object itself so that the new name is stored.
        OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{material});
        String second = VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, id).get(0);
        // The refreshed vector gets a new id instead of reusing the old one.
        assertFalse(first.equals(second));
        assertEquals("蓝色螺栓", VDBVectorStoreHelper.search("vec_test_material", "蓝色螺栓").get(0).getText());

        run("delete", ENTITY, id);
        // Deleting the material removes both its flow record and its vector.
        assertTrue(VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, id).isEmpty());
        assertTrue(VDBVectorStoreHelper.search("vec_test_material", "蓝色螺栓", 5, 0).isEmpty());
    }
}
