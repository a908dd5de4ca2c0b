/*
 * Turns business ids from a vector search into rows of the fixed bd_flexauxprop entity, each
 * carrying an auxptytext value built by VDBVectorStoreHelper.getAuxptyTextBatch. Ids are parsed to
 * Long and the entity is queried once by id. The batch text map is then written into each row, and
 * the rows are keyed by their id string.
 */
package kd.bd.sbd.vector.helper.config.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 辅助属性过滤器
 * 负责查询辅助属性表并把维度拼接成auxptytext字段
 */
public class AuxptyDataFilter implements DataFilter {

    private static final Log log = LogFactory.getLog(AuxptyDataFilter.class);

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
    public Map<String, DynamicObject> filterAndQuery(VectorEntityConfig config, List<String> bizIds,
            List<MatchResult> matchResults, Map<String, Object> parameter) {
        // A null or empty id list returns an empty map without touching the database.
        if (bizIds == null || bizIds.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Long> longIds = new ArrayList<>(bizIds.size());
        for (String bizId : bizIds) {
            try {
                // Ids that are not decimal longs, such as "abc", are logged and dropped, so the
                // result can hold fewer entries than bizIds.
                longIds.add(Long.valueOf(bizId));
            } catch (NumberFormatException e) {
                log.warn("bizId转Long失败, 跳过: {}", bizId);
            }
        }
        if (longIds.isEmpty()) {
            return Collections.emptyMap();
        }

        QFilter filter = new QFilter("id", "in", longIds.toArray());
        // Only id is read from the table; the empty constant column gives each row an auxptytext
        // property, so the set below has a field to write to.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_flexauxprop", "id,'' as auxptytext", new QFilter[] {filter});
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }
        // Text is fetched for all parsed ids in one call rather than once per row.
        Map<Long, String> auxptyTextMap = VDBVectorStoreHelper.getAuxptyTextBatch(longIds);
        Map<String, DynamicObject> dataMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            String id = row.getString("id");
            Long longId = row.getLong("id");
            // A row with no entry in the text map gets an empty string instead of null.
            String auxptyText = auxptyTextMap.getOrDefault(longId, "");
            row.set("auxptytext", auxptyText);
            dataMap.put(id, row);
        }
        return dataMap;
    }

}
