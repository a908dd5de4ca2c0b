/*
 * Reads and writes two kinds of vector-database collections through VDBClient. Per-entity flow
 * collections hold bizId, vectorId, groupKey and text rows keyed by "bizId_groupKey". Per-model
 * embedding caches are keyed by the MD5 hex of the text and store the vector as a JSON array
 * string. Every public method opens the default client in try-with-resources, so it is closed on
 * each call; most check existsCollection first and return empty, null or nothing when the
 * collection is absent, while the write paths create it on demand. Rows appended on write must
 * follow the field order built by buildCollectionMeta or buildEmbCacheCollectionMeta. Errors are
 * logged; only batchSaveFlowRecords and fullTextSearch rethrow them as KDBizException.
 */
package kd.bd.sbd.vector.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.nova.core.data.document.Metadata;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.TokenizeType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量流水记录 Helper 类。
 * <p>
 * 集合命名规则：vec_flow_{entityName.replace(".", "_")}<br>
 * 文档字段（bizId, vectorId, groupKey, text）。<br>
 * <p>
 * _id 字段为 VDB 内置主键，固定配置为 IdFieldMeta(DataType.STRING)。<br>
 * _id 的值由入库数据控制：设计为 {@code "bizId_groupKey"} 格式。
 */
public class VectorFlowEsHelper {

    private static final Log logger = LogFactory.getLog(VectorFlowEsHelper.class);

    static final String FIELD_BIZ_ID = "bizId";
    static final String FIELD_VECTOR_ID = "vectorId";
    static final String FIELD_GROUP_KEY = "groupKey";
    static final String FIELD_TEXT = "text";
    /**
     * "_score" is not declared by buildCollectionMeta; it is only read back from full-text query
     * results in fullTextSearch as the match score.
     */
    static final String FIELD_SCORE = "_score";

    /**
     * Projection shared by getFlowRecordsByBizIds and fullTextSearch; it leaves out the built-in
     * _id.
     */
    static final String[] ALL_FIELDS = new String[]{
            FIELD_BIZ_ID, FIELD_VECTOR_ID, FIELD_GROUP_KEY, FIELD_TEXT
    };

    /**
     * All members are static, so the class is never instantiated.
     */
    private VectorFlowEsHelper() {
    }

    // ==================== 流水集合管理 ====================

    /**
     * 创建向量流水集合。如果集合已存在则跳过。
     *
     * @param entityName 实体名称
     */
    public static void createFlowIndex(String entityName) {
        // getFlowIndexName runs outside the try, so a null entityName throws NullPointerException
        // to the caller instead of being logged; the other methods that call it before their try
        // behave the same way.
        String collectionName = getFlowIndexName(entityName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            // Only existence is checked, not the schema, so a later change to buildCollectionMeta
            // does not alter a collection that already exists.
            if (client.existsCollection(collectionName)) {
                logger.info("向量流水集合已存在, 跳过创建, collectionName={}", collectionName);
                return;
            }

            CollectionMeta meta = buildCollectionMeta(collectionName);
            client.createCollection(meta);
            logger.info("向量流水集合创建成功, collectionName={}", collectionName);
        } catch (Exception e) {
            // The exception is swallowed, so callers cannot tell a failed create from a skipped
            // one.
            logger.error("向量流水集合创建失败, collectionName={}", collectionName, e);
        }
    }

    /**
     * 删除向量流水集合。如果集合不存在则跳过。
     *
     * @param entityName 实体名称
     */
    public static void deleteFlowIndex(String entityName) {
        String collectionName = getFlowIndexName(entityName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            if (!client.existsCollection(collectionName)) {
                logger.info("向量流水集合不存在, 跳过删除, collectionName={}", collectionName);
                return;
            }
            // Dropping removes every flow record of the entity along with the collection.
            client.dropCollection(collectionName);
            logger.info("向量流水集合删除成功, collectionName={}", collectionName);
        } catch (Exception e) {
            logger.error("向量流水集合删除失败, collectionName={}", collectionName, e);
        }
    }

    // ==================== 流水记录操作 ====================

    /**
     * 批量写入向量流水记录。使用 _id 字段（值为 bizId_groupKey）作为文档主键。
     *
     * @param entityName      实体名称
     * @param historyInfoList History 信息列表（bizId, groupKey, text）
     * @param vectorIds       向量ID列表
     */
    public static void batchSaveFlowRecords(String entityName, List<String[]> historyInfoList,
                                            List<String> vectorIds) {
        // A null or empty list returns before any client is opened, so no collection is created
        // either.
        if (historyInfoList == null || historyInfoList.isEmpty()) {
            return;
        }

        String collectionName = getFlowIndexName(entityName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            ensureCollection(client, collectionName);

            // The metadata is rebuilt locally rather than read from the server; it must match the
            // existing collection's schema for the positional rows below to land in the right
            // fields.
            CollectionMeta meta = buildCollectionMeta(collectionName);
            CollectionData data = new CollectionData(meta, historyInfoList.size());

            for (int i = 0; i < historyInfoList.size(); i++) {
                String[] info = historyInfoList.get(i);
                // Elements 0 and 1 are required; an array shorter than two throws inside the try
                // and surfaces as KDBizException, while a missing or null text becomes "".
                String bizId = info[0];
                String groupKey = info[1];
                String text = info.length > 2 && info[2] != null ? info[2] : "";
                // vectorIds is matched to historyInfoList by position; a null or shorter list
                // stores "" for the missing entries, which getVectorIdsByBizId later skips.
                String vectorId = (vectorIds != null && i < vectorIds.size()) ? vectorIds.get(i) : "";
                // For example, bizId "1001" and groupKey "title" give the primary key
                // "1001_title".
                String docId = bizId + "_" + groupKey;

                // 数据列顺序必须与 buildCollectionMeta 中字段定义顺序一致：
                // _id, bizId, vectorId, groupKey, text
                data.append(new Object[]{docId, bizId, vectorId, groupKey, text});
            }

            // The whole batch goes in one insert call.
            client.insert(data);
            logger.info("向量流水记录批量保存成功, entityName={}, 记录数={}", entityName, historyInfoList.size());
        } catch (Exception e) {
            logger.error("向量流水记录批量保存失败, entityName={}", entityName, e);
            // Only the message is carried into KDBizException; the full stack trace is in the log
            // above.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 根据 bizId 列表批量查询流水记录，一次 VDB 查询完成。
     *
     * @param entityName 实体名称
     * @param bizIds     业务ID列表
     * @return Map&lt;bizId, 记录列表&gt;，每条记录含 vectorId、groupKey、text 字段
     */
    public static Map<String, List<Map<String, String>>> getFlowRecordsByBizIds(String entityName,
                                                                                  List<String> bizIds) {
        // The result map is never null; a bizId with no rows is simply absent from it.
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        if (bizIds == null || bizIds.isEmpty()) {
            return result;
        }

        String collectionName = getFlowIndexName(entityName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            if (!client.existsCollection(collectionName)) {
                return result;
            }

            // One IN filter covers every bizId, so a single query serves the whole list.
            Filter filter = Filter.in(FIELD_BIZ_ID, bizIds.toArray());

            // Offset 0 with limit ES_MAX_QUERY_SIZE applies to all bizIds combined, so rows beyond
            // that limit are not returned.
            QueryParameters params = new QueryParameters(collectionName, 0, VectorConst.ES_MAX_QUERY_SIZE, ALL_FIELDS, filter);
            CollectionData data = client.query(params);

            for (int i = 0; i < data.size(); i++) {
                // bizId is not passed through safeStr, so a null value becomes a null key, which
                // HashMap accepts.
                String bizId = data.getString(i, FIELD_BIZ_ID);
                String vectorId = safeStr(data.getString(i, FIELD_VECTOR_ID));
                String groupKey = safeStr(data.getString(i, FIELD_GROUP_KEY));
                String text = safeStr(data.getString(i, FIELD_TEXT));

                // The literal keys equal the FIELD_ constants' values; callers read records by
                // these strings.
                Map<String, String> record = new HashMap<>(3);
                record.put("vectorId", vectorId);
                record.put("groupKey", groupKey);
                record.put("text", text);

                // Rows are grouped by bizId in the order the query returns them.
                result.computeIfAbsent(bizId, k -> new ArrayList<>()).add(record);
            }
        } catch (Exception e) {
            // On failure, whatever was grouped before the exception is still returned.
            logger.error("向量流水记录批量查询失败, entityName={}", entityName, e);
        }
        return result;
    }

    /**
     * 根据 bizId 查询所有关联的 vectorId
     *
     * @param entityName 实体名称
     * @param bizId      业务ID
     * @return vectorId 列表
     */
    public static List<String> getVectorIdsByBizId(String entityName, String bizId) {
        List<String> vectorIds = new ArrayList<>();
        String collectionName = getFlowIndexName(entityName);

        try (VDBClient client = VDBManager.getDefaultClient()) {
            if (!client.existsCollection(collectionName)) {
                return vectorIds;
            }

            Filter filter = Filter.equal(FIELD_BIZ_ID, bizId);
            // Only vectorId is projected, because nothing else is read from the rows.
            QueryParameters params = new QueryParameters(collectionName, 0, VectorConst.ES_MAX_QUERY_SIZE,
                    new String[]{FIELD_VECTOR_ID}, filter);
            CollectionData data = client.query(params);

            for (int i = 0; i < data.size(); i++) {
                String vectorId = data.getString(i, FIELD_VECTOR_ID);
                // Null or empty ids, such as rows saved without a matching vectorIds entry, are
                // left out.
                if (vectorId != null && !vectorId.isEmpty()) {
                    vectorIds.add(vectorId);
                }
            }
        } catch (Exception e) {
            logger.error("向量流水记录查询失败, entityName={}, bizId={}", entityName, bizId, e);
        }
        return vectorIds;
    }

    // ==================== 搜索 ====================

    /**
     * 全文检索。每次调用获取一个 VDBClient，用完关闭。
     *
     * @param entityName 实体名称
     * @param keyword    关键词
     * @param size       最大返回条数
     * @return 匹配结果列表（复用 MatchResult 类）
     */
    public static List<MatchResult> fullTextSearch(String entityName, String keyword, int size) {
        List<MatchResult> result = new ArrayList<>();
        // A null or empty keyword returns before any client is opened.
        if (StringUtils.isEmpty(keyword)) {
            return result;
        }

        String collectionName = getFlowIndexName(entityName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            if (!client.existsCollection(collectionName)) {
                return result;
            }

            // A requested size above ES_MAX_QUERY_SIZE is cut to that constant; smaller values
            // pass through unchanged.
            int searchSize = Math.min(size, VectorConst.ES_MAX_QUERY_SIZE);
            // The keyword is matched against the tokenized text field using the same DEFAULT
            // tokenizer the collection was built with.
            Filter filter = Filter.textMatch(FIELD_TEXT, keyword, TokenizeType.DEFAULT);

            QueryParameters params = new QueryParameters(collectionName, 0, searchSize,
                    ALL_FIELDS, filter);
            CollectionData data = client.query(params);

            logger.debug("向量流水记录查询, dataSize={}", data != null ? data.size() : 0);
            for (int i = 0; i < data.size(); i++) {
                String bizId = safeStr(data.getString(i, FIELD_BIZ_ID));
                String groupKey = safeStr(data.getString(i, FIELD_GROUP_KEY));
                String text = safeStr(data.getString(i, FIELD_TEXT));
                String vectorId = safeStr(data.getString(i, FIELD_VECTOR_ID));
                // The float score is widened to double for MatchResult.
                double score = data.getFloat(i, FIELD_SCORE);

                // vectorId becomes MatchResult's id, while bizId, groupKey and text travel in the
                // metadata, so callers can link a hit back to its business record.
                Metadata metadata = new Metadata();
                metadata.put(FIELD_BIZ_ID, bizId);
                metadata.put(FIELD_GROUP_KEY, groupKey);
                metadata.put(FIELD_TEXT, text);

                result.add(new MatchResult(vectorId, score, text, metadata));
            }

            logger.info("全文检索完成, entityName={}, keyword={}, returned={}", entityName, keyword, result.size());
        } catch (Exception e) {
            logger.error("全文检索失败, entityName={}, keyword={}", entityName, keyword, e);
            // Unlike the lookup methods, search failures are rethrown as KDBizException.
            throw new KDBizException(e.getMessage());
        }
        return result;
    }

    // ==================== 删除 ====================

    /**
     * 根据 bizId 删除所有关联的流水记录。
     *
     * @param entityName 实体名称
     * @param bizId      业务ID
     */
    public static void deleteFlowRecordsByBizId(String entityName, String bizId) {
        String collectionName = getFlowIndexName(entityName);

        try (VDBClient client = VDBManager.getDefaultClient()) {
            if (!client.existsCollection(collectionName)) {
                logger.info("向量流水集合不存在, 跳过删除, collectionName={}", collectionName);
                return;
            }

            Filter filter = Filter.equal(FIELD_BIZ_ID, bizId);
            // The delete call returns the number of removed rows, which is only logged.
            long deleted = client.delete(collectionName, filter);
            logger.info("向量流水记录删除完成, entityName={}, bizId={}, deleted={}", entityName, bizId, deleted);
        } catch (Exception e) {
            // Failures are swallowed, so callers get no signal that records may remain.
            logger.error("向量流水记录删除失败, entityName={}, bizId={}", entityName, bizId, e);
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 构建向量流水集合名称。
     *
     * @param entityName 实体名称
     * @return 集合名称
     */
    public static String getFlowIndexName(String entityName) {
        // Dots become underscores, e.g. entity "kd.bd.material" maps to "vec_flow_kd_bd_material".
        return "vec_flow_" + entityName.replace(".", "_");
    }

    /**
     * 获取向量缓存集合名称。
     *
     * @param modelName 模型名称
     * @return 集合名称，格式：vec_emb_cache_{modelName.replace(".", "_")}
     */
    public static String getEmbCacheIndexName(String modelName) {
        // Same scheme as getFlowIndexName, e.g. model "model.a" maps to "vec_emb_cache_model_a".
        return "vec_emb_cache_" + modelName.replace(".", "_");
    }

    /**
     * 从向量缓存中查询向量。
     * <p>
     * 使用 text 的 MD5 哈希值作为 _id（文档主键），未命中时返回 null。
     *
     * @param text       文本内容
     * @param modelName  模型名称
     * @return 向量数组，未命中返回 null
     */
    public static float[] getCachedVector(String text, String modelName) {
        String collectionName = getEmbCacheIndexName(modelName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            if (!client.existsCollection(collectionName)) {
                return null;
            }

            String docId = computeCacheDocId(text);
            // The lookup is by the built-in _id, and the limit below is 1 because a hash
            // identifies at most one cached text.
            Filter filter = Filter.equal("_id", docId);

            String[] fields = {"vector"};
            QueryParameters params = new QueryParameters(collectionName, 0, 1, fields, filter);
            CollectionData data = client.query(params);

            // An empty query result is a cache miss; callers get null, just as when the collection
            // is missing.
            if (data == null || data.size() <= 0) {
                return null;
            }

            String vectorJson = data.getString(0, "vector");
            if (vectorJson == null || vectorJson.isEmpty()) {
                return null;
            }

            // The stored JSON array is parsed back into floats element by element, mirroring how
            // writeCachedVector serialized it.
            JSONArray arr = JSON.parseArray(vectorJson);
            float[] vector = new float[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                vector[i] = arr.getFloatValue(i);
            }

            // Only the text length is logged, not the text itself.
            logger.info("向量缓存命中, modelName={}, text长度={}", modelName, text.length());
            return vector;
        } catch (Exception e) {
            // Any error, including a JSON parse failure, is reported as a miss, so callers see
            // null either way.
            logger.warn("向量缓存查询失败, 降级为直接模型调用, modelName={}", modelName, e);
            return null;
        }
    }

    /**
     * 批量从向量缓存中查询向量。
     * <p>
     * 一次 VDB 查询替代逐条文本查询，用 IN 条件批量匹配 _id（text 的 MD5 哈希）。
     * 未命中的文本不在返回 Map 中。
     *
     * @param texts      文本列表
     * @param modelName  模型名称
     * @return Map<原始文本下标, 向量>，未命中的文本不在其中
     */
    public static Map<Integer, float[]> batchGetCachedVectors(List<String> texts, String modelName) {
        Map<Integer, float[]> result = new HashMap<>();
        if (texts == null || texts.isEmpty()) {
            return result;
        }

        String collectionName = getEmbCacheIndexName(modelName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            if (!client.existsCollection(collectionName)) {
                return result;
            }

            List<String> docIds = new ArrayList<>(texts.size());
            // Duplicate texts hash to the same docId, so the map keeps only the last index: for
            // texts ["a","b","a"] a hit for "a" is stored under index 2 only.
            Map<String, Integer> docIdToIndex = new HashMap<>(texts.size());
            for (int i = 0; i < texts.size(); i++) {
                String docId = computeCacheDocId(texts.get(i));
                docIds.add(docId);
                docIdToIndex.put(docId, i);
            }

            Filter filter = Filter.in("_id", docIds.toArray());
            // _id is projected so each returned row can be mapped back to its text index.
            String[] fields = {"vector", "_id"};
            // The limit equals the number of requested ids, enough for every distinct hit.
            QueryParameters params = new QueryParameters(collectionName, 0, docIds.size(), fields, filter);
            CollectionData data = client.query(params);

            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    String id = data.getString(i, "_id");
                    String vectorJson = data.getString(i, "vector");
                    Integer idx = docIdToIndex.get(id);
                    // Rows whose id maps to no requested text, or whose vector string is empty,
                    // are skipped and stay misses.
                    if (idx != null && vectorJson != null && !vectorJson.isEmpty()) {
                        JSONArray arr = JSON.parseArray(vectorJson);
                        float[] vector = new float[arr.size()];
                        for (int j = 0; j < arr.size(); j++) {
                            vector[j] = arr.getFloatValue(j);
                        }
                        result.put(idx, vector);
                    }
                }
            }
        } catch (Exception e) {
            // On failure, hits parsed before the exception remain in the returned map.
            logger.warn("批量向量缓存查询失败, 降级为直接模型调用, modelName={}", modelName, e);
        }
        return result;
    }

    /**
     * 将向量写入缓存。
     * <p>
     * 使用 text 的 MD5 哈希值作为 _id（文档主键）写入。
     * 向量以 JSON 数组字符串存储在 {@code vector} 字段中。
     * 缓存写入失败不影响业务。
     *
     * @param text       文本内容
     * @param modelName  模型名称
     * @param vector     向量数组
     */
    public static void writeCachedVector(String text, String modelName, float[] vector) {
        String collectionName = getEmbCacheIndexName(modelName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            // The cache collection is created on first write, so reads before any write find no
            // collection and return misses.
            ensureEmbCacheCollection(client, collectionName);

            // The same text always yields the same _id, so reads in getCachedVector and
            // batchGetCachedVectors find it by hashing their text the same way.
            String docId = computeCacheDocId(text);

            // A null vector throws NullPointerException here, which the catch below logs as a
            // failed cache write.
            JSONArray vectorArr = new JSONArray(vector.length);
            for (float v : vector) {
                vectorArr.add(v);
            }

            // The local metadata must match the collection's fields for the positional row to map
            // correctly.
            CollectionMeta meta = buildEmbCacheCollectionMeta(collectionName);
            CollectionData data = new CollectionData(meta, 1);
            // 数据列顺序：_id, text, modelName, vector
            data.append(new Object[]{docId, text, modelName, vectorArr.toJSONString()});
            client.insert(data);

            logger.info("向量缓存写入成功, modelName={}, text长度={}", modelName, text.length());
        } catch (Exception e) {
            logger.warn("向量缓存写入失败, 不影响业务, modelName={}", modelName, e);
        }
    }

    /**
     * 批量将向量写入缓存。
     * <p>
     * 用 VDB 批量插入替代逐条写入。
     *
     * @param texts       文本列表
     * @param modelName   模型名称
     * @param vectors     向量列表（下标与 texts 对应）
     * @param missIndices 需要写入缓存的下标集合
     */
    public static void batchWriteCachedVectors(List<String> texts, String modelName,
                                                 List<float[]> vectors, Set<Integer> missIndices) {
        // Nothing is written when there are no miss indices, and no collection is created.
        if (missIndices == null || missIndices.isEmpty()) {
            return;
        }

        String collectionName = getEmbCacheIndexName(modelName);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            ensureEmbCacheCollection(client, collectionName);

            CollectionMeta meta = buildEmbCacheCollectionMeta(collectionName);
            // Capacity is the number of requested indices; skipped indices make the actual row
            // count smaller.
            CollectionData data = new CollectionData(meta, missIndices.size());

            for (Integer idx : missIndices) {
                // Indices past either list, or pointing at a null vector, are skipped; a negative
                // index makes get throw, which the catch logs.
                if (idx < texts.size() && idx < vectors.size() && vectors.get(idx) != null) {
                    String text = texts.get(idx);
                    String docId = computeCacheDocId(text);

                    JSONArray vectorArr = new JSONArray(vectors.get(idx).length);
                    for (float v : vectors.get(idx)) {
                        vectorArr.add(v);
                    }

                    data.append(new Object[]{docId, text, modelName, vectorArr.toJSONString()});
                }
            }

            client.insert(data);
            // The logged count is the number of requested indices, which can exceed the rows
            // actually appended.
            logger.info("批量向量缓存写入成功, modelName={}, 记录数={}", modelName, missIndices.size());
        } catch (Exception e) {
            logger.warn("批量向量缓存写入失败, 不影响业务, modelName={}", modelName, e);
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 计算文本的 MD5 哈希值，用于作为 VDB 文档 _id。
     * <p>
     * 固定长度 32 字符（MD5 十六进制）。
     *
     * @param text 文本内容
     * @return 32 字符十六进制 MD5 字符串
     */
    static String computeCacheDocId(String text) {
        try {
            // MD5 is requested from the standard MessageDigest provider; a null text throws
            // NullPointerException at getBytes, which is not caught here.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x on a Byte prints negative values as unsigned, e.g. (byte) -1 gives "ff", so
                // each of the 16 digest bytes adds two lowercase hex digits, making 32 in total.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 在 Java 平台永远不会缺失，此处仅为编译通过
            throw new IllegalStateException("MD5 algorithm not available", e);
        }
    }

    /**
     * 确保向量缓存集合存在，不存在则创建。
     *
     * @param client          VDB 客户端
     * @param collectionName  集合名称
     */
    private static void ensureEmbCacheCollection(VDBClient client, String collectionName) {
        // Used by both cache-write methods; the schema comes from buildEmbCacheCollectionMeta, so
        // a new collection matches the rows they append.
        if (!client.existsCollection(collectionName)) {
            CollectionMeta meta = buildEmbCacheCollectionMeta(collectionName);
            client.createCollection(meta);
            logger.info("向量缓存集合自动创建成功, collectionName={}", collectionName);
        }
    }

    /**
     * 构建向量缓存集合元数据。
     * <p>
     * 字段：
     * <ul>
     *   <li>_id：IdFieldMeta(DataType.STRING) — 内置主键，值为 text 的 MD5 哈希</li>
     *   <li>text：TEXT 类型 — 原始文本</li>
     *   <li>modelName：STRING(128) — 模型名称</li>
     *   <li>vector：STRING(32768) — 向量 JSON 字符串</li>
     * </ul>
     *
     * @param collectionName 集合名称
     * @return CollectionMeta
     */
    private static CollectionMeta buildEmbCacheCollectionMeta(String collectionName) {
        CollectionMeta meta = new CollectionMeta();
        meta.setName(collectionName);
        // Field order here fixes the row layout _id, text, modelName, vector that both cache-write
        // methods append.
        meta.addField(new IdFieldMeta(DataType.STRING));
        meta.addField(FieldMeta.text("text", TokenizeType.DEFAULT));
        meta.addField(FieldMeta.string("modelName", 128));
        // The vector's JSON text must fit within the 32768 length declared for this field.
        meta.addField(FieldMeta.string("vector", 32768));
        return meta;
    }

    /**
     * Creates the flow collection when missing; used only by batchSaveFlowRecords, while
     * createFlowIndex checks existence itself.
     */
    private static void ensureCollection(VDBClient client, String collectionName) {
        if (!client.existsCollection(collectionName)) {
            CollectionMeta meta = buildCollectionMeta(collectionName);
            client.createCollection(meta);
            logger.info("向量流水集合自动创建成功, collectionName={}", collectionName);
        }
    }

    /**
     * 构建集合元数据。
     * <p>
     * 字段设计：
     * <ul>
     *   <li>_id（STRING类型）：VDB 内置主键，值为 {@code "bizId_groupKey"}</li>
     *   <li>bizId（64）：业务ID</li>
     *   <li>vectorId（128）：向量ID</li>
     *   <li>groupKey（255）：分组Key</li>
     *   <li>text（TEXT）：原始文本，支持全文检索</li>
     * </ul>
     *
     * @param collectionName 集合名称
     * @return CollectionMeta
     */
    private static CollectionMeta buildCollectionMeta(String collectionName) {
        CollectionMeta meta = new CollectionMeta();
        meta.setName(collectionName);
        // Field order here fixes the row layout _id, bizId, vectorId, groupKey, text that
        // batchSaveFlowRecords appends.
        meta.addField(new IdFieldMeta(DataType.STRING));
        meta.addField(FieldMeta.string(FIELD_BIZ_ID, 64));
        meta.addField(FieldMeta.string(FIELD_VECTOR_ID, 128));
        meta.addField(FieldMeta.string(FIELD_GROUP_KEY, 255));
        // text is the only tokenized field, which is what fullTextSearch's textMatch filter
        // queries.
        meta.addField(FieldMeta.text(FIELD_TEXT, TokenizeType.DEFAULT));
        return meta;
    }

    /**
     * Turns null column values into "", so records and metadata never carry null strings.
     */
    private static String safeStr(String val) {
        return val != null ? val : "";
    }
}
