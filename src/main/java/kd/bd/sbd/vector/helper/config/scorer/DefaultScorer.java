/*
 * Scores one business id by the highest similarity among the vector matches whose metadata bizId
 * equals it, and returns that score together with the injected weight.
 */
package kd.bd.sbd.vector.helper.config.scorer;

import java.util.List;
import java.util.Map;

import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.config.ScorerResult;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 默认评分器，实现 AbstractDataScorer 抽象类
 * 按业务ID分别统计，每条数据取其对应chunk中最高的相似度，如果该业务ID没有对应的数据则默认设为0
 */
public class DefaultScorer extends AbstractDataScorer {

    public static final String DIMENSION = "vectorScore";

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
    public ScorerResult score(String bizId, DynamicObject dbRow, List<MatchResult> matchResults, Map<String, Object> parameter) {
        // Starting at zero means an id with no matching chunk scores 0, and scores at or below 0
        // are never taken.
        double maxScore = 0.0d;
        
        // 遍历所有匹配结果，找到同一bizId下分数最高的
        for (MatchResult result : matchResults) {
            if (result.getMetadata() == null) {
                continue;
            }
            // 从metadata中获取bizId进行比较
            Object metaBizId = result.getMetadata().toMap().get("bizId");
            // String.valueOf lets a numeric metadata id such as 123 match the string "123"; for
            // matches scoring 0.4 and 0.7 the result is 0.7.
            if (metaBizId != null && bizId.equals(String.valueOf(metaBizId))) {
                if (result.getScore() > maxScore) {
                    maxScore = result.getScore();
                }
            }
        }
        
        // weight is 0.0 unless setWeight was called before scoring.
        return new ScorerResult(DIMENSION, maxScore, weight);
    }
}
