package kd.bd.sbd.vector;

/**
 * 基础字段常量类
 */
public class VectorEntityConfigConstant {

    // ─── 单据标识 ────────────────────────────────────────
    /** 配置单据 标识 */
    public static final String BD_VEC_CONFIG = "bd_vec_config";

    // ─── 字段 标识 ────────────────────────────────────────
    /** 实体标识 */
    public static final String FIELD_ENTITY = "entity";

    /** 集合名称 */
    public static final String FIELD_COLLECTION_NAME = "collection_name";

    /** 历史数据表名 */
    public static final String FIELD_HISTORY_TABLE_NAME = "history_table_name";

    /** 返回字段（用逗号分隔） */
    public static final String FIELD_RETURN_FIELDS = "return_fields";

    /** 过滤器类 */
    public static final String FIELD_DATA_FILTER_CLASS= "data_filter_class";


    /** 构建器类 */
    public static final String FIELD_DATA_BUILDER_CLASS = "data_builder_class";

    /** 初始化过滤器表达式 */
    public static final String FIELD_INIT_FILTER = "init_filter";
    
    /** 初始化过滤器json标识（多行文本） */
    public static final String FIELD_INIT_FILTER_JSON = "init_filter_json_tag";

    /** 批量大小 */
    public static final String FIELD_BATCH_SIZE = "batch_size";

    /** 同时并发线程 */
    public static final String FIELD_CONCURRENCY= "concurrency";

    /** 数据新增操作 */
    public static final String FIELD_ADD_OPERATION = "add_operation";

    /** 数据删除操作 */
    public static final String FIELD_DELETE_OPERATION = "delete_operation";

    // ─── 分录 标识 ────────────────────────────────────────
    /** 向量字段 fgentry  */
    public static final String ENTRY_FGENTRY = "fgentry";

    /** 评分字段 scoreentry */
    public static final String ENTRY_SCOREENTRY =  "scoreentry";

    // ─── 状态 ────────────────────────────────────────
    /** 状态 */
    public static final String FIELD_STATUS = "status";

    /** 状态：已审核 */
    public static final String STATUS_AUDITED = "C";

    /** 启用 */
    public static final String FIELD_ENABLE = "enable";

    /** 预置 */
    public static final String FIELD_ISPRESET = "ispreset";

    // ─── 操作 ────────────────────────────────────────
    /** 审核 */
    public static final String OP_AUDIT = "audit";

    /** 反审核 */
    public static final String OP_UNAUDIT = "unaudit";

    /** 删除 */
    public static final String OP_DELETE = "delete";

    /** 初始化 */
    public static final String OP_INIT = "init";

    /** 启用 */
    public static final String OP_ENABLE = "enable";

}
