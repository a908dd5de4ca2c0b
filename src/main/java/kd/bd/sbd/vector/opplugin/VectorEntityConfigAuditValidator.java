/*
 * Blocks the audit of any enabled config whose entity already has another enabled config, either
 * earlier in the same batch or already audited in bd_vec_config. Configs that are not enabled, or
 * that have no entity number, pass without a check. Two passes share the entity-number lookup: the
 * first compares configs within the batch, and the second queries the database per config, so one
 * config can receive both messages.
 */
package kd.bd.sbd.vector.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 向量实体配置自定义校验器
 * 检查是否存在同一 entity 下已有其他配置处于已审核(C)和已启用(enable=1)状态，
 * 如果存在则拦截审核；每个实体只能启用一个配置。
 */
public class VectorEntityConfigAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // An empty batch has nothing to check.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 使用Map记录当前批次中已出现的实体编号，用于发现批次内重复
        Map<String, ExtendedDataEntity> batchEntityMap = new HashMap<>(dataEntities.length);
        // 第一遍：检查批次内重复数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // enable is compared as the string "1", so null or any other value skips the check;
            // the first config seen for an entity is kept, and only later ones are flagged: with A
            // and B both enabled for entity X, only B fails in this pass.
            DynamicObject billObj = dataEntity.getDataEntity();
            // 获取当前配置的启用字段的值
            String currentEnable = billObj.getString("enable");
            // 如果当前配置不是启用（enable != "1"），则跳过校验
            if (!"1".equals(currentEnable)) {
                continue;
            }
            // 获取当前实体配置关联的实体编号（例如：sale_order）
            String entityNumber = getEntityNumber(billObj);
            // 如果实体编号为空，跳过校验
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            // 检查批次内是否已经存在相同实体编号的数据
            if (batchEntityMap.containsKey(entityNumber)) {
                // 添加错误提示，阻止审核
                this.addErrorMessage(dataEntity, 
                    ResManager.loadKDString(
                        "每个实体只能审核并启用一条配置，实体{0}不满足条件。",
                        "VectorEntityConfigAuditValidator_0",
                        "bd-sbd-vector",
                        new Object[]{entityNumber}));
            } else {
                // 将实体编号放入Map，记录本批次已校验
                batchEntityMap.put(entityNumber, dataEntity);
            }
        }
        // 第二遍：检查数据库中已存在的启用配置
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // This pass also checks configs already flagged above; if entity X has an audited,
            // enabled config C in the database, A and B both fail here.
            DynamicObject billObj = dataEntity.getDataEntity();
            String currentEnable = billObj.getString("enable");
            // 如果当前配置不是启用，则跳过校验
            if (!"1".equals(currentEnable)) {
                continue;
            }
            String entityNumber = getEntityNumber(billObj);
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            // 获取当前配置的主键ID，用于排除自身
            Object currentId = billObj.getPkValue();
            // 构建数据库查询条件：
            // 1. entity.number = 当前实体编号
            // 2. enable = '1' (已启用)
            // 3. status = 'C' (已审核)
            // 4. id != 当前配置ID (排除自己)
            QFilter entityFilter = new QFilter("entity.number", "=", entityNumber);
            // enable and status are matched as the strings "1" and "C".
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            // Excluding the config's own id lets a config that is already audited and enabled pass
            // when it is the only one for its entity.
            QFilter notSelfFilter = new QFilter("id", "!=", currentId);
            // 执行数据库查询，检查是否存在满足条件的其他配置
            boolean exists = QueryServiceHelper.exists(
                "bd_vec_config", 
                new QFilter[]{entityFilter, enableFilter, statusFilter, notSelfFilter}
            );
            // The message is attached to this config only.
            if (exists) {
                // 添加错误提示，阻止审核
                this.addErrorMessage(dataEntity, 
                    ResManager.loadKDString(
                        "每个实体只能审核并启用一条配置，实体{0}不满足条件。",
                        "VectorEntityConfigAuditValidator_0",
                        "bd-sbd-vector",
                        new Object[]{entityNumber}));
            }
        }
    }
    
    /**
     * 获取实体编号，兼容 entity 为 null 时从 "entity" 文本字段获取
     * 
     * @param dataEntity 数据实体
     * @return 实体编号
     */
    private String getEntityNumber(DynamicObject dataEntity) {
        // Same lookup as in the audit operation: the number of the referenced entity, or else the
        // raw entity field value.
        DynamicObject entityObj = dataEntity.getDynamicObject("entity");
        if (entityObj != null) {
            return entityObj.getString("number");
        }
        return dataEntity.getString("entity");
    }
}
