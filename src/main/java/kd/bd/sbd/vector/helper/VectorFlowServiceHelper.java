/*
 * Keeps a VDB vector collection and a per-entity ES flow index in step with base data rows, where
 * each ES flow record ties a bizId and a groupKey to the text that was embedded and to the
 * vectorId the VDB returned. refreshVector loads the entity's VectorEntityConfig, reads the
 * existing flow records, loads the current rows, and compares the text of each field group. Rows
 * that no longer exist are cleaned up; changed or new rows have their old vectors and flow records
 * removed and are then written again through processBatchWithEsFlow, which builds texts with
 * buildVectorText. The ES record is the only link from a bizId to its vectorIds, so every delete
 * path reads it before removing it. The public methods catch every Exception and only log it, so
 * callers get no failure signal.
 */
package kd.bd.sbd.vector.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.nova.cosmic.store.embedding.vdb.VDBEmbeddingStore;
import kd.ai.nova.cosmic.store.embedding.vdb.VDBEmbeddingStoreConfig;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bd.sbd.vector.helper.config.FieldGroup;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 向量流水业务 Helper 类
 * <p>
 * 负责向量增量刷新核心业务逻辑：
 * <ul>
 *   <li>对比基础资料字段内容与 ES 中记录的文本，判断是否需要刷新向量</li>
 *   <li>差异检测与向量更新</li>
 *   <li>新增场景新建向量</li>
 * </ul>
 */
public class VectorFlowServiceHelper {

    /**
     * Shared logger; every public method reports its start, end and any caught exception through
     * it.
     */
    private static final Log logger = LogFactory.getLog(VectorFlowServiceHelper.class);

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private VectorFlowServiceHelper() {
    }

    // ==================== 索引创建 ====================

    /**
     * 创建向量流水ES索引 + VDB集合
     *
     * @param entityNumber   实体全名，用于构造ES索引名
     * @param collectionName VDB集合名称，若配置为空则跳过
     */
    public static void createVectorFlowIndex(String entityNumber, String collectionName) {
        logger.info("创建向量流水索引和VDB集合开始, entityName={}, collectionName={}", entityNumber, collectionName);
        try {
            // The ES index is created first; if this throws, the VDB step is skipped and the
            // exception is only logged.
            VectorFlowEsHelper.createFlowIndex(entityNumber);

            // A null or empty collection name skips the VDB part, while the ES index is still
            // created.
            if (collectionName != null && !collectionName.isEmpty()) {
                // The collection uses cosine similarity and DEFAULT_DIMENSIONS (1024) for its
                // vector size.
                VDBEmbeddingStoreConfig storeConfig = VDBEmbeddingStoreConfig.builder()
                        .collectionName(collectionName)
                        .dimensions(VectorConst.DEFAULT_DIMENSIONS)
                        .similarity(VectorSimilarity.COSINE)
                        .build();
                VDBClient defaultClient = VDBManager.getDefaultClient();
                // The store is built with the default client and this config; the built instance
                // is not kept, and only the building call is made here.
                VDBEmbeddingStore.builder()
                        .client(defaultClient)
                        .storeConfig(storeConfig)
                        .build();
            }
            logger.info("创建向量流水索引和VDB集合完成, entityName={}", entityNumber);
        } catch (Exception e) {
            logger.error("创建向量流水索引和VDB集合异常, entityName={}", entityNumber, e);
        }
    }

    // ==================== 索引删除 ====================

    /**
     * 删除向量流水ES索引 + VDB集合数据
     *
     * @param entityNumber   实体全名
     * @param collectionName VDB集合名称，若配置为空则跳过
     */
    public static void deleteVectorFlowIndex(String entityNumber, String collectionName) {
        logger.info("删除向量流水索引和VDB集合数据开始, entityName={}, collectionName={}", entityNumber, collectionName);
        try {
            // The ES index is dropped before the VDB data, and removeAll clears the whole named
            // collection rather than only this entity's bizIds.
            VectorFlowEsHelper.deleteFlowIndex(entityNumber);

            if (collectionName != null && !collectionName.isEmpty()) {
                VDBVectorStoreHelper.removeAll(collectionName);
            }
            logger.info("删除向量流水索引和VDB集合数据完成, entityName={}", entityNumber);
        } catch (Exception e) {
            logger.error("删除向量流水索引和VDB集合数据异常, entityName={}", entityNumber, e);
        }
    }

    // ==================== 向量刷新 ====================

    /**
     * 刷新向量数据（主流程）
     * <p>
     * 流程：
     * 1. 查数据：批量获取基础资料主键DO数据
     * 2. 查流水：核对ES流水（bizId + groupKey + vectorId）
     * 3. 判断变更：基础资料text与ES流水text对比，判断是否需要刷新
     * 4. 基础资料已不存在 → 清理对应向量及流水
     * 5. 需要刷新 → 删除旧向量及流水后重新写入
     *
     * @param entityNumber 实体名称
     * @param bizIds       业务主键ID列表
     */
    public static void refreshVector(String entityNumber, List<String> bizIds) {
        // A null or empty list returns before the config lookup, and nothing is logged.
        if (CollectionUtils.isEmpty(bizIds)) {
            return;
        }
        logger.info("刷新向量数据开始, entityName={}, bizIds数量={}", entityNumber, bizIds.size());

        try {
            // 1. 加载实体配置
            VectorEntityConfig config = VectorEntityConfig.build(entityNumber);
            // A missing config throws, but the outer catch only logs it, so no vector or flow
            // record is touched.
            if (config == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("未找到向量化配置：%s",
                        "VectorFlowServiceHelper_0", "bd-sbd-vector", new Object[0]), entityNumber));
            }
            String collectionName = config.getCollectionName();
            List<FieldGroup> fieldGroups = config.getFieldGroups();
            // Joins "id" with every field of every group. It is used only by the generic query
            // branch below.
            String selectFields = buildSelectFields(fieldGroups);

            // 2. 查流水：核对ES流水（bizId + groupKey + vectorId）
            Map<String, List<Map<String, String>>> existingFlowMap =
                    VectorFlowEsHelper.getFlowRecordsByBizIds(entityNumber, bizIds);

            // 批量获取基础资料主键DO数据：配置了 Builder 时用其构建，否则通用查询
            DataBuilder dataBuilder = config.getDataBuilder();
            DynamicObjectCollection rows;
            // The DataBuilder branch does not use selectFields, so the rows it returns must still
            // expose "id" and every group field, because rowMap and buildVectorText read them.
            if (dataBuilder != null) {
                rows = dataBuilder.buildByIds(bizIds);
            } else {
                // Each bizId must parse as a long. One non-numeric id throws
                // NumberFormatException, which the outer catch turns into an aborted batch.
                // Duplicate ids collapse in the set.
                Set<Long> ids = bizIds.stream().map(Long::parseLong).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", ids);
                rows = QueryServiceHelper.query(entityNumber, selectFields, new QFilter[]{idFilter});
            }

            // 构建 bizId -> DO 的映射
            Map<String, DynamicObject> rowMap = new HashMap<>(rows != null ? rows.size() : 1);
            if (rows != null) {
                for (DynamicObject row : rows) {
                    // Rows are keyed by the string form of "id", which must equal the bizId the
                    // caller passed (for example "1001"). Otherwise an existing row looks deleted
                    // and is cleaned up.
                    rowMap.put(row.getString("id"), row);
                }
            }

            // 3. 判断每个bizId是否需要刷新向量
            List<String> bizIdsToCleanup = new ArrayList<>();
            List<DynamicObject> rowsToRefresh = new ArrayList<>();

            for (String bizId : bizIds) {
                DynamicObject row = rowMap.get(bizId);
                // Having no row for the id means the base data is gone, so all of its vectors and
                // flow records are removed.
                if (row == null) {
                    // 该bizId在DO中不存在（已删除）：删除VDB及ES中该bizId所有向量
                    bizIdsToCleanup.add(bizId);
                    continue;
                }

                // 获取ES中该bizId的历史记录
                List<Map<String, String>> existingRecords =
                        existingFlowMap.getOrDefault(bizId, Collections.emptyList());

                // 构建 groupKey→text 映射
                Map<String, String> existingTextMap = new HashMap<>(existingRecords.size());
                for (Map<String, String> record : existingRecords) {
                    // If two records share a groupKey, the later one wins in this map.
                    existingTextMap.put(record.get(VectorConst.ES_FLOW_FIELD_GROUP_KEY),
                            record.get(VectorConst.ES_FLOW_FIELD_TEXT));
                }

                // 4. 比较每个groupKey的text是否变化，有任何一组变化则整行刷新
                boolean needRefresh = existingRecords.isEmpty(); // 无历史记录 → 整行新建
                if (!needRefresh) {
                    for (FieldGroup group : fieldGroups) {
                        String newText = buildVectorText(row, group);
                        String existingText = existingTextMap.get(group.getGroupKey());
                        // Objects.equals treats null as a value. Example with groups A and B: if
                        // ES holds A="red shirt" and no B, and the row now gives A="red shirt" and
                        // B=null, every comparison is equal and the row is skipped. A group that
                        // became empty while ES still holds its text differs, and the row is
                        // refreshed. Records whose groupKey is no longer configured never trigger
                        // a refresh.
                        if (!Objects.equals(newText, existingText)) { // 新增或更新
                            needRefresh = true;
                            break;
                        }
                    }
                }

                if (needRefresh) {
                    rowsToRefresh.add(row);
                } else {
                    logger.info("向量数据未变更，跳过刷新, entityName={}, bizId={}", entityNumber, bizId);
                }
            }

            // 5. 清理已删除记录
            for (String bizId : bizIdsToCleanup) {
                // Cleanup uses the flow records fetched once above. Records without a vectorId
                // still have their ES rows deleted.
                List<Map<String, String>> records =
                        existingFlowMap.getOrDefault(bizId, Collections.emptyList());
                List<String> vectorIdsToDelete = new ArrayList<>(records.size());
                for (Map<String, String> record : records) {
                    String vectorId = record.get(VectorConst.ES_FLOW_FIELD_VECTOR_ID);
                    if (vectorId != null && !vectorId.isEmpty()) {
                        vectorIdsToDelete.add(vectorId);
                    }
                }
                if (!vectorIdsToDelete.isEmpty()) {
                    // VDB vectors are removed before the ES records. If removal throws, the ES
                    // records still hold the vectorIds for a later attempt, and the outer catch
                    // stops the remaining bizIds.
                    VDBVectorStoreHelper.removeByIds(collectionName, vectorIdsToDelete);
                }
                VectorFlowEsHelper.deleteFlowRecordsByBizId(entityNumber, bizId);
            }

            // 6. 删除待刷新记录的旧数据
            int processedCount = 0;
            // Old data for every refreshed row is deleted before any insert. If the insert then
            // fails, those rows have no history, so the next refresh sees them as new and rebuilds
            // them.
            for (DynamicObject row : rowsToRefresh) {
                String bizId = row.getString("id");

                List<Map<String, String>> records =
                        existingFlowMap.getOrDefault(bizId, Collections.emptyList());
                List<String> vectorIdsToDelete = new ArrayList<>(records.size());
                for (Map<String, String> record : records) {
                    String vectorId = record.get(VectorConst.ES_FLOW_FIELD_VECTOR_ID);
                    if (vectorId != null && !vectorId.isEmpty()) {
                        vectorIdsToDelete.add(vectorId);
                    }
                }

                if (!vectorIdsToDelete.isEmpty()) {
                    VDBVectorStoreHelper.removeByIds(collectionName, vectorIdsToDelete);
                }
                VectorFlowEsHelper.deleteFlowRecordsByBizId(entityNumber, bizId);

            }

            // 7. 批量插入新向量
            if (!rowsToRefresh.isEmpty()) {
                // All refreshed rows are written in a single batch call.
                processBatchWithEsFlow(rowsToRefresh, fieldGroups, collectionName, entityNumber);
                // Counts rows, not vectors; one row can yield up to one vector per group.
                processedCount = rowsToRefresh.size();
            }

            // The skipped count is derived. For example, 10 ids with 2 cleaned and 3 refreshed
            // logs 5 skipped.
            logger.info("刷新向量数据完成, entityName={}, 跳过{}条, 刷新{}条, 清理{}条",
                    entityNumber,
                    bizIds.size() - bizIdsToCleanup.size() - rowsToRefresh.size(),
                    processedCount,
                    bizIdsToCleanup.size());
        } catch (Exception e) {
            logger.error("刷新向量数据异常, entityName={}", entityNumber, e);
        }
    }

    // ==================== 基础资料删除时清理向量 ====================

    /**
     * 删除基础资料时清理对应的向量数据
     * <p>
     * 根据bizId查询ES流水获取vectorId，删除VDB中对应向量，再删除ES流水记录
     *
     * @param entityNumber 实体名称
     * @param bizIds       业务主键ID列表
     */
    public static void deleteVectorOnDelete(String entityNumber, List<String> bizIds) {
        // A null or empty list returns without looking up the config.
        if (CollectionUtils.isEmpty(bizIds)) {
            return;
        }
        logger.info("删除基础资料时清理向量数据开始, entityName={}, bizIds数量={}", entityNumber, bizIds.size());

        try {
            // The config is needed here only for the collection name. A missing config is thrown
            // and then only logged.
            VectorEntityConfig config = VectorEntityConfig.build(entityNumber);
            if (config == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("未找到向量化配置：%s",
                        "VectorFlowServiceHelper_0", "bd-sbd-vector", new Object[0]), entityNumber));
            }
            String collectionName = config.getCollectionName();
            int deletedCount = 0;

            for (String bizId : bizIds) {
                // 根据bizId查询ES流水获取所有vectorId
                List<String> vectorIdsToDelete = VectorFlowEsHelper.getVectorIdsByBizId(entityNumber, bizId);
                if (!vectorIdsToDelete.isEmpty()) {
                    VDBVectorStoreHelper.removeByIds(collectionName, vectorIdsToDelete);
                }
                VectorFlowEsHelper.deleteFlowRecordsByBizId(entityNumber, bizId);
                // Counts every bizId that was processed, including ids that had no vectors.
                deletedCount++;
            }

            logger.info("删除基础资料时清理向量数据完成, entityName={}, 清理{}条", entityNumber, deletedCount);
        } catch (Exception e) {
            logger.error("删除基础资料时清理向量数据异常, entityName={}", entityNumber, e);
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 处理一批数据（新建 / 更新存量）
     * <p>
     * 按FieldGroup分组构建text，批量写入VDB，并保存ES流水
     *
     * @param rows           当前批次数据
     * @param fieldGroups    分组配置（含groupKey）
     * @param collectionName VDB集合名称
     * @param entityNumber   实体名称
     */
    private static void processBatchWithEsFlow(List<DynamicObject> rows, List<FieldGroup> fieldGroups,
                                               String collectionName, String entityNumber) throws Exception {

        // texts, metadataList and historyInfoList are filled in the same order, so index i of each
        // refers to the same row and group.
        List<String> texts = new ArrayList<>();
        List<Map<String, Object>> metadataList = new ArrayList<>();
        List<String[]> historyInfoList = new ArrayList<>();

        for (DynamicObject row : rows) {
            String bizId = row.getString("id");
            for (FieldGroup group : fieldGroups) {
                String text = buildVectorText(row, group);
                // Groups whose text is null are skipped, so a row can produce fewer vectors than
                // there are groups, or none at all.
                if (text != null && !text.isEmpty()) {
                    Map<String, Object> metadata = new HashMap<>(4);
                    metadata.put(VectorConst.META_BIZ_ID, bizId);
                    metadata.put(VectorConst.META_GROUP_KEY, group.getGroupKey());
                    metadata.put(VectorConst.META_TEXT, text);

                    texts.add(text);
                    metadataList.add(metadata);
                    historyInfoList.add(new String[]{bizId, group.getGroupKey(), text});
                }
            }
        }

        // When no group produced text, neither the VDB nor ES is called.
        if (texts.isEmpty()) {
            return;
        }

        // Returns the new vector ids, which are passed to batchSaveFlowRecords alongside
        // historyInfoList, whose entries were added in the same order as texts.
        List<String> vectorIds = VDBVectorStoreHelper.addAll(collectionName, texts, metadataList);

        logger.info("向量批量写入完成, collectionName={}, 写入{}条", collectionName, texts.size());

        // The flow records are written only after the VDB write succeeds. An exception from either
        // call propagates to refreshVector's catch.
        VectorFlowEsHelper.batchSaveFlowRecords(entityNumber, historyInfoList, vectorIds);
    }


    /**
     * 根据FieldGroup构建拼接文本语句
     *
     * @param row   基础资料数据行
     * @param group 分组配置
     * @return 拼接后的文本，多字段之间以空格分隔；若所有字段均为空返回null
     */
    private static String buildVectorText(DynamicObject row, FieldGroup group) {
        StringBuilder sb = new StringBuilder();
        // Fields are read in their configured order, so reordering them changes the text and
        // triggers a refresh.
        for (String field : group.getFields()) {
            Object val = row.get(field);
            if (val != null) {
                // Values are trimmed, and blank values are dropped. For example, name="  Bolt ",
                // spec=null and model="M6" give "Bolt M6".
                String strVal = val.toString().trim();
                if (!strVal.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(strVal);
                }
            }
        }
        // Returns null rather than "" so that an empty group compares equal to a group with no ES
        // record.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * 构建查询字段字符串：id 加上各分组字段（去重）
     */
    private static String buildSelectFields(List<FieldGroup> fieldGroups) {
        // Starts with "id" because rowMap keys on it. The LinkedHashSet drops repeated fields and
        // keeps first-seen order, so groups [name, spec] and [name, model] give
        // "id,name,spec,model".
        StringBuilder sb = new StringBuilder("id");
        Set<String> fieldSet = new LinkedHashSet<>();
        for (FieldGroup group : fieldGroups) {
            fieldSet.addAll(group.getFields());
        }
        for (String field : fieldSet) {
            sb.append(",").append(field);
        }
        return sb.toString();
    }
}
