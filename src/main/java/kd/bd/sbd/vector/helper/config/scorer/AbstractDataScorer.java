package kd.bd.sbd.vector.helper.config.scorer;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.config.ScorerResult;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据评分器抽象类
 * 提供weight注入逻辑
 */
public abstract class AbstractDataScorer implements DataScorer {

    /**
     * 权重
     */
    protected double weight;

    /**
     * 计算评分
     * 
     * @param bizId 业务ID
     * @param dbRow 数据库行数据
     * @param matchResults 匹配结果列表
     * @param parameter 入参
     * @return 评分结果
     */
    @Override
    public abstract ScorerResult score(String bizId, DynamicObject dbRow, List<MatchResult> matchResults, Map<String, Object> parameter);

    /**
     * 设置权重
     * 
     * @param weight 权重
     */
    @Override
    public void setWeight(double weight) {
        // weight stays 0.0 until this is called. DefaultScorer passes it into ScorerResult
        // unchanged rather than multiplying the score by it.
        this.weight = weight;
    }
}
