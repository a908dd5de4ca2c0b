/*
 * Supplies rows from bd_flexauxprop for vectorizing in three ways: full paging by id, incremental
 * paging by modify time, and lookup by a list of ids. Each query selects id plus an empty
 * auxptytext column. Each result then passes through enrichAuxptyText, which fetches the texts for
 * all rows in one batch call and writes them into that column.
 */
package kd.bd.sbd.vector.helper.config.databuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 辅助属性数据构建器
 */
public class AuxptyDataBuilder implements DataBuilder{

    private static final Log log = LogFactory.getLog(AuxptyDataBuilder.class);

    @Override
    public DynamicObjectCollection buildAll(long lastId, int pageSize) {
        // Keyset paging by id: up to pageSize rows with id above lastId, in ascending id order, so
        // the caller passes the last id of one page to get the next; with ids 5, 9, 12 and
        // pageSize 2, lastId 0 gives 5 and 9, then lastId 9 gives 12.
        QFilter idFilter = new QFilter("id", ">", lastId);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_flexauxprop", "id,'' as auxptytext", new QFilter[]{idFilter}, "id asc", pageSize);
        return enrichAuxptyText(rows);
    }

    @Override
    public DynamicObjectCollection buildIncrement(Date lastSyncTime, int pageSize) {
        // Only rows modified strictly after lastSyncTime are returned, oldest first. A full page
        // also takes the other rows of its last modify time, since the next page starts after it.
        QFilter timeFilter = new QFilter("modifytime", ">", lastSyncTime);
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "bd_flexauxprop", "id,'' as auxptytext,modifytime",
                new QFilter[]{timeFilter}, "modifytime asc,id asc", pageSize);
        // A page shorter than pageSize needs no extra query, and a pageSize of zero or less skips
        // it, which also avoids calling rows.get(-1).
        if (pageSize > 0 && rows.size() == pageSize) {
            DynamicObject last = rows.get(pageSize - 1);
            // E.g. if a page ends at id 40 with modify time T, this adds the rows at T with id
            // above 40; their number is not capped, so the result can exceed pageSize.
            QFilter sameTime = new QFilter("modifytime", "=", last.getDate("modifytime")).and("id", ">", last.getLong("id"));
            rows.addAll(QueryServiceHelper.query("bd_flexauxprop", "id,'' as auxptytext,modifytime", new QFilter[]{sameTime}));
        }

        return enrichAuxptyText(rows);
    }

    @Override
    public DynamicObjectCollection buildByIds(List<String> bizIds) {
        if (bizIds == null || bizIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // Ids that do not parse as a long are logged and skipped, e.g. ["12", "x", "7"] queries
        // only 12 and 7.
        List<Long> longIds = new ArrayList<>(bizIds.size());
        for (String bizId : bizIds) {
            try {
                longIds.add(Long.valueOf(bizId));
            } catch (NumberFormatException e) {
                log.warn("bizId转Long失败, 跳过: {}", bizId);
            }
        }
        // When every id is invalid, an empty collection is returned without querying.
        if (longIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter idFilter = new QFilter("id", "in", longIds.toArray());
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_flexauxprop", "id,'' as auxptytext",
                new QFilter[]{idFilter});
        return enrichAuxptyText(rows);
    }

    /**
     * 批量加载 auxptytext
     */
    private DynamicObjectCollection enrichAuxptyText(DynamicObjectCollection rows) {
        // A null or empty input is returned unchanged and no batch call is made.
        if (rows == null || rows.isEmpty()) {
            return rows;
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        // One batch call covers all row ids instead of one lookup per row.
        Map<Long, String> auxptyTextMap = VDBVectorStoreHelper.getAuxptyTextBatch(ids);
        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            // Rows are changed in place and the same collection is returned; an id absent from the
            // map gets an empty string.
            row.set("auxptytext", auxptyTextMap.getOrDefault(id, ""));
        }
        return rows;
    }
}
