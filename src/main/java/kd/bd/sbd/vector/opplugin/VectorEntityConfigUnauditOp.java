/*
 * On unaudit, arranges for the vector configurations' operation business rules to be unregistered
 * by a distributed transaction that runs after the local one. beforeExecuteOperationTransaction
 * first refuses the operation if any selected record still has an unfinished distributed
 * transaction, keyed as entityNumber#id. beginOperationTransaction then opens an EC global session
 * and registers one branch of VectorUnregisterOpBizRuleECService. That branch carries all entity
 * numbers and record ids. The session is tagged with the same keys as business info and marked
 * asynchronous. No data is deleted here.
 */
package kd.bd.sbd.vector.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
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
 * 向量配置反审核操作插件
 * <p>
 * 功能：
 * 在事务提交后，异步批量注销操作业务规则
 * <p>
 * 分布式事务：
 * 1. 注册阶段：在 beginOperationTransaction 中注册事务
 * 2. 执行阶段：在事务提交后，由 EC 异步调用 VectorUnregisterOpBizRuleECService 执行
 * 
 * 注意：无删除逻辑，只注销业务规则
 */
public class VectorEntityConfigUnauditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(VectorEntityConfigUnauditOp.class);

    // 分布式事务服务名称
    private static final String SERVICE_UNREGISTER_OPBIZRULE = "VectorUnregisterOpBizRuleECService";

    // 分布式事务分支名称
    private static final String BRANCH_UNREGISTER_OPBIZRULE = "unregister_opbizrule";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("collection_name");
        e.getFieldKeys().add("add_operation");
        e.getFieldKeys().add("delete_operation");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The check runs before the transaction starts, so an unfinished distributed transaction
        // on any selected record blocks this unaudit with a KDBizException instead of registering
        // another branch.
        checkUnfinishedDtx(e.getDataEntities(), ResManager.loadKDString("反审核", "VectorEntityConfigUnauditOp_0", "bd-sbd-vector"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 收集所有实体数据
        List<String> allBusinessInfo = new ArrayList<>();
        List<String> allEntityNames = new ArrayList<>();
        List<String> allBizIds = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = getEntityNumber(dataEntity);
            String bizId = String.valueOf(dataEntity.getPkValue());
            // Business info is recorded for every record, including those skipped just below, in
            // the same entityNumber#id form that checkUnfinishedDtx queries.
            allBusinessInfo.add(entityNumber + "#" + bizId);
            if (entityNumber == null || entityNumber.isEmpty()) {
                logger.warn("向量配置反审核：entityNumber为空，跳过EC注册, bizId={}", bizId);
                continue;
            }
            allEntityNames.add(entityNumber);
            allBizIds.add(bizId);
        }
        // When no record has an entity number, no EC session is opened at all.
        if (allEntityNames.isEmpty()) {
            return;
        }

        // 【分布式事务】注册 EC 数据到请求上下文
        String dbRouteKey = getDBRouteKey(dataEntities[0]);
        ECGlobalSession.begin("vector_config", DBRoute.of(dbRouteKey));
        // 通过分支注册方式处理：
        // 构建分支上下文
        CommonParam regParam = new CommonParam();
        // The branch receives the entity names through regParam and the matching record ids as its
        // business ids, both lists in the same order.
        regParam.put("entityNames", allEntityNames);
        ECGlobalSession.register(
                "bd",
                "sbd",
                SERVICE_UNREGISTER_OPBIZRULE,
                regParam,
                BRANCH_UNREGISTER_OPBIZRULE,
                allBizIds
        );
        ECGlobalSession.setBusinessType("VectorEntityConfigUnauditOp");
        ECGlobalSession.setBusinessInfo(allBusinessInfo);
        // 注册EC异步，不然还在执行beginOperationTransaction，EC已经在执行service任务了
        ECGlobalSession.setAsync(true);
    }

    // ==================== 内部方法 ====================
    
    /**
     * 校验未完成的TX任务
     */
    private void checkUnfinishedDtx(DynamicObject[] dataEntities, String operationName) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // For example, entity sku with id 100 gives key sku#100. Any key returned by
        // TxCheckUtil.loadUnfinishedTx aborts the whole batch.
        List<String> checkIdList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = getEntityNumber(dataEntity);
            String bizId = String.valueOf(dataEntity.getPkValue());
            checkIdList.add(entityNumber + "#" + bizId);
        }
        List<String> unfinishedIds = TxCheckUtil.loadUnfinishedTx(checkIdList);
        if (unfinishedIds != null && !unfinishedIds.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("向量配置存在未完成的业务逻辑，不能%s，请通过“分布式管理>分布式事务>事务查询”菜单查看相关信息。",
            		"VectorEntityConfigUnauditOp_1", "bd-sbd-vector"), operationName));
        }
    }

    /**
     * 获取数据库路由 Key
     */
    private String getDBRouteKey(DynamicObject dataEntity) {
        try {
            // Falls back to bd when the entity type reports no route key or reading it throws.
            String routeKey = dataEntity.getDataEntityType().getDBRouteKey();
            return (routeKey == null || routeKey.isEmpty()) ? "bd" : routeKey;
        } catch (Exception e) {
            logger.warn("获取实体DBRouteKey失败, 使用默认值bd", e);
            return "bd";
        }
    }

    /**
     * 获取实体编码
     */
    private String getEntityNumber(DynamicObject dataEntity) {
        // Tries the referenced entity's number first, then the field's own string value. A null
        // result becomes the text null in keys built from it.
        DynamicObject entityObj = dataEntity.getDynamicObject("entity");
        if (entityObj != null) {
            return entityObj.getString("number");
        }
        return dataEntity.getString("entity");
    }
}
