/*
 * After the init operation runs, sends one start request per vector configuration to a remote
 * business service. For each record, it resolves the entity number and reads the collection, batch
 * size, concurrency and filter settings. It packs them into a parameter map together with a scheme
 * number and the record id. Records without an entity reference are logged and skipped. A failed
 * remote call is logged, and the remaining records are still processed.
 */
package kd.bd.sbd.vector.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 向量配置初始化操作插件
 * <p>
 * 功能：
 * 在初始化按钮操作执行后，获取配置参数并通过 DispatchServiceHelper 调用微服务执行初始化
 */
public class VectorEntityConfigInitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(VectorEntityConfigInitOp.class);

    // 方案编码前缀：vec_init_{实体编码}
    private static final String SCHEME_NUMBER_PREFIX = "vec_init_";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("collection_name");
        e.getFieldKeys().add("batch_size");
        e.getFieldKeys().add("concurrency");
        e.getFieldKeys().add("init_filter");
        e.getFieldKeys().add("init_filter_json_tag");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (DynamicObject config : dataEntities) {
            // Here only a referenced entity object supplies the number; there is no fallback to
            // the field's string value as in the other vector plugins.
            DynamicObject entityObj = config.getDynamicObject("entity");
            String entityName = entityObj == null ? null : entityObj.getString("number");
            if (entityName == null || entityName.isEmpty()) {
                logger.error("向量初始化失败：entity 字段为空, configId={}", config.getPkValue());
                continue;
            }

            String collectionName = config.getString("collection_name");
            int batchSize = config.getInt("batch_size");
            int concurrency = config.getInt("concurrency");
            String initFilter = config.getString("init_filter");
            String initFilterJson = config.getString("init_filter_json_tag");

            // 构建参数对象
            Map<String, Object> paramMap = new HashMap<>(8);
            // vec_init_{实体编码}
            String schemeNumber = SCHEME_NUMBER_PREFIX + entityName;
            paramMap.put("schemeNumber", schemeNumber);
            paramMap.put("entityName", entityName);
            paramMap.put("collectionName", collectionName);
            paramMap.put("batchSize", batchSize);
            paramMap.put("concurrency", concurrency);
            // The key is sent in its text form, so the remote side receives a String whatever type
            // the primary key has.
            paramMap.put("configId", String.valueOf(config.getPkValue()));
            paramMap.put("initFilter", initFilter);
            paramMap.put("initFilterJson", initFilterJson);

            // 调用微服务
            try {
                // The map is the single argument of startInit, and the call's return value is not
                // used.
                DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                        "VectorInitService", "startInit", new Object[]{paramMap});
            } catch (Exception ex) {
                logger.error("向量初始化调用微服务失败, entityName={}, configId={}", entityName, config.getPkValue(), ex);
            }
        }
    }
}
