/*
 * Tests the default and orgtype data filters and the default scorer on their own, outside a
 * search. setUp saves three materials: A with isincu true, B with false and C without it. Only A
 * and B are passed to the filters.
 */
package kd.bd.sbd.vector.helper.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.nova.core.data.document.Metadata;
import kd.bd.sbd.vector.TestSupport;
import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.config.filter.DefaultDataFilter;
import kd.bd.sbd.vector.helper.config.filter.OrgTypeDataFilter;
import kd.bd.sbd.vector.helper.config.scorer.DefaultScorer;
import kd.bos.dataentity.entity.DynamicObject;

class DataFilterAndScorerTest {
    private String a;
    private String b;

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        TestSupport.config(TestSupport.MATERIAL, "C", "1", "id,number,name");
        a = TestSupport.save(TestSupport.MATERIAL, "number", "A", "isincu", true).getPkValue().toString();
        b = TestSupport.save(TestSupport.MATERIAL, "number", "B", "isincu", false).getPkValue().toString();
        TestSupport.save(TestSupport.MATERIAL, "number", "C");
    }

    @Test
    void defaultFilterReadsTheRowsOfTheIds() {
        VectorEntityConfig config = VectorEntityConfig.build(TestSupport.MATERIAL);
        Map<String, DynamicObject> rows = new DefaultDataFilter().filterAndQuery(config, Arrays.asList(a, b, "x"), null, null);
        // The unknown id x is dropped, and C, which was not asked for, is absent.
        assertEquals(new TreeSet<>(Arrays.asList(a, b)), rows.keySet());
        assertEquals("B", rows.get(b).getString("number"));
    }

    @Test
    void orgTypeFilterKeepsRowsWhoseOrgTypeIsTrue() {
        VectorEntityConfig config = VectorEntityConfig.build(TestSupport.MATERIAL);
        Map<String, Object> parameter = new HashMap<>();
        // With no orgtype key, both rows are kept.
        assertEquals(2, new OrgTypeDataFilter().filterAndQuery(config, Arrays.asList(a, b), null, parameter).size());
        parameter.put("orgtype", " ");
        // A blank orgtype is treated the same as none.
        assertEquals(2, new OrgTypeDataFilter().filterAndQuery(config, Arrays.asList(a, b), null, parameter).size());
        parameter.put("orgtype", "isincu");
        // Only A, whose isincu is true, survives.
        assertEquals(Arrays.asList(a), Arrays.asList(new OrgTypeDataFilter().filterAndQuery(config, Arrays.asList(a, b), null, parameter).keySet().toArray()));
    }

    @Test
    void defaultScorerTakesTheBestMatchOfTheId() {
        DefaultScorer scorer = new DefaultScorer();
        scorer.setWeight(2);
        // The result is the best match for a, 0.81 over 0.62; b's 0.99 and the match without
        // metadata are not counted.
        ScorerResult result = scorer.score(a, null, Arrays.asList(match(a, 0.62), match(b, 0.99), match(a, 0.81),
                new MatchResult("n", 1, "t", null)), null);
        assertEquals(0.81, result.getScore());
        assertEquals(2, result.getWeight());
        // An id with no match scores 0.0.
        assertEquals(0.0, scorer.score("other", null, Arrays.asList(match(a, 0.9)), null).getScore());
    }

    static MatchResult match(String bizId, double score) {
        // The bizId metadata is what the scorer uses to pair a match with a row.
        return new MatchResult("v" + bizId, score, "text", new Metadata().put("bizId", bizId));
    }
}
