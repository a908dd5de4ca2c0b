package kd.bd.sbd.vector.helper.config.filter;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据过滤器接口
 * 负责根据向量检索返回的业务ID列表，查询对应的实体数据并应用过滤条件
 */
public interface DataFilter {

    /**
     * 过滤并查询数据库数据
     * 
     * @param config 实体配置
     * @param bizIds 向量检索返回的业务ID列表
     * @param matchResults 原始向量匹配结果列表
     * @param parameter 入参
     * @return 业务ID到数据库行的映射
     */
    Map<String, DynamicObject> filterAndQuery(VectorEntityConfig config, 
                                              List<String> bizIds,
                                              List<MatchResult> matchResults,
                                              Map<String, Object> parameter);
}
