/*
 * Handles the audit of vector entity configurations. Before the transaction it refuses the whole
 * batch if any config still has an unfinished distributed transaction, and the added validator
 * blocks a second enabled config per entity. Inside the transaction it fills blank collection and
 * flow table names and creates a flow index per config. It then opens an EC global session on the
 * first config's database route and registers two branches, one registering operation rules and
 * one creating task log schemes, both tied to the same config ids. The entityNumber#pk business
 * info set on the session uses the key format that the unfinished-transaction check looks up.
 */
package kd.bd.sbd.vector.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.VectorFlowServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量实体配置审核操作插件
 * 
 * 审核逻辑：调用 VectorFlowServiceHelper 创建向量流水索引，并注册 EC 分布式事务分支
 * 
 */
public class VectorEntityConfigAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(VectorEntityConfigAuditOp.class);

    // EC服务配置
    private static final String SERVICE_REGISTER_OPBIZRULE = "VectorRegisterOpBizRuleECService";
    private static final String SERVICE_CREATE_TASKLOGSCHEME = "VectorCreateTaskLogSchemeECService";
    /**
     * Scene code the EC global session is begun with.
     */
    private static final String SCENES_CODE = "vector_config";
    /**
     * Branch codes naming the two registrations within the session.
     */
    private static final String BRANCH_REGISTER_OPBIZRULE = "register_opbizrule";
    private static final String BRANCH_CREATE_TASKLOGSCHEME = "create_tasklogscheme";

    /**
     * Loads every field that the later steps and the validator read, so they are present on the
     * data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("collection_name");
        e.getFieldKeys().add("history_table_name");
        e.getFieldKeys().add("batch_size");
        e.getFieldKeys().add("concurrency");
        e.getFieldKeys().add("add_operation");
        e.getFieldKeys().add("delete_operation");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds the check that allows at most one audited, enabled config per entity.
        e.addValidator(new VectorEntityConfigAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Runs before the transaction, so a blocked batch fails with a message before any index or
        // session is created.
        checkUnfinishedDtx(e.getDataEntities(),
                ResManager.loadKDString("审核", "VectorEntityConfigAuditOp_1", "bd-sbd-vector", new Object[0]));
    }

    /**
     * Names are generated before handleAudit, so a blank collection_name is already replaced when
     * the flow index is created.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 1. 检查输入参数，避免NullPointerException
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 2. 自动生成缺失的名称字段
        autoGenerateNamesIfNeeded(dataEntities);

        // 3. 执行实际的审核业务逻辑
        for (DynamicObject dataEntity : dataEntities) {
            String entityName = getEntityNumber(dataEntity);
            String collectionName = dataEntity.getString("collection_name");
            // Reads collection_name after name generation, so a generated name is the one passed
            // on.
            handleAudit(entityName, collectionName);
        }

        // 4. 开启 EC 全局 session（branch 1 和 branch 2）
        String dbRouteKey = getDBRouteKey(dataEntities[0]);
        // The route of the first config is used for the whole batch.
        ECGlobalSession.begin(SCENES_CODE, DBRoute.of(dbRouteKey));

        // 5. 注册 branch 1：注册 OpBizRule
        List<String> allBusinessInfo = new ArrayList<>();
        // entityNames, allBizIds and taskSchemeParams grow together, so index i of each refers to
        // the same config.
        List<String> entityNames = new ArrayList<>();
        // 5.1 注册 branch 2：创建任务日志方案
        List<Map<String, Object>> taskSchemeParams = new ArrayList<>();
        List<String> allBizIds = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = getEntityNumber(dataEntity);
            String bizId = String.valueOf(dataEntity.getPkValue());
            // Added for every config, even one with a null entity number, which gives a key like
            // "null#123"; the format matches checkUnfinishedDtx.
            allBusinessInfo.add(entityNumber + "#" + bizId);
            if (entityNumber != null && !entityNumber.isEmpty()) {
                entityNames.add(entityNumber);
                allBizIds.add(bizId);

                taskSchemeParams.add(assembleTaskSchemeParamMap(dataEntity));
            } else {
                logger.warn("向量配置审核：entityNumber为空，跳过EC注册");
            }
        }
        // When no config has an entity number, no branch is registered, but the session is still
        // begun and its business info set.
        if (!entityNames.isEmpty()) {
            CommonParam registerParam = new CommonParam();
            registerParam.put("entityNames", entityNames);
            ECGlobalSession.register("bd", "sbd", SERVICE_REGISTER_OPBIZRULE, registerParam, BRANCH_REGISTER_OPBIZRULE, allBizIds);
            CommonParam createTaskParam = new CommonParam();
            createTaskParam.put("taskSchemeParams", taskSchemeParams);
            // Both branches carry the same list of config ids.
            ECGlobalSession.register("bd", "sbd", SERVICE_CREATE_TASKLOGSCHEME, createTaskParam, BRANCH_CREATE_TASKLOGSCHEME, allBizIds);

        }

        // 6. 设置业务对象
        ECGlobalSession.setBusinessType("VectorEntityConfigAuditOp");
        ECGlobalSession.setBusinessInfo(allBusinessInfo);
        // Marks the session to run asynchronously.
        ECGlobalSession.setAsync(true);
    }

    /**
     * A blank entity name only logs a warning, so that config gets no flow index.
     */
    private void handleAudit(String entityName, String collectionName) {
        if (entityName == null || entityName.isEmpty()) {
            logger.warn("向量配置审核：entityName为空，跳过处理");
            return;
        }
        logger.info("向量配置审核处理开始, entityName={}, collectionName={}", entityName, collectionName);
        // 创建向量流水索引
        VectorFlowServiceHelper.createVectorFlowIndex(entityName, collectionName);
    }

    /**
     * 组装任务日志方案配置类
     * @param dataEntity 当前行实体数据
     * @return 任务日志方案配置类
     */
    private Map<String, Object> assembleTaskSchemeParamMap(DynamicObject dataEntity) {
        // Zero or negative batch_size and concurrency fall back to 500 and 1, so batch_size 0
        // becomes 500; the display name falls back to the entity number when the entity reference
        // is null.
        String entityNumber = getEntityNumber(dataEntity);
        DynamicObject entityObj = dataEntity.getDynamicObject("entity");
        String entityNameDisplay = entityObj != null ? entityObj.getString("name") : entityNumber;
        int batchSize = dataEntity.getInt("batch_size");
        int concurrency = dataEntity.getInt("concurrency");
        if (batchSize <= 0) {
            batchSize = 500;
        }
        if (concurrency <= 0) {
            concurrency = 1;
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("entityNumber", entityNumber);
        param.put("entityNameDisplay", entityNameDisplay);
        param.put("batchSize", batchSize);
        param.put("concurrency", concurrency);
        return param;
    }

    /**
     * 检查未完成的分布式事务（如有）
     * @param dataEntities 待检查的配置实体数组
     * @param opText 操作名称
     */
    private void checkUnfinishedDtx(DynamicObject[] dataEntities, String opText) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        List<String> checkIdList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = getEntityNumber(dataEntity);
            String bizId = String.valueOf(dataEntity.getPkValue());
            checkIdList.add(entityNumber + "#" + bizId);
        }
        // Returns those keys that still have an unfinished transaction; a single hit aborts the
        // whole batch.
        List<String> unfinishedIds = TxCheckUtil.loadUnfinishedTx(checkIdList);
        if (unfinishedIds != null && !unfinishedIds.isEmpty()) {
            // The operation name passed in fills the %s in the message.
            throw new KDBizException(String.format(
                    ResManager.loadKDString(
                            "向量配置存在未完成的业务逻辑，不能%s，请通过“分布式管理>分布式事务>事务查询”菜单查看相关信息。",
                            "VectorEntityConfigAuditOp_2", "bd-sbd-vector", new Object[0]),
                    opText));
        }
    }

    /**
     * 获取实体配置的DBRouteKey
     * @param dataEntity 实体配置数据实体
     * @return DBRouteKey，默认值为"bd"
     */
    private String getDBRouteKey(DynamicObject dataEntity) {
        // Any failure or a blank key falls back to the bd route.
        try {
            String routeKey = dataEntity.getDataEntityType().getDBRouteKey();
            if (routeKey == null || routeKey.isEmpty()) {
                return "bd";
            }
            return routeKey;
        } catch (Exception e) {
            logger.warn("获取实体DBRouteKey失败, 使用默认值bd", e);
            return "bd";
        }
    }

    /**
     * 当collection_name或history_table_name字段为空时，自动生成名称
     * collection_name = "vec_" + 实体编号（点替换为下划线）
     * history_table_name = "vec_flow_" + 实体编号（点替换为下划线）
     * 
     * @param dataEntities 待审核的配置实体数组
     */
    private void autoGenerateNamesIfNeeded(DynamicObject[] dataEntities) {
        // Each blank field is filled on its own: for entity number "a.b", a blank collection_name
        // becomes "vec_a_b" and a blank history_table_name becomes "vec_flow_a_b", while a value
        // already set is kept.
        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = getEntityNumber(dataEntity);
            if (entityNumber == null || entityNumber.isEmpty()) {
                logger.warn("向量配置审核：entityNumber为空，跳过自动生成名称");
                continue;
            }

            // 将实体编号中的点替换为下划线
            String normalizedEntityNumber = entityNumber.replace(".", "_");

            // 检查并自动生成collection_name
            String collectionName = dataEntity.getString("collection_name");
            String historyTableName = dataEntity.getString("history_table_name");

            if (StringUtils.isBlank(collectionName)) {
                String generatedCollectionName = "vec_" + normalizedEntityNumber;
                // Written to the in-memory config, which handleAudit then reads.
                dataEntity.set("collection_name", generatedCollectionName);
                logger.info("自动生成向量集合名称: entityNumber={}, collectionName={}", entityNumber, generatedCollectionName);
            }

            // 检查并自动生成history_table_name
            if (StringUtils.isBlank(historyTableName)) {
                String generatedHistoryTableName = "vec_flow_" + normalizedEntityNumber;
                dataEntity.set("history_table_name", generatedHistoryTableName);
                logger.info("自动生成流水表名称: entityNumber={}, historyTableName={}", entityNumber, generatedHistoryTableName);
            }
        }
    }

    /**
     * 获取实体编号，优先从entity字段的number子属性获取，
     * 如果entity为null则直接读取entity字段的值
     * 
     * @param dataEntity 数据实体
     * @return 实体编号
     */
    private String getEntityNumber(DynamicObject dataEntity) {
        // Prefers the number of the referenced entity and falls back to the raw entity field value
        // when the reference is null.
        DynamicObject entityObj = dataEntity.getDynamicObject("entity");
        if (entityObj != null) {
            return entityObj.getString("number");
        }
        // 如果entity为null，尝试直接获取字段值
        return dataEntity.getString("entity");

    }
}
