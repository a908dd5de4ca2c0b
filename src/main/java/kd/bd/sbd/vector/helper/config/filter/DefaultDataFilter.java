/*
 * Loads rows of the configured entity for the business ids of a vector search, selecting the
 * configured return fields and filtering only by id. The result maps each row's id string to its
 * row, so ids with no row are simply absent.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 默认数据过滤器
 * 根据业务ID查询数据库数据，不附加其他过滤条件
 */
public class DefaultDataFilter implements DataFilter {

    private static final Log log = LogFactory.getLog(DefaultDataFilter.class);

    /**
     * 过滤并查询数据库数据
     * 
     * @param config 实体配置
     * @param bizIds 向量检索返回的业务ID列表
     * @param matchResults 原始向量匹配结果列表
     * @param parameter 入参
     * @return 业务ID到数据库行的映射
     */
    @Override
    public Map<String, DynamicObject> filterAndQuery(VectorEntityConfig config, 
                                                     List<String> bizIds,
                                                     List<MatchResult> matchResults,
                                                     Map<String, Object> parameter) {
        String entityName = config.getEntityName();
        String returnFields = config.getReturnFields();

        // Non-numeric ids are logged and skipped; config and bizIds must be non-null, as both are
        // dereferenced without a check.
        List<Long> longIds = new ArrayList<>(bizIds.size());
        for (String bizId : bizIds) {
            try {
                longIds.add(Long.valueOf(bizId));
            } catch (NumberFormatException e) {
                log.warn("bizId转Long失败, 跳过: {}", bizId);
            }
        }

        QFilter filter = new QFilter("id", "in", longIds.toArray());
        // A single query covers the whole batch through an id IN condition.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, returnFields, new QFilter[] {filter});

        Map<String, DynamicObject> dataMap = new HashMap<>(bizIds.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Keying by the id column relies on returnFields including id; a null result
                // collection yields an empty map.
                String id = row.getString("id");
                dataMap.put(id, row);
            }
        }

        return dataMap;
    }

}
