/*
 * Turns one bd_vec_config record into an in-memory configuration for a single entity. build looks
 * up the record whose entity number matches, whose status is "C" and whose enable flag is "1". It
 * copies the header fields, creates the filter, builder and scorer objects from the class names
 * stored in the record by reflection, and reads the scoring and field-group entry rows. buildAll
 * and isConfigExist both go through build, so every call queries the record again. Callers then
 * only read the object, though two getters hand out the internal lists.
 */
package kd.bd.sbd.vector.helper.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bd.sbd.vector.helper.config.filter.DataFilter;
import kd.bd.sbd.vector.helper.config.filter.DefaultDataFilter;
import kd.bd.sbd.vector.helper.config.scorer.DataScorer;
import kd.bd.sbd.vector.helper.config.scorer.DefaultScorer;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 向量库配置类
 */
public class VectorEntityConfig {

    private static final Log logger = LogFactory.getLog(VectorEntityConfig.class);

    /**
     * 实体编码
     */
    private String entityName;
    /**
     * 字段分组配置
     */
    private List<FieldGroup> fieldGroups;
    /**
     * 返回字段配置
     */
    private String returnFields;

    /**
     * 向量库表名称
     */
    private String collectionName;
    /**
     * 向量库历史表名称
     */
    private String historyTableName;
    /**
     * 数据过滤器
     */
    private DataFilter dataFilter;
    /**
     * 打分维度列表
     * 每个维度对应一个打分器
     */
    private List<DataScorer> scorers;
    /**
     * 数据拼装器
     * 用于拼装向量库字段的数据
     */
    private DataBuilder dataBuilder;
    /**
     * 初始化数据过滤条件
     */
    private String initFilter;
    /**
     * 初始化数据过滤条件（JSON格式）
     */
    private String initFilterJson;
    /**
     * 批量同步大小
     */
    private int batchSize = 500;
    /**
     * 并发度
     */
    private int concurrency = 1;
    /**
     * 受影响的数据操作（新增或修改）
     */
    private String addOperation;
    /**
     * 受影响的数据操作（删除）
     */
    private String deleteOperation;
    /**
     * 配置单ID
     */
    private long configId;

    /**
     * Only build creates instances; both lists start empty so build can append to them and the
     * getters never receive a null list from here.
     */
    private VectorEntityConfig(String entityName) {
        this.entityName = entityName;
        this.fieldGroups = new ArrayList<>();
        this.scorers = new ArrayList<>();
    }

    /**
     * Returns null when no matching record exists, so callers must check the result. A class named
     * in the record that fails to load or instantiate is logged rather than thrown, and build
     * still returns a config.
     */
    public static VectorEntityConfig build(String entityName) {
        // 查询配置单
        QFilter filter = new QFilter("entity.number", QCP.equals, entityName)
                .and("status", QCP.equals, "C")
                .and("enable", QCP.equals, "1");
        DynamicObject vectorConfigInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_vec_config", filter.toArray());
        if (vectorConfigInfo == null) {
            // 未找到配置单
            return null;
        }
        // 构建向量库配置类
        VectorEntityConfig vectorEntityConfig = new VectorEntityConfig(entityName);
        vectorEntityConfig.returnFields = vectorConfigInfo.getString("return_fields");
        vectorEntityConfig.collectionName = vectorConfigInfo.getString("collection_name");
        vectorEntityConfig.historyTableName = vectorConfigInfo.getString("history_table_name");
        vectorEntityConfig.configId = vectorConfigInfo.getLong("id");
        // A zero or negative batch size in the record falls back to 500, e.g. 0 gives 500 and 200
        // stays 200; getInt is read twice, once for the test and once for the value.
        vectorEntityConfig.batchSize = vectorConfigInfo.getInt("batch_size") > 0 ? vectorConfigInfo.getInt("batch_size") : 500;
        // Same rule for concurrency: a stored value of -3 or 0 becomes 1, while 4 stays 4.
        vectorEntityConfig.concurrency = vectorConfigInfo.getInt("concurrency") > 0 ? vectorConfigInfo.getInt("concurrency") : 1;
        String dataFilterClass = vectorConfigInfo.getString("data_filter_class");
        if (StringUtils.isNotBlank(dataFilterClass)) {
            try {
                // If the filter class cannot be loaded or instantiated, the error is logged and the
                // default filter is used.
                Class<DataFilter> dataFilterType = TypesContainer.getOrRegister(dataFilterClass);
                // Class.newInstance needs an accessible no-argument constructor; a class without
                // one throws here and ends in the catch below.
                vectorEntityConfig.dataFilter = dataFilterType.newInstance();
            }catch (Exception e){
                logger.error(e);
                vectorEntityConfig.dataFilter = new DefaultDataFilter();
            }
        }else {
            vectorEntityConfig.dataFilter = new DefaultDataFilter();
        }
        String dataBuilderClass = vectorConfigInfo.getString("data_builder_class");
        if (StringUtils.isNotBlank(dataBuilderClass)) {
            // Unlike the filter, a failed builder is logged and stays null, so getDataBuilder
            // can return null.
            try {
                Class<DataBuilder> dataBuilderType = TypesContainer.getOrRegister(dataBuilderClass);
                vectorEntityConfig.dataBuilder = dataBuilderType.newInstance();
            }catch (Exception e){
                logger.error(e);
            }
        }
        // The filter and operation strings are stored raw; the operation strings are only split
        // when the list getters are called.
        vectorEntityConfig.initFilter = vectorConfigInfo.getString("init_filter");
        vectorEntityConfig.initFilterJson = vectorConfigInfo.getString("init_filter_json_tag");
        vectorEntityConfig.addOperation = vectorConfigInfo.getString("add_operation");
        vectorEntityConfig.deleteOperation = vectorConfigInfo.getString("delete_operation");
        // 打分维度列表
        DynamicObjectCollection scoreEntries = vectorConfigInfo.getDynamicObjectCollection("scoreentry");
        // If entry rows exist but every one has a blank class name or fails to load, the list
        // stays empty and no default is added here; getScorers then supplies the default instead.
        if (scoreEntries != null && !scoreEntries.isEmpty()) {
            // Scorers are kept in the order of the entry rows, one per row that loads
            // successfully.
            for (DynamicObject scoreEntry : scoreEntries) {
                String scorerClass = scoreEntry.getString("scorer_class");
                if (StringUtils.isNotBlank(scorerClass)) {
                    try {
                        Class<DataScorer> scorerType = TypesContainer.getOrRegister(scorerClass);
                        DataScorer dataScorer = scorerType.newInstance();
                        // The weight is set before add, so a scorer that throws here or during
                        // creation never reaches the list.
                        dataScorer.setWeight(scoreEntry.getBigDecimal("weight").doubleValue());
                        vectorEntityConfig.scorers.add(dataScorer);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        }else {
            // 未配置时使用默认打分器
            DefaultScorer defaultScorer = new DefaultScorer();
            defaultScorer.setWeight(1.0);
            vectorEntityConfig.scorers.add(defaultScorer);
        }
        // 字段分组配置
        DynamicObjectCollection fieldGroups = vectorConfigInfo.getDynamicObjectCollection("fgentry");
        // With no field-group rows, fieldGroups stays an empty list rather than null.
        if (fieldGroups != null && !fieldGroups.isEmpty()) {
            for (DynamicObject fieldGroup : fieldGroups) {
                String groupKey = fieldGroup.getString("group_key");
                // Entries are trimmed and blanks dropped, like operations: "a, b,,c," gives
                // ["a", "b", "c"], and a null list gives none.
                String[] fields = vectorEntityConfig.splitOperation(fieldGroup.getString("fields")).toArray(new String[0]);
                // Each row becomes one FieldGroup in row order; two rows with the same group key
                // are kept as two separate groups.
                vectorEntityConfig.fieldGroups.add(new FieldGroup(groupKey, fields));
            }
        }
        return vectorEntityConfig;
    }


    /**
     * Reads every config row without a filter, then calls build once per entity number. Rows
     * failing the status or enable check are dropped.
     */
    public static List<VectorEntityConfig> buildAll() {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_vec_config", "entity.number", new QFilter[]{});
        List<VectorEntityConfig> configs = new ArrayList<>();
        Set<String> entityNames = new HashSet<>();
        if (rows != null){
            for (DynamicObject row : rows) {
                String entityName = row.getString("entity.number");
                // Set.add returns false for a number already seen, so repeats skip build; e.g.
                // rows A, A, B call build only for A and B.
                VectorEntityConfig config = entityNames.add(entityName) ? build(entityName) : null;
                if (config != null) {
                    configs.add(config);
                }
            }
        }
        return configs;
    }

    /**
     * Runs the full build, including class loading and scorer creation, and checks only whether
     * the result is null; any error that build logs is logged on this call too.
     */
    public static boolean isConfigExist(String entityName) {
        return build(entityName) != null;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The internal list itself is returned, so a caller that adds or removes groups alters this
     * config.
     */
    public List<FieldGroup> getFieldGroups() {
        return fieldGroups;
    }

    public String getReturnFields() {
        return returnFields;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getHistoryTableName() {
        return historyTableName;
    }

    public DataFilter getDataFilter() {
        // When the field is null, a new default filter is created on each call rather than stored.
        return dataFilter != null ? dataFilter : new DefaultDataFilter();
    }

    public DataBuilder getDataBuilder() {
        // Also null when the record names no builder class at all, so callers must handle a null
        // builder.
        return dataBuilder;
    }

    public String getInitFilter() {
        return initFilter;
    }

    public String getInitFilterJson() {
        return initFilterJson;
    }

    public List<DataScorer> getScorers() {
        // This fallback is a new list on each call, its default scorer weighted 1.0 as in build.
        // Otherwise the internal list itself is returned, so changes by the caller alter this
        // config.
        if (scorers == null || scorers.isEmpty()){
            // 未配置时使用默认打分器
            List<DataScorer> defaultList = new ArrayList<>(1);
            defaultList.add(new DefaultScorer());
            defaultList.get(0).setWeight(1.0);
            return defaultList;
        }
        return scorers;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public String getAddOperation() {
        return addOperation;
    }

    /**
     * 解析新增/修改操作列表
     * 示例：save,submit,audit -> ["save", "submit", "audit"]
     */
    public List<String> getAddOperationList() {
        // Gives an empty list, never null, when no add operation is configured.
        return splitOperation(addOperation);
    }
    public String getDeleteOperation() {
        return deleteOperation;
    }

    /**
     * 解析删除操作列表
     */
    public List<String> getDeleteOperationList() {
        // Same parsing as the add list, e.g. " delete , ,unaudit" gives ["delete", "unaudit"].
        return splitOperation(deleteOperation);
    }

    public long getConfigId() {
        return configId;
    }

    /**
     * 空安全的操作符列表解析
     */
    private List<String> splitOperation(String operationStr) {
        // Only null and "" return early; a whitespace-only string passes this check but yields an
        // empty list after the trim test below, e.g. "  " gives [].
        if (operationStr == null || operationStr.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> list = new ArrayList<>(4);
        // String.split drops trailing empty pieces, and the trim check removes interior blanks, so
        // "a,,b," gives ["a", "b"].
        for (String op : operationStr.split(",")) {
            String trimmed = op.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }
    
}
