// Stand-in for the init service of cloud mpscmm, app msbd: initialises the vectors of an entity by
// paging through its rows that the init filter keeps (the config's data builder's buildAll where
// one is set), batchSize at a time, handing each page's ids to VectorFlowServiceHelper.refreshVector.
package kd.mpscmm.msbd.vector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.VectorFlowServiceHelper;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VectorInitService {

    public void startInit(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        int batchSize = param.get("batchSize") instanceof Integer && (Integer) param.get("batchSize") > 0 ? (Integer) param.get("batchSize") : 500;
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        DataBuilder builder = config == null ? null : config.getDataBuilder();
        String filterJson = (String) param.get("initFilterJson");
        QFilter initFilter = StringUtils.isBlank(filterJson) ? null : new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName),
                SerializationUtils.fromJsonString(filterJson, FilterCondition.class)).getQFilter();
        long lastId = 0L;
        while (true) {
            DynamicObjectCollection rows = builder != null ? builder.buildAll(lastId, batchSize)
                    : QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("id", ">", lastId), initFilter}, "id asc", batchSize);
            if (rows == null || rows.isEmpty()) {
                return;
            }
            List<String> ids = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                ids.add(row.getString("id"));
                lastId = Math.max(lastId, row.getLong("id"));
            }
            VectorFlowServiceHelper.refreshVector(entityName, ids);
        }
    }
}
