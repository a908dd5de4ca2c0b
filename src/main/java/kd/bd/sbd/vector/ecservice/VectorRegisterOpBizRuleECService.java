/*
 * Registers the VectorUpdateOpAction rule set for each entity in the entityNames parameter. It
 * builds the entity's vector config and passes the config's add and delete operation keys together
 * as one list. An entity whose config cannot be built is logged and skipped, so the remaining
 * entities are still registered.
 */
package kd.bd.sbd.vector.ecservice;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.opplugin.VectorUpdateOpAction;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.ECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量配置审核 EC 分支：为每个实体注册向量更新操作业务规则
 * <p>
 * 规则类型 VectorUpdateOpAction，挂在该实体配置的数据新增操作和数据删除操作上
 */
public class VectorRegisterOpBizRuleECService implements ECService {

    private static final Log logger = LogFactory.getLog(VectorRegisterOpBizRuleECService.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(CommonParam param) {
        List<String> entityNames = (List<String>) param.get("entityNames");
        for (String entityName : entityNames) {
            // A null config means nothing to register for this entity; continue moves on rather
            // than aborting the loop.
            VectorEntityConfig config = VectorEntityConfig.build(entityName);
            if (config == null) {
                logger.warn("未找到已审核启用的向量化配置，跳过注册操作业务规则, entityName={}", entityName);
                continue;
            }
            // The add list is copied into a new list so that appending the delete keys leaves the
            // config's own list untouched. For example, add save,submit plus delete delete gives
            // [save, submit, delete].
            List<String> operations = new ArrayList<>(config.getAddOperationList());
            operations.addAll(config.getDeleteOperationList());
            // One rule covers both kinds of operation, because VectorUpdateOpAction itself chooses
            // refresh or delete by the operation key.
            OpBizRuleSetWriter.saveOpBizRuleSet(entityName, VectorUpdateOpAction.RULE_TYPE, operations,
                    VectorUpdateOpAction.class.getName());
            logger.info("向量操作业务规则注册成功, entityName={}, operations={}", entityName, operations);
        }
    }
}
