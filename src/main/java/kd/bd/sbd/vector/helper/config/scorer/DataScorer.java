package kd.bd.sbd.vector.helper.config.scorer;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.config.ScorerResult;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据评分器接口
 * 负责计算每条数据的排序得分
 */
public interface DataScorer {

    /**
     * 计算评分
     * 
     * @param bizId 业务ID
     * @param dbRow 数据库行数据
     * @param matchResults 匹配结果列表
     * @param parameter 入参
     * @return 评分结果
     */
    ScorerResult score(String bizId, DynamicObject dbRow, List<MatchResult> matchResults, Map<String, Object> parameter);

    /**
     * 设置权重
     * 
     * @param weight 权重
     */
    void setWeight(double weight);
}
