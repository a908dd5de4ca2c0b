/*
 * Creates or updates one task log scheme for each map in the taskSchemeParams list. The scheme is
 * looked up by its number, and a new one is made only when none is found. Name, batch size and
 * concurrency are then copied from the map, and each scheme is saved on its own.
 */
package kd.bd.sbd.vector.ecservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.ECService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 向量配置审核 EC 分支：为每个实体创建（或更新）向量初始化任务日志方案
 * <p>
 * 方案编码：vec_init_{实体编码}，名称为实体名称
 */
public class VectorCreateTaskLogSchemeECService implements ECService {

    private static final String TASK_LOG_SCHEME = "msbd_tasklogscheme";
    private static final String SCHEME_NUMBER_PREFIX = "vec_init_";

    @SuppressWarnings("unchecked")
    @Override
    public void execute(CommonParam param) {
        for (Map<String, Object> params : (List<Map<String, Object>>) param.get("taskSchemeParams")) {
            // String concatenation turns a missing entityNumber into the number vec_init_null
            // rather than failing. For example, entity demo_material gives vec_init_demo_material.
            String number = SCHEME_NUMBER_PREFIX + params.get("entityNumber");
            // Looking up by number first makes a repeated audit update the same scheme instead of
            // adding a duplicate; the number itself is set only on a newly created scheme.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(TASK_LOG_SCHEME,
                    new QFilter("number", "=", number).toArray());
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject(TASK_LOG_SCHEME);
                scheme.set("number", number);
            }
            scheme.set("name", params.get("entityNameDisplay"));
            scheme.set("batch_size", params.get("batchSize"));
            scheme.set("concurrency", params.get("concurrency"));
            SaveServiceHelper.save(new DynamicObject[]{scheme});
        }
    }
}
