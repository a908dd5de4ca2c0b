/*
 * When vector configuration records are deleted, removes each record's vector flow index and then
 * unregisters the operation business rule keyed by its entity number. endOperationTransaction
 * walks the deleted records and resolves each entity number through getEntityNumber. handleDelete
 * then runs the two removal steps in that order. A failure to unregister the rule is logged, and
 * the remaining records are still processed.
 */
package kd.bd.sbd.vector.opplugin;

import kd.bd.sbd.vector.helper.VectorFlowServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量配置删除操作插件
 * <p>
 * 功能：
 * 1. 删除向量流索引
 * 2. 注销操作业务规则
 */
public class VectorEntityConfigDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(VectorEntityConfigDeleteOp.class);

    /**
     * Of the fields loaded here, the delete path reads only entity and collection_name, so records
     * must carry both when endOperationTransaction runs.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("collection_name");
        e.getFieldKeys().add("add_operation");
        e.getFieldKeys().add("delete_operation");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Records are handled one by one, and a null or empty array ends the step without removing
        // anything.
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
            String entityNumber = getEntityNumber(dataEntity);
            String collectionName = dataEntity.getString("collection_name");
            handleDelete(entityNumber, collectionName);
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 执行实际的删除操作
     */
    private void handleDelete(String entityName, String collectionName) {
        // A record without an entity number is skipped with a warning, because both the index
        // removal and the rule lookup are keyed by that number.
        if (entityName == null || entityName.isEmpty()) {
            logger.warn("向量配置删除：entityName为空，跳过处理");
            return;
        }
        logger.info("向量配置删除处理开始, entityName={}, collectionName={}", entityName, collectionName);
        // 1. 删除向量流索引
        VectorFlowServiceHelper.deleteVectorFlowIndex(entityName, collectionName);
        // 2. 注销业务规则
        unregisterVectorOpBizRule(entityName);
    }

    /**
     * 注销向量更新业务规则
     */
    private void unregisterVectorOpBizRule(String entityName) {
        // Exceptions are caught and logged so that one record's failed unregistration does not
        // abort the loop in endOperationTransaction.
        try {
            OpBizRuleSetWriter.deleteOpBizRuleSet(entityName, VectorUpdateOpAction.RULE_TYPE);
            logger.info("向量操作业务规则注销成功, entityName={}", entityName);
        } catch (Exception e) {
            logger.error("向量操作业务规则注销失败, entityName={}", entityName, e);
        }
    }


    /**
     * 获取实体编码
     */
    private String getEntityNumber(DynamicObject dataEntity) {
        // If the entity field holds a referenced object, its number is returned. Otherwise the
        // field's own string value is returned, and that value may be null or empty.
        DynamicObject entityObj = dataEntity.getDynamicObject("entity");
        if (entityObj != null) {
            return entityObj.getString("number");
        }
        return dataEntity.getString("entity");
    }
}
