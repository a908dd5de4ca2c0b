/*
 * Holds one vector search hit: the stored embedding's id, its similarity score, the matched text
 * and its metadata. Every field is final and set only by the constructor, and each is read back
 * through a getter.
 */
package kd.bd.sbd.vector.helper;

import kd.ai.nova.core.data.document.Metadata;

/**
 * 向量匹配结果
 */
public class MatchResult {

    /**
     * 向量ID
     */
    private final String embeddingId;
    /**
     * 相似度分数
     */
    private final double score;
    /**
     * 匹配文本
     */
    private final String text;
    /**
     * 元数据（bizId、groupKey、text）
     */
    private final Metadata metadata;

    /**
     * Values are kept exactly as passed, with no null checks or copying.
     */
    public MatchResult(String embeddingId, double score, String text, Metadata metadata) {
        this.embeddingId = embeddingId;
        this.score = score;
        this.text = text;
        this.metadata = metadata;
    }

    public String getEmbeddingId() { return embeddingId; }
    public double getScore() { return score; }
    public String getText() { return text; }
    public Metadata getMetadata() { return metadata; }
}
