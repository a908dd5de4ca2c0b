/*
 * Turns text into vectors with an OpenAI-compatible embedding model and stores, searches and
 * deletes them in a VDB collection; it also runs the entity-driven search-then-filter-then-score
 * flow and builds display text for auxiliary-property groups. Writes and query lookups both
 * L2-normalize each vector before it reaches the store. The store is rebuilt on every call, while
 * the model settings are parsed once and then shared by all threads through a volatile field. The
 * scored search resolves a VectorEntityConfig, searches VDB or ES, keeps the best hit per bizId,
 * lets the config's DataFilter load database rows, and ranks the rows by a weighted mean of the
 * config's DataScorers. The auxiliary-property methods read two value tables and one property
 * table, then assemble "name:value" pairs in memory.
 */
package kd.bd.sbd.vector.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.core.data.document.Metadata;
import kd.ai.nova.core.data.embedding.Embedding;
import kd.ai.nova.core.data.segment.TextSegment;
import kd.ai.nova.core.model.embedding.EmbeddingModel;
import kd.ai.nova.core.model.provider.openai.OpenAiEmbeddingModel;
import kd.ai.nova.core.store.embedding.EmbeddingMatch;
import kd.ai.nova.core.store.embedding.EmbeddingSearchRequest;
import kd.ai.nova.core.store.embedding.filter.Filter;
import kd.ai.nova.core.store.embedding.filter.MetadataFilterBuilder;
import kd.ai.nova.cosmic.chat.AiccModelParser;
import kd.ai.nova.cosmic.store.embedding.vdb.VDBEmbeddingStore;
import kd.ai.nova.cosmic.store.embedding.vdb.VDBEmbeddingStoreConfig;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bd.sbd.vector.helper.config.ScorerResult;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.helper.config.filter.DataFilter;
import kd.bd.sbd.vector.helper.config.scorer.DataScorer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * VDB向量库操作Helper
 * <p>提供单条添加、批量添加、相似性检索、删除和清空接口</p>
 */
public class VDBVectorStoreHelper {

    /**
     * LOGGER
     */
    private static Log logger = LogFactory.getLog(VDBVectorStoreHelper.class);

    /**
     * 向量化模型配置的缓存, 避免重复解析AICC模型信息
     */
    private static volatile ModelOptions cachedModelOptions;

    /**
     * 添加单条向量化数据
     *
     * @param collectionName 集合名称
     * @param text           文本内容
     * @param metadata       元数据
     * @return 存储后的ID
     */
    public static String add(String collectionName, String text, Map<String, Object> metadata) {
        // Each call builds a new store and a new model client, so nothing is shared or cached here
        // apart from the parsed model options.
        VDBEmbeddingStore store = getStore(collectionName);
        EmbeddingModel model = getEmbeddingModel();
        // The vector is normalized to unit length before storing, so it matches the normalized
        // query vectors that search builds.
        Embedding embedding = normalize(model.embed(text).content());
        logger.info("Embedding text: " + text);
        // 构建Metadata
        Metadata meta = metadata != null ? Metadata.from(metadata) : new Metadata();
        // 构建TextSegment
        TextSegment segment = TextSegment.textSegment(text, meta);
        // The text goes in the TextSegment next to its vector, which is why search can return
        // match.embedded().text() later.
        return store.add(embedding, segment);
    }

    /**
     * 批量添加向量化数据
     *
     * @param collectionName 集合名称
     * @param texts          文本内容列表
     * @param metadataList   元数据列表
     * @return 存储后的ID列表
     */
    public static List<String> addAll(String collectionName, List<String> texts,
                                      List<Map<String, Object>> metadataList) {
        // A null or empty list returns before any store or model is built, so an empty batch costs
        // no remote calls.
        if (texts == null || texts.isEmpty()) {
            return Collections.emptyList();
        }
        VDBEmbeddingStore store = getStore(collectionName);
        EmbeddingModel model = getEmbeddingModel();
        List<Embedding> embeddings = new ArrayList<>(texts.size());
        List<TextSegment> segments = new ArrayList<>(texts.size());

        // 批量Embedding
        long embedStart = System.currentTimeMillis();
        // Texts are embedded one call at a time, so the time logged below grows with the number of
        // texts.
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i);
            Embedding embedding = normalize(model.embed(text).content());
            embeddings.add(embedding);

            // Metadata is paired with texts by index. If metadataList is shorter, the extra texts
            // get empty Metadata, and extra metadata entries are ignored; for example 3 texts with
            // 2 maps give the third text no metadata.
            Metadata meta = (metadataList != null && i < metadataList.size())
                    ? Metadata.from(metadataList.get(i)) : new Metadata();
            segments.add(TextSegment.textSegment(text, meta));
        }
        long embedCost = System.currentTimeMillis() - embedStart;
        logger.info("Embedding完成, collectionName={}, 共{}条, 耗时{}ms",
                collectionName, texts.size(), embedCost);

        // The vectors and segments lists have the same length and order, which is what pairs each
        // vector with its segment in the store.
        return store.addAll(embeddings, segments);
    }

    /**
     * 相似性检索 — 使用默认maxResults(5)和minScore(0.85)
     */
    public static List<MatchResult> search(String collectionName, String query) {
        // The defaults come from VectorConst, and no metadata filter is applied.
        return search(collectionName, query, VectorConst.DEFAULT_MAX_RESULT, VectorConst.DEFAULT_MIN_SCORE);
    }

    /**
     * 相似性检索 — 使用默认过滤条件
     */
    public static List<MatchResult> search(String collectionName, String query,
                                           int maxResults, double minScore) {
        return search(collectionName, query, maxResults, minScore, null);
    }

    /**
     * 相似性检索
     */
    public static List<MatchResult> search(String collectionName, String query, int maxResults,
                                           double minScore, Map<String, String> metadataFilters) {
        VDBEmbeddingStore store = getStore(collectionName);
        EmbeddingModel model = getEmbeddingModel();

        // 带缓存的向量化， 命中缓存直接返回向量，未命中则调用模型并写入缓存
        Embedding queryEmbedding = embedWithCache(query, model);
        // A maxResults of 0 falls back to VectorConst.DEFAULT_MAX_RESULT; any other value,
        // negative ones included, is passed to the request unchanged.
        int fetchSize = maxResults;
        if (fetchSize == 0) {
            fetchSize = VectorConst.DEFAULT_MAX_RESULT;
        }
        // 构建检索请求
        EmbeddingSearchRequest.EmbeddingSearchRequestBuilder
                searchRequestBuilder = EmbeddingSearchRequest.builder()
                .queryEmbedding(queryEmbedding)
                .maxResults(fetchSize)
                .minScore(minScore);
        // Each map entry becomes an exact-equality condition, and all of them are joined with AND,
        // so {"bizType":"A","org":"1"} only matches segments whose metadata has both values. The
        // non-empty check is what makes the get() on the reduce result succeed.
        if (metadataFilters != null && !metadataFilters.isEmpty()) {
            searchRequestBuilder.filter(metadataFilters.entrySet().stream()
                    .map(e -> MetadataFilterBuilder.metadataKey(e.getKey()).isEqualTo(e.getValue()))
                    .reduce(Filter::and).get());
        }

        // minScore is applied by the store itself, so only matches at or above it come back, at
        // most fetchSize of them.
        List<EmbeddingMatch<TextSegment>> matches = store.search(searchRequestBuilder.build()).matches();

        // 将结果转换为MatchResult列表
        List<MatchResult> results = new ArrayList<>(matches.size());
        // Matches keep the order the store returned them in; nothing here sorts them again.
        for (EmbeddingMatch<TextSegment> match : matches) {
            results.add(new MatchResult(
                    match.embeddingId(),
                    match.score(),
                    match.embedded().text(),
                    match.embedded().metadata()
            ));
        }
        return results;
    }

    /**
     * 向量检索核心方法 — 单case，四步流程：检索 → 过滤 → 打分 → 排序
     *
     * @param parameter    参数Map，必须包含entityName，可选maxResults、minScore、query等
     * @param searchByES   true=走ES全文检索，false=走VDB向量检索
     * @return 检索结果列表，每个元素包含SQL查出的原始字段 + score综合评分
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataByVectorScore(Map<String, Object> parameter,
                                                                 boolean searchByES) {
        // 1. 取出实体名称，查配置
        String entityName = (String) parameter.get("entityName");
        // The query may be absent from the map, and it is passed on as null in that case.
        String query = (String) parameter.get("query");
        // An unknown entityName stops the call with a localized business exception naming the
        // entity.
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到向量化配置：%s", "VDBVectorStoreHelper_0", "bd-sbd-vector", new Object[0]), entityName));
        }
        String collectionName = config.getCollectionName();
        String returnFields = config.getReturnFields();

        // 2. 参数取出
        int maxResults = getMaxResults(parameter);
        double minScore = getMinScore(parameter);
        List<MatchResult> matchResults;

        // 3. 走向量检索
        if (searchByES) {
            // The ES path gets only maxResults, so minScore has no effect there.
            matchResults = VectorFlowEsHelper.fullTextSearch(entityName, query, maxResults);
        } else {
            try {
                // Any failure in the vector search, including embedding or store errors, is
                // rethrown as a KDBizException that carries only the original message.
                matchResults = search(collectionName, query, maxResults, minScore);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("异常信息：%s", "VDBVectorStoreHelper_2", "bd-sbd-vector", new Object[0]), e.getMessage()));
            }
        }

        // 4. 没查到匹配结果，返回空结果
        if (matchResults.isEmpty()) {
            return Collections.emptyList();
        }

        // 5. 同一bizId可能多条向量命中，每个bizId只保留分最高的那个
        Map<String, Double> bizIdScoreMap = deduplicateByBizId(matchResults);

        // 6. 过滤需要查库的bizId
        List<String> bizIds;
        Map<String, DynamicObject> dbDataMap;
        // bizIdScoreMap can be empty even when there were matches, because matches without a bizId
        // in their metadata are dropped.
        if (bizIdScoreMap.isEmpty()) {
            return Collections.emptyList();
        } else {
            bizIds = new ArrayList<>(bizIdScoreMap.keySet());
            DataFilter dataFilter = config.getDataFilter();

            // 7. 调用 DataFilter 过滤bizId、查库
            try {
                // The DataFilter gets the candidate bizIds plus the raw matches and the caller's
                // parameters, and it decides which bizIds survive and which rows are loaded. Its
                // result map, keyed by bizId, is what drives the scoring loop below.
                dbDataMap = dataFilter.filterAndQuery(config, bizIds, matchResults, parameter);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("异常信息：%s", "VDBVectorStoreHelper_2", "bd-sbd-vector", new Object[0]), e.getMessage()));
            }

            // No surviving rows means an empty result rather than rows with no data.
            if (dbDataMap == null || dbDataMap.isEmpty()) {
                return Collections.emptyList();
            }

            // 8. DataScorer  取出
            List<DataScorer> scorers = config.getScorers();

            // 9. 解析返回字段
            String[] fields = returnFields.split(",");

            // 10. 遍历，每个数据打分
            List<Map<String, Object>> resultList = new ArrayList<>(dbDataMap.size());
            // The loop runs over the rows the DataFilter returned, not over bizIdScoreMap, so
            // output order and size follow dbDataMap.
            for (Map.Entry<String, DynamicObject> entry : dbDataMap.entrySet()) {
                String bizId = entry.getKey();
                DynamicObject dbRow = entry.getValue();
                // Only the configured return fields are copied, as strings, plus "score"; for
                // example returnFields "number, name" gives the keys "number" and "name", because
                // each name is trimmed.
                Map<String, Object> resultItem = new HashMap<>(fields.length + 2);
                // 10.1 从SQL结果中取出字段（白名单）
                for (String field : fields) {
                    String trimmedField = field.trim();
                    Object val = dbRow.get(trimmedField);
                    // 数据对象转字符串
                    resultItem.put(trimmedField, val != null ? val.toString() : null);
                }

                // 10.2 调用DataScorer算分，取出加权平均
                double weightedSum = 0;
                // Every scorer sees the whole match list, so any per-bizId vector score has to be
                // found by the scorer itself.
                double totalWeight = 0;
                for (DataScorer scorer : scorers) {
                    ScorerResult sr = scorer.score(bizId, dbRow, matchResults, parameter);
                    if (sr != null) {
                        weightedSum += sr.getScore() * sr.getWeight();
                        totalWeight += sr.getWeight();
                    }
                }
                // The score is a weighted mean of the non-null scorer results. With scores 0.9 and
                // 0.6 and weights 2 and 1, the result is (1.8 + 0.6) / 3 = 0.8. If there are no
                // results or the weights add up to 0, the score is 0.0.
                resultItem.put("score", totalWeight > 0 ? weightedSum / totalWeight : 0.0);

                resultList.add(resultItem);
            }

            // 11. 按score 倒序排序
            resultList.sort((a, b) -> Double.compare((double) b.get("score"), (double) a.get("score")));
            // The list is sorted by score, highest first; the (double) casts work because the
            // score was stored as a boxed Double above.
            return resultList;
        }
    }

    /**
     * 批量向量检索核心方法 — 多case，四步流程：检索 → 过滤 → 打分 → 排序
     *
     * @param parameter    参数Map，必须包含entityName和queryList，可选maxResults、minScore等
     * @param searchByES   true=走ES全文检索，false=走VDB向量检索
     * @return key=case名称(原始query)，value=该case的检索结果列表
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Map<String, Object>>> batchGetDataByVectorScore(
            Map<String, Object> parameter, boolean searchByES) {
        // 1. 取出实体名称，查配置
        String entityName = (String) parameter.get("entityName");
        // queryList must be a List of String, because the unchecked cast only fails later when an
        // element is used as a String.
        List<String> queryList = (List<String>) parameter.get("queryList");
        // With no queries, the method returns before the entity config is even looked up.
        if (queryList == null || queryList.isEmpty()) {
            return Collections.emptyMap();
        }
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到向量化配置：%s", "VDBVectorStoreHelper_0", "bd-sbd-vector", new Object[0]), entityName));
        }
        String collectionName = config.getCollectionName();
        String returnFields = config.getReturnFields();

        // 2. 参数取出
        int maxResults = getMaxResults(parameter);
        double minScore = getMinScore(parameter);

        // 3. 逐case向量检索，收集每个query的检索结果 + 收集所有bizId（用于批量查库）
        Map<String, List<MatchResult>> queryMatchMap = new LinkedHashMap<>(queryList.size());
        // LinkedHashMap and LinkedHashSet keep the output in query order and the bizIds in
        // first-hit order. A query listed twice ends up under one key, but its matches are added
        // to allMatchResults twice.
        Set<String> allBizIds = new LinkedHashSet<>();
        List<MatchResult> allMatchResults = new ArrayList<>();

        for (String query : queryList) {
            List<MatchResult> matchResults;
            if (searchByES) {
                matchResults = VectorFlowEsHelper.fullTextSearch(entityName, query, maxResults);
            } else {
                try {
                    matchResults = search(collectionName, query, maxResults, minScore);
                } catch (Exception e) {
                    //catch异常向上抛出
                    throw new KDBizException(String.format(ResManager.loadKDString("异常信息：%s", "VDBVectorStoreHelper_2", "bd-sbd-vector", new Object[0]), e.getMessage()));
                }
            }

            // A query with no hits still gets an entry with an empty list, so callers can see that
            // it ran.
            if (matchResults == null || matchResults.isEmpty()) {
                queryMatchMap.put(query, Collections.emptyList());
                continue;
            }

            queryMatchMap.put(query, matchResults);
            allMatchResults.addAll(matchResults);

            // Only the bizIds are collected here; the per-query dedup is computed again in the
            // scoring loop.
            Map<String, Double> bizIdScoreMap = deduplicateByBizId(matchResults);
            allBizIds.addAll(bizIdScoreMap.keySet());
        }

        // 4. 所有case都没命中，返回空结果
        if (allBizIds.isEmpty()) {
            // If no query produced any bizId, the result is an empty map, not a map of empty
            // lists.
            return Collections.emptyMap();
        }

        // 5. 调用 DataFilter批量过滤+查库
        DataFilter dataFilter = config.getDataFilter();
        Map<String, DynamicObject> dbDataMap;
        try {
            // One DataFilter call covers the union of all queries' bizIds and matches, so the
            // database is queried once per batch instead of once per query.
            dbDataMap = dataFilter.filterAndQuery(config, new ArrayList<>(allBizIds),
                    allMatchResults, parameter);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("异常信息：%s", "VDBVectorStoreHelper_2", "bd-sbd-vector", new Object[0]), e.getMessage()));
        }

        // Every query's list is lost when the shared lookup finds no rows, because the method
        // returns an empty map.
        if (dbDataMap == null || dbDataMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // 6. DataScorer  取出
        List<DataScorer> scorers = config.getScorers();

        // 7. 解析返回字段
        String[] fields = returnFields.split(",");

        // 8. 遍历每个query，各自打分、排序
        Map<String, List<Map<String, Object>>> resultMap = new LinkedHashMap<>(queryList.size());

        // Each query is scored on its own, using the shared rows but only its own match list.
        for (Map.Entry<String, List<MatchResult>> entry : queryMatchMap.entrySet()) {
            String query = entry.getKey();
            List<MatchResult> matchResults = entry.getValue();

            if (matchResults.isEmpty()) {
                resultMap.put(query, Collections.emptyList());
                continue;
            }

            // Here the loop runs over this query's deduplicated bizIds, unlike the single-query
            // method, so each list only holds the rows this query hit.
            Map<String, Double> bizIdScoreMap = deduplicateByBizId(matchResults);

            List<Map<String, Object>> resultList = new ArrayList<>(bizIdScoreMap.size());

            for (Map.Entry<String, Double> bizEntry : bizIdScoreMap.entrySet()) {
                String bizId = bizEntry.getKey();
                // 当前bizId在查库结果中没有数据（已被过滤），则跳过
                DynamicObject dbRow = dbDataMap.get(bizId);
                // A bizId the DataFilter dropped, or for which no row was found, is left out
                // without a placeholder.
                if (dbRow == null) {
                    continue;
                }

                Map<String, Object> resultItem = new HashMap<>(fields.length + 2);
                // 从SQL结果中取出字段（白名单）
                for (String field : fields) {
                    String trimmedField = field.trim();
                    Object val = dbRow.get(trimmedField);
                    // 数据对象转字符串
                    resultItem.put(trimmedField, val != null ? val.toString() : null);
                }
                // 调用DataScorer算分，取出加权平均
                double weightedSum = 0;
                double totalWeight = 0;
                // Scorers receive this query's matches, not allMatchResults, so the same row can
                // score differently under different queries.
                for (DataScorer scorer : scorers) {
                    ScorerResult sr = scorer.score(bizId, dbRow, matchResults, parameter);
                    if (sr != null) {
                        weightedSum += sr.getScore() * sr.getWeight();
                        totalWeight += sr.getWeight();
                    }
                }
                // Same weighted mean as the single-query method: 0.0 when no scorer returns a
                // result or the weights add up to 0.
                resultItem.put("score", totalWeight > 0 ? weightedSum / totalWeight : 0.0);
                resultList.add(resultItem);
            }

            // 按score倒序排序
            resultList.sort((a, b) -> Double.compare((double) b.get("score"), (double) a.get("score")));
            // The list is sorted by score, highest first, before it is stored under the query
            // text.
            resultMap.put(query, resultList);
        }

        return resultMap;
    }

    /**
     * 同一业务ID可能有多块命中，并且分值不同，保留分值最高的
     *
     * @param matchResults 向量检索结果列表
     * @return bizId → 最高分值 的Map（保持插入顺序）
     */
    public static Map<String, Double> deduplicateByBizId(List<MatchResult> matchResults) {
        // Insertion order is the order in which each bizId first appears in the match list.
        Map<String, Double> bizIdScoreMap = new LinkedHashMap<>();
        for (MatchResult result : matchResults) {
            // Matches with no metadata, or with no bizId in it, are left out, so the map can be
            // empty even when the input is not.
            if (result.getMetadata() == null) {
                continue;
            }
            Map<String, Object> metaMap = result.getMetadata().toMap();
            Object bizIdObj = metaMap.get("bizId");
            if (bizIdObj == null) {
                continue;
            }
            // String.valueOf makes a numeric 123 and a string "123" the same key.
            String bizId = String.valueOf(bizIdObj);
            double score = result.getScore();
            Double existingScore = bizIdScoreMap.get(bizId);
            // A later match replaces the score only if it is strictly higher. For
            // [(A,0.90),(B,0.88),(A,0.95)] the result is {A=0.95, B=0.88}, and A stays first.
            if (existingScore == null || score > existingScore) {
                bizIdScoreMap.put(bizId, score);
            }
        }
        return bizIdScoreMap;
    }

    /**
     * 从参数Map中取maxResults，默认5
     */
    public static int getMaxResults(Map<String, Object> parameter) {
        // Any Number is accepted and cut to an int, so 7.9 becomes 7; a value of another type
        // causes a ClassCastException.
        if (parameter.get("maxResults") != null) {
            return ((Number) parameter.get("maxResults")).intValue();
        }
        return VectorConst.DEFAULT_MAX_RESULT;
    }

    /**
     * 从参数Map中取minScore，默认0.85
     */
    public static double getMinScore(Map<String, Object> parameter) {
        // Any Number is accepted here too; a value of another type causes a ClassCastException.
        if (parameter.get("minScore") != null) {
            return ((Number) parameter.get("minScore")).doubleValue();
        }
        return VectorConst.DEFAULT_MIN_SCORE;
    }

    /**
     * 按ID删除
     *
     * @param collectionName 集合名称
     * @param ids            ID列表
     */
    public static void removeByIds(String collectionName, List<String> ids) {
        // An empty or null id list returns early, so the store is never built for nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        VDBEmbeddingStore store = getStore(collectionName);
        // The ids are the ones returned by add or addAll, or by search as MatchResult ids.
        store.removeAll(ids);
    }

    /**
     * 清空集合
     *
     * @param collectionName 集合名称
     */
    public static void removeAll(String collectionName) {
        VDBEmbeddingStore store = getStore(collectionName);
        // Every entry in the named collection is removed, not only the ones added through this
        // class.
        store.removeAll();
    }

    // ========== 内部方法 ==========

    private static VDBEmbeddingStore getStore(String collectionName) {
        // Cosine similarity and the fixed dimension from VectorConst are set on every call, so the
        // embedding model's output size has to match that dimension.
        VDBEmbeddingStoreConfig storeConfig = VDBEmbeddingStoreConfig.builder()
                .collectionName(collectionName)
                .dimensions(VectorConst.DEFAULT_DIMENSIONS)
                .similarity(VectorSimilarity.COSINE)
                .build();
        // Stores for every collection use the default VDB client.
        VDBClient defaultClient = VDBManager.getDefaultClient();
        return VDBEmbeddingStore.builder()
                .client(defaultClient)
                .storeConfig(storeConfig)
                .build();
    }

    /**
     * 根据AICC模型编码构建EmbeddingModel
     */
    private static EmbeddingModel getEmbeddingModel() {
        // The settings are cached, but a new OpenAiEmbeddingModel client is built from them on
        // each call.
        ModelOptions options = getEmbeddingModelOptions();
        return OpenAiEmbeddingModel.builder()
                .baseUrl(options.getBaseUrl())
                .apiKey(options.getApiKey())
                .modelName(options.getModel())
                .customHeaders(options.getCustomHeaders())
                .build();
    }

    /**
     * 获取当前向量化模型的名称，用于缓存key
     */
    private static String getEmbeddingModelName() {
        return getEmbeddingModelOptions().getModel();
    }

    /**
     * 获取（或缓存）向量化模型配置
     */
    private static ModelOptions getEmbeddingModelOptions() {
        // Double-checked locking: the volatile field lets threads skip the lock once it is set,
        // and the second check inside the lock stops two threads from both parsing.
        if (cachedModelOptions == null) {
            synchronized (VDBVectorStoreHelper.class) {
                if (cachedModelOptions == null) {
                    // The result is parsed once for the fixed model number and source code, and it
                    // is never refreshed after that.
                    cachedModelOptions = AiccModelParser.fromNumber(VectorConst.DEFAULT_EMBEDDING_MODEL_NUMBER)
                            .sourceCode("SCMC_PRICE_AI")
                            .parse();
                }
            }
        }
        return cachedModelOptions;
    }

    /**
     * 带缓存的文本向量化
     * <p>先查ES缓存，命中直接返回向量，未命中调用模型并回写缓存</p>
     *
     * @param text  文本内容
     * @param model 向量化模型
     * @return 向量化结果
     */
    private static Embedding embedWithCache(String text, EmbeddingModel model) {
        // The cache key is the text together with the model name, so a different model never gets
        // vectors from another model.
        try {
            String modelName = getEmbeddingModelName();
            // 查ES缓存
            float[] cachedVector = VectorFlowEsHelper.getCachedVector(text, modelName);
            // A cache hit is returned without normalizing it again; the entries this method writes
            // are already normalized.
            if (cachedVector != null) {
                logger.info("向量化缓存命中, text长度={}, modelName={}", text.length(), modelName);
                return Embedding.from(cachedVector);
            }
            // 缓存未命中，调用向量化模型
            Embedding embedding = normalize(model.embed(text).content());
            // 回写ES缓存
            try {
                // The write-back is wrapped in its own try block, so a failed write still returns
                // the new embedding instead of falling into the outer catch.
                VectorFlowEsHelper.writeCachedVector(text, modelName, embedding.vector());
            } catch (Exception e) {
                // 缓存回写失败不影响业务
                logger.warn("缓存回写失败, 不影响业务, text长度={}", text.length(), e);
            }
            // A write-back failure is only logged as a warning.
            return embedding;
        } catch (Exception e) {
            // 缓存异常降级为直接调用模型，不影响业务
            logger.warn("向量化缓存异常, 降级为直接模型调用, text长度={}", text.length(), e);
            // Any failure in the try block, whether the cache lookup or the model call itself,
            // ends here with one more model call; if that call fails, the exception reaches the
            // caller.
            return normalize(model.embed(text).content());
        }
    }

    // ==================== 辅助资料相关方法 ====================

    /**
     * 根据辅助资料组ID获取辅助资料文本描述（单个）
     * <p>查询辅助资料表获取名称、类型及值，拼接成固定字符串</p>
     *
     * @param auxptyId 辅助资料组ID（hg字段）
     * @return 辅助资料文本描述，格式为"辅助资料名称1:值1;辅助资料名称2:值2"，辅助资料组为空时返回空字符串
     */
    public static String getAuxptyText(long auxptyId) {
        // Zero and negative ids return "" without querying, so they mean "no group".
        if (auxptyId <= 0) {
            return "";
        }
        // 复用批量查询逻辑，单个查询是特例
        Map<Long, String> batchResult = getAuxptyTextBatch(Collections.singletonList(auxptyId));
        // Groups that produce no text are missing from the batch result, which is why the default
        // is "".
        return batchResult.getOrDefault(auxptyId, "");
    }

    /**
     * 批量根据辅助资料组ID获取辅助资料文本描述
     * <p>
     * 1. 合并bd和txt的辅助属性类型，一次性查询辅助属性（IN查询）
     * 2. 按实体分组批量查询值的名称
     *
     * @param auxptyIds 辅助资料组ID集合
     * @return map<hg, 辅助资料文本描述>，文本为 `辅助资料名称1:值1;辅助资料名称2:值2` 格式
     */
    public static Map<Long, String> getAuxptyTextBatch(Collection<Long> auxptyIds) {
        if (auxptyIds == null || auxptyIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 1. 批量查询 bd_flexauxprop_bd 和 bd_flexauxprop_txt
        QFilter hgFilter = new QFilter("hg", "in", auxptyIds);
        DynamicObjectCollection bdEntries = QueryServiceHelper.query("bd_flexauxprop_bd",
                "hg,auxproptype,auxpropval", new QFilter[]{hgFilter});
        DynamicObjectCollection txtEntries = QueryServiceHelper.query("bd_flexauxprop_txt",
                "hg,auxproptype,auxpropval", new QFilter[]{hgFilter});
        // A null collection is treated as empty, so one table can have rows while the other is
        // null.
        if ((bdEntries == null || bdEntries.isEmpty()) && (txtEntries == null || txtEntries.isEmpty())) {
            return Collections.emptyMap();
        }
        // 2. 合并bd和txt两次的auxproptype去重收集
        Set<String> flexFields = new LinkedHashSet<>();
        // Property types from both tables are merged into one set, so a single query loads every
        // needed property definition.
        if (bdEntries != null) {
            for (DynamicObject entry : bdEntries) {
                String auxproptype = entry.getString("auxproptype");
                if (auxproptype != null && !auxproptype.isEmpty()) {
                    flexFields.add(auxproptype);
                }
            }
        }
        if (txtEntries != null) {
            for (DynamicObject entry : txtEntries) {
                String auxproptype = entry.getString("auxproptype");
                if (auxproptype != null && !auxproptype.isEmpty()) {
                    flexFields.add(auxproptype);
                }
            }
        }
        if (flexFields.isEmpty()) {
            return Collections.emptyMap();
        }
        // 3. 一次性批量查辅助资料属性
        QFilter flexFilter = new QFilter("flexfield", "in", flexFields);
        // The flexfield column links a property definition to the auxproptype of the value rows.
        DynamicObjectCollection auxPropertyList = QueryServiceHelper.query("bd_auxproperty",
                "id,number,name,valuetype,valuesource,assistanttype,flexfield", new QFilter[]{flexFilter});
        if (auxPropertyList == null || auxPropertyList.isEmpty()) {
            return Collections.emptyMap();
        }
        // flexfield -> DynamicObject 映射
        Map<String, DynamicObject> flexFieldToAuxProp = new LinkedHashMap<>();
        // If two definitions share a flexfield, the later one in the result replaces the earlier
        // one.
        for (DynamicObject auxProp : auxPropertyList) {
            flexFieldToAuxProp.put(auxProp.getString("flexfield"), auxProp);
        }
        // 4. 按实体收集需要查name的 (entityNumber, id) 对，批量查询实体的name值
        // cache key = entityNumber + ":" + id
        Map<String, Set<Long>> entityIdsMap = new LinkedHashMap<>();
        // Only base-data rows are collected here, because text rows hold their value directly and
        // need no name lookup.
        if (bdEntries != null) {
            for (DynamicObject bdEntry : bdEntries) {
                String flexField = bdEntry.getString("auxproptype");
                DynamicObject auxProp = flexFieldToAuxProp.get(flexField);
                if (auxProp == null) {
                    continue;
                }
                String valueType = auxProp.getString("valuetype");
                // Value type "1" reads the entity from the property's valuesource, and "2" uses a
                // fixed entity; any other type skips the lookup.
                String valueSourceEntity = resolveValueSourceEntity(valueType, auxProp);
                if (valueSourceEntity == null) {
                    continue;
                }
                Long valId = bdEntry.getLong("auxpropval");
                // Ids that are null, zero or negative are not looked up, and the set removes
                // duplicate ids for each entity.
                if (valId != null && valId > 0) {
                    entityIdsMap.computeIfAbsent(valueSourceEntity, k -> new LinkedHashSet<>()).add(valId);
                }
            }
        }
        // 批量查询各实体的name值，建立 entityNumber:entityId -> name 的缓存
        Map<String, String> idToNameCache = new HashMap<>();
        // One query runs for each entity, so the number of queries is the number of distinct
        // value-source entities.
        for (Map.Entry<String, Set<Long>> entry : entityIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> ids = entry.getValue();
            if (ids.isEmpty()) {
                continue;
            }
            // Cache keys are "entity:id", so the same id from two entities does not collide.
            try {
                QFilter idFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection dataCollection = QueryServiceHelper.query(entity,
                        "id,name", new QFilter[]{idFilter});
                if (dataCollection != null) {
                    for (DynamicObject data : dataCollection) {
                        idToNameCache.put(entity + ":" + data.getLong("id"), data.getString("name"));
                    }
                }
            } catch (Exception e) {
                // A failed lookup for one entity only logs a warning; its values later fall back
                // to the raw id in the text.
                logger.warn("查询实体{}的name失败: {}", entity, e.getMessage());
            }
        }
        // 5. 按hg分组
        // bd按hg分组
        Map<Long, List<DynamicObject>> bdByHg = new LinkedHashMap<>();
        // Rows are grouped by hg so that each group's text can be built without going back to the
        // database.
        if (bdEntries != null) {
            for (DynamicObject bdEntry : bdEntries) {
                Long hg = bdEntry.getLong("hg");
                bdByHg.computeIfAbsent(hg, k -> new ArrayList<>()).add(bdEntry);
            }
        }
        // txt按hg分组
        Map<Long, List<DynamicObject>> txtByHg = new LinkedHashMap<>();
        if (txtEntries != null) {
            for (DynamicObject txtEntry : txtEntries) {
                Long hg = txtEntry.getLong("hg");
                txtByHg.computeIfAbsent(hg, k -> new ArrayList<>()).add(txtEntry);
            }
        }
        // 收集所有需要处理的hg
        Set<Long> allHgIds = new LinkedHashSet<>();
        // Groups from both tables are combined, bd first, so a group that only has text values
        // still gets its text.
        allHgIds.addAll(bdByHg.keySet());
        allHgIds.addAll(txtByHg.keySet());
        // 6. 逐hg构建文本（纯内存操作，无DB交互）
        Map<Long, String> result = new LinkedHashMap<>();
        // Groups are built in the order they first appeared, bd groups before text-only groups.
        for (Long hg : allHgIds) {
            String text = buildAuxptyTextForHg(bdByHg.getOrDefault(hg, Collections.emptyList()),
                    txtByHg.getOrDefault(hg, Collections.emptyList()),
                    flexFieldToAuxProp, idToNameCache);
            // Groups whose rows all lack a known property definition give "" and are left out of
            // the result.
            if (!text.isEmpty()) {
                result.put(hg, text);
            }
        }
        return result;
    }

    /**
     * 为单个辅助资料组构建文本描述（纯内存操作，无DB交互）
     */
    private static String buildAuxptyTextForHg(List<DynamicObject> bdEntries,
                                               List<DynamicObject> txtEntries,
                                               Map<String, DynamicObject> flexFieldToAuxProp,
                                               Map<String, String> idToNameCache) {
        // Base-data pairs are appended first and then text pairs, joined by ';', for example
        // "Color:Red;Remark:abc".
        StringBuilder sb = new StringBuilder();
        // 处理基础资料类型（bd）
        for (DynamicObject bdEntry : bdEntries) {
            String flexField = bdEntry.getString("auxproptype");
            DynamicObject auxProp = flexFieldToAuxProp.get(flexField);
            if (auxProp == null) {
                continue;
            }
            String auxName = auxProp.getString("name");
            String valueType = auxProp.getString("valuetype");
            //1-基础资料，2-特例值
            String valueSourceEntity = resolveValueSourceEntity(valueType, auxProp);
            // The value id is read before the type check because it is also the fallback display
            // value.
            Long valId = bdEntry.getLong("auxpropval");
            String displayValue = null;
            if (valueSourceEntity != null && valId != null && valId > 0) {
                displayValue = idToNameCache.get(valueSourceEntity + ":" + valId);
            }
            // When no name was found, the id is shown instead, through String.valueOf, so a null
            // id becomes the text "null".
            if (displayValue == null) {
                displayValue = String.valueOf(valId);
            }
            // A separator is only added between pairs, so the string never starts with ';'.
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(auxName).append(':').append(displayValue);
        }
        // 处理文本类型
        for (DynamicObject txtEntry : txtEntries) {
            // Text rows use their stored value directly, and a null value becomes an empty string
            // after the colon.
            String flexField = txtEntry.getString("auxproptype");
            DynamicObject auxProp = flexFieldToAuxProp.get(flexField);
            if (auxProp == null) {
                continue;
            }
            String auxName = auxProp.getString("name");
            String txtVal = txtEntry.getString("auxpropval");
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(auxName).append(':').append(txtVal != null ? txtVal : "");
        }
        return sb.toString();
    }

    /**
     * 根据辅助资料属性的valuetype解析对应的实体编码
     *
     * @param valueType 辅助资料属性值类型：1-基础资料，2-特例值
     * @param auxProp   辅助资料属性对象
     * @return 实体编码，无法解析时返回null
     */
    private static String resolveValueSourceEntity(String valueType, DynamicObject auxProp) {
        // The value type is compared as a string, so a numeric type stored in another form does
        // not match.
        if ("1".equals(valueType)) {
            // 基础资料：从valuesource字段获取实体编码
            return auxProp.getString("valuesource");
        } else if ("2".equals(valueType)) {
            // 特例值：查bos_assistantdata_detail表
            return "bos_assistantdata_detail";
        }
        // Callers treat null as "no name lookup", and it only reaches buildAuxptyTextForHg as a
        // missing display name.
        return null;
    }

    /**
     * L2归一化Embedding
     *
     * @param embedding 原始Embedding
     * @return 归一化后的Embedding
     */
    private static Embedding normalize(Embedding embedding) {
        // The norm is summed in double precision to limit rounding on long float vectors.
        float[] vector = embedding.vector();
        double norm = 0.0;
        for (float v : vector) {
            norm += (double) v * v;
        }
        norm = Math.sqrt(norm);
        // A near-zero vector is returned unchanged, so it is never divided by zero. For [3, 4] the
        // norm is 5 and the result is [0.6, 0.8].
        if (norm < 1e-12) {
            return embedding;
        }
        // A new array is filled, so the input Embedding's vector is not changed in place.
        float[] normalized = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            normalized[i] = (float) (vector[i] / norm);
        }
        return Embedding.from(normalized);
    }
}
