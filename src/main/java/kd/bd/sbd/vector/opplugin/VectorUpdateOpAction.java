/*
 * Runs after an operation's transaction on an entity that has a vector config. It collects the
 * primary keys of the operated records as strings and passes them to VectorFlowServiceHelper. The
 * operation key decides whether those records' vectors are refreshed or deleted. An empty call or
 * an entity without a config does nothing.
 */
package kd.bd.sbd.vector.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.vector.helper.VectorFlowServiceHelper;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 向量更新操作业务规则
 * <p>
 * 挂在业务实体配置的操作上：数据新增操作后刷新向量，数据删除操作后清理向量
 */
public class VectorUpdateOpAction extends AbstractOperationServicePlugIn {

    /** 操作业务规则类型 */
    public static final String RULE_TYPE = "VectorUpdateOpAction";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // The entity is taken from the first record, so all records in one call are treated as
        // that entity.
        String entityNumber = dataEntities[0].getDataEntityType().getName();
        VectorEntityConfig config = VectorEntityConfig.build(entityNumber);
        if (config == null) {
            return;
        }
        List<String> bizIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // String.valueOf turns a null primary key into the text null rather than throwing.
            bizIds.add(String.valueOf(dataEntity.getPkValue()));
        }
        // The add list is checked first, so a key listed in both lists only refreshes. A key in
        // neither list does nothing.
        if (config.getAddOperationList().contains(e.getOperationKey())) {
            VectorFlowServiceHelper.refreshVector(entityNumber, bizIds);
        } else if (config.getDeleteOperationList().contains(e.getOperationKey())) {
            VectorFlowServiceHelper.deleteVectorOnDelete(entityNumber, bizIds);
        }
    }
}
