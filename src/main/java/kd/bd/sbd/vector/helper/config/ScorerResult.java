/*
 * Immutable value holding one scoring dimension's label, its score and its weight; all three are
 * set once in the constructor and are only read through the getters.
 */
package kd.bd.sbd.vector.helper.config;

public class ScorerResult {
    /**
     * 维度描述
     */
    private final String dimension;
    /**
     * 分数
     */
    private final double score;
    /**
     * 权重
     */
    private final double weight;

    public ScorerResult(String dimension, double score, double weight) {
        this.dimension = dimension;
        this.score = score;
        this.weight = weight;
    }

    public String getDimension() { return dimension; }
    public double getScore() { return score; }
    public double getWeight() { return weight; }
    
}
