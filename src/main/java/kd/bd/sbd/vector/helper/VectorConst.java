/*
 * Holds the shared constants for the vector feature: entity numbers, the keys written into VDB
 * metadata beside each vector, the ES field names of the flow and embedding-cache indexes,
 * sync-log types and statuses, cache keys, and default values. Within this document,
 * VectorFlowServiceHelper reads the metadata keys when it writes vectors, reads the flow field
 * names when it reads ES records, and uses DEFAULT_DIMENSIONS when it creates a collection. The
 * VDB metadata keys and the ES flow fields share the same strings ("bizId", "groupKey", "text"),
 * so the same names identify a vector in both stores.
 */
package kd.bd.sbd.vector.helper;

/**
 * 向量公共常量类
 */
public class VectorConst {

    /**
     * The private constructor blocks instantiation, so the class is only a holder for static
     * constants.
     */
    private VectorConst() {
    }


    // ==================== VDB相关 ====================
    public static final String VEC_CUS_MATERIAL = "vec_cus_material";
    /**
     * Entity number for the vector memory records, kept beside the material collection name used
     * by the VDB code.
     */
    public static final String VEC_MEMORY_ENTITY = "bd_vec_memory";
    /**
     * Default embedding model number, kept as a plain string. DEFAULT_DIMENSIONS below is a
     * separate constant and is not derived from this model, so changing the model does not change
     * the dimension setting.
     */
    public static final String DEFAULT_EMBEDDING_MODEL_NUMBER = "testbge-large-zh";

    // ==================== VDB Metadata Key ====================

    /**
     * 基础资料主键存入VDB metadata的key
     */
    public static final String META_BIZ_ID = "bizId";

    /**
     * 文本分组标识存入VDB metadata的key
     */
    public static final String META_GROUP_KEY = "groupKey";

    /**
     * 拼接文本存入VDB metadata的key
     */
    public static final String META_TEXT = "text";

    /**
     * 批量处理每批次大小
     */
    public static final int DEFAULT_PAGE_SIZE = 200;

    // ==================== 向量同步日志 ====================

    /**
     * 向量同步日志实体
     */
    public static final String SYNC_LOG_TABLE = "bd_vec_synclog";

    /**
     * 同步类型：全量初始化
     */
    public static final String SYNC_TYPE_FULL_INIT = "full_init";

    /**
     * 同步类型：增量同步
     */
    public static final String SYNC_TYPE_INCR_SYNC = "incr_sync";

    /**
     * 同步状态：进行中
     */
    public static final String SYNC_STATUS_RUNNING = "RUNNING";

    /**
     * 同步状态：成功
     */
    public static final String SYNC_STATUS_SUCCESS = "SUCCESS";

    /**
     * 同步状态：失败
     */
    public static final String SYNC_STATUS_FAIL = "FAIL";

    // ==================== 缓存 ====================

    /**
     * 缓存 app
     */
    public static final String CACHE_APP = "sbd";

    /**
     * Key：向量初始化任务运行状态
     */
    public static final String KEY_TASK_CACHE = "CACHE_VECTOR_INIT_TASK_RUNNING";

    // ==================== 默认值 ====================

    /**
     * 默认最小相似度分数
     */
    public static final double DEFAULT_MIN_SCORE = 0.85;

    /**
     * 默认最大结果数
     */
    public static final int DEFAULT_MAX_RESULT = 5;

    /**
     * 默认向量维度
     */
    public static final int DEFAULT_DIMENSIONS = 1024;

    // ==================== 向量流水 ES 索引常量 ====================

    /**
     * ES向量流水索引前缀
     */
    public static final String ES_FLOW_INDEX_PREFIX = "vec_flow_";

    /**
     * 向量流水ES字段：业务主键（存id，对应VDB的bizId）
     */
    public static final String ES_FLOW_FIELD_BIZ_ID = "bizId";

    /**
     * 向量流水ES字段：向量ID（VDB返回的主键，用于按主键删除VDB数据）
     */
    public static final String ES_FLOW_FIELD_VECTOR_ID = "vectorId";

    /**
     * 向量流水ES字段：向量分组标识
     */
    public static final String ES_FLOW_FIELD_GROUP_KEY = "groupKey";

    /**
     * 向量流水ES字段：拼接后的文本语句
     */
    public static final String ES_FLOW_FIELD_TEXT = "text";

    /**
     * 查询结果中相似度分数字段
     */
    public static final String ES_FLOW_FIELD_SCORE = "_score";

    /**
     * ES 查询默认区
     */
    public static final String ES_DEFAULT_REGION = "default";

    /**
     * ES 查询单批最大数量
     */
    public static final int ES_MAX_QUERY_SIZE = 10000;

    // ==================== 向量 Embedding 缓存 ES 索引常量 ====================

    /**
     * 向量 Embedding 缓存 ES 索引前缀
     */
    public static final String EMB_CACHE_INDEX_PREFIX = "vec_emb_cache_";

    /**
     * Embedding 缓存：原始文本字段
     */
    public static final String EMB_CACHE_FIELD_TEXT = "text";

    /**
     * Embedding 缓存：模型名称字段
     */
    public static final String EMB_CACHE_FIELD_MODEL = "modelName";

    /**
     * Embedding 缓存：向量数组字段
     */
    public static final String EMB_CACHE_FIELD_VECTOR = "vector";


}
