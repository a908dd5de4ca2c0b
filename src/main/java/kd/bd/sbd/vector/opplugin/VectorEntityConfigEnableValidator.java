/*
 * Rejects enabling a vector configuration when another configuration for the same entity number
 * would also be enabled. validate first checks the batch against itself, then checks each record
 * against enabled records already stored in bd_vec_config. Both passes resolve the number through
 * getEntityNumber and add the same error message. Both passes ignore records with a blank entity
 * number.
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
 * 启用校验器：同一实体编码下只能启用一条配置。
 */
public class VectorEntityConfigEnableValidator  extends AbstractValidator {
	
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 对批量操作先校验一遍待处理记录中实体号是否有重复，如果有不允许操作。
        // 一个实体只能有一条涉及本实体的向量配置记录
        Map<String, ExtendedDataEntity> batchEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity extEntity : dataEntities) {
            String entityNumber = getEntityNumber(extEntity.getDataEntity());
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            if (batchEntityMap.containsKey(entityNumber)) {
                // 每个实体只能审核并启用一条配置，实体{0}不满足条件。
                addErrorMessage(extEntity, ResManager.loadKDString("每个实体只能审核并启用一条配置，实体{0}不满足条件。", 
                		"VectorEntityConfigAuditValidator_0", "bd-sbd-vector", entityNumber));
                
            } else {
                batchEntityMap.put(entityNumber, extEntity);
            }
        }
        // 对批量操作分别校验数据库中同一实体是否已有其他启用的配置，如果有不允许操作
        for (ExtendedDataEntity extEntity : dataEntities) {
            DynamicObject dataEntity = extEntity.getDataEntity();
            String entityNumber = getEntityNumber(dataEntity);
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            Object currentId = dataEntity.getPkValue();
            // Matches other stored configurations for the same entity number whose enable value is
            // "1", excluding this record by id so its own stored row is never counted.
            QFilter entityFilter = new QFilter("entity.number", "=", entityNumber);
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter notSelfFilter = new QFilter("id", "!=", currentId);
			boolean exists = QueryServiceHelper.exists("bd_vec_config", new QFilter[] { entityFilter, enableFilter, notSelfFilter });
            if (exists) {
                // 每个实体只能审核并启用一条配置，实体{0}不满足条件。
                addErrorMessage(extEntity, ResManager.loadKDString("每个实体只能审核并启用一条配置，实体{0}不满足条件。", 
                		"VectorEntityConfigAuditValidator_0", "bd-sbd-vector", entityNumber));
            }
        }
    }

    /**
     * Returns the referenced entity's number when the field holds an object, or else the field's
     * own string value.
     */
    private String getEntityNumber(DynamicObject dataEntity) {
        DynamicObject entityObj = dataEntity.getDynamicObject("entity");
        if (entityObj != null) {
            return entityObj.getString("number");
        }
        return dataEntity.getString("entity");
    }
}
