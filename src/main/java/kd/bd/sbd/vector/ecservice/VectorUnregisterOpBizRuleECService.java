/*
 * Removes the VectorUpdateOpAction rule set from each entity named in the entityNames parameter.
 * Unlike registration, it reads no vector config and deletes by entity name and rule type alone.
 */
package kd.bd.sbd.vector.ecservice;

import java.util.List;

import kd.bd.sbd.vector.opplugin.VectorUpdateOpAction;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.ECService;

/**
 * 向量配置反审核 EC 分支：注销每个实体的向量更新操作业务规则
 */
public class VectorUnregisterOpBizRuleECService implements ECService {

    @SuppressWarnings("unchecked")
    @Override
    public void execute(CommonParam param) {
        for (String entityName : (List<String>) param.get("entityNames")) {
            OpBizRuleSetWriter.deleteOpBizRuleSet(entityName, VectorUpdateOpAction.RULE_TYPE);
        }
    }
}
