/*
 * Loads rows of the configured entity for the business ids of a vector search and can narrow them
 * to one organisation type. The orgtype parameter names a boolean field; when it is set, only rows
 * where that field is true come back, so the map can hold fewer entries than the ids passed in.
 * Rows are keyed by their id string, as in the default filter.
 */
package kd.bd.sbd.vector.helper.config.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织类型过滤器
 * 只返回对应的组织类型字段为true的数据，用于查询组织表时根据组织类型过滤
 * parameter中key为orgtype的值是组织类型字段名（如ifbadmin、isincu等），为空时不按组织类型过滤
 */
public class OrgTypeDataFilter implements DataFilter {

    private static final Log log = LogFactory.getLog(OrgTypeDataFilter.class);

    /**
     * 过滤并查询数据库数据
     * 
     * @param config 实体配置
     * @param bizIds 向量检索返回的业务ID列表
     * @param matchResults 原始向量匹配结果列表
     * @param parameter 入参，orgtype的值为组织类型字段名（如ifbadmin、isincu等），只返回该字段为true的数据
     * @return 业务ID到数据库行的映射
     */
    @Override
    public Map<String, DynamicObject> filterAndQuery(VectorEntityConfig config, 
                                                     List<String> bizIds,
                                                     List<MatchResult> matchResults,
                                                     Map<String, Object> parameter) {
        // parameter must not be null, and an orgtype value, if present, must be a String, or the
        // cast below fails.
        String entityName = config.getEntityName();
        String returnFields = config.getReturnFields();

        // 从parameter参数中获取组织类型字段名
        String orgType = (String) parameter.get("orgtype");
        
        // Unparseable ids are logged and left out of the query.
        List<Long> longIds = new ArrayList<>(bizIds.size());
        for (String bizId : bizIds) {
            try {
                longIds.add(Long.valueOf(bizId));
            } catch (NumberFormatException e) {
                log.warn("bizId转Long失败, 跳过: {}", bizId);
            }
        }

        // 基础过滤条件：只查询匹配的ID列表
        QFilter filter = new QFilter("id", "in", longIds.toArray());
        
        // A blank orgtype leaves out the type condition. Any other value is used as a field name
        // that must equal true.
        if (StringUtils.isNotBlank(orgType)) {
            // 只返回对应组织类型字段为true的数据
            filter = filter.and(orgType, "=", true);
        }

        // One query covers every id; with orgtype "isincu", a matching id whose isincu is false is
        // not returned.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, returnFields, new QFilter[] {filter});

        Map<String, DynamicObject> dataMap = new HashMap<>(bizIds.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Relies on returnFields including id; a null collection leaves the map empty.
                String id = row.getString("id");
                dataMap.put(id, row);
            }
        }

        return dataMap;
    }

}
