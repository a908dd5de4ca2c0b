/*
 * Exercises the scored search of VDBVectorStoreHelper against three materials that setUp
 * vectorises: vector and full-text modes, single and batched. Each search narrows its candidates
 * through the configured data filter once. It then combines the two configured scorers into a
 * weighted average. A DefaultScorer match of 1.0 with weight 2 and the fixed 0.4 with weight 1
 * give (2 + 0.4) / 3 = 0.8. The static filterCalls counter is cleared at the end of setUp, so each
 * test can check how many times the filter ran.
 */
package kd.bd.sbd.vector.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.vector.TestSupport;
import kd.bd.sbd.vector.helper.config.ScorerResult;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.helper.config.filter.OrgTypeDataFilter;
import kd.bd.sbd.vector.helper.config.scorer.AbstractDataScorer;
import kd.bd.sbd.vector.helper.config.scorer.DefaultScorer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VectorScoreSearchTest {
    private static final String ENTITY = TestSupport.MATERIAL;
    /**
     * Static because the config names the filter by class and the code under test creates it, so
     * the test holds no instance to ask.
     */
    private static int filterCalls;

    /** Scores every row 0.4. */
    public static class FixedScorer extends AbstractDataScorer {
        @Override
        public ScorerResult score(String bizId, DynamicObject dbRow, List<MatchResult> matchResults, Map<String, Object> parameter) {
            // Ignores the id, row and matches; weight is the one the config entry gives, 1 in
            // setUp.
            return new ScorerResult("fixed", 0.4, weight);
        }
    }

    /** Counts its calls. */
    public static class CountingFilter extends OrgTypeDataFilter {
        @Override
        public Map<String, DynamicObject> filterAndQuery(VectorEntityConfig config, List<String> bizIds,
                                                         List<MatchResult> matchResults, Map<String, Object> parameter) {
            // Counts first, then defers to OrgTypeDataFilter, so an orgtype parameter still drops
            // rows whose flag is false.
            filterCalls++;
            return super.filterAndQuery(config, bizIds, matchResults, parameter);
        }
    }

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        DynamicObject config = TestSupport.config(ENTITY, "C", "1", "id, number,name", "title", "name", "full", "number,name");
        // Names the counting filter by class so that each search's filter calls can be counted.
        config.set("data_filter_class", CountingFilter.class.getName());
        // Weights 2 and 1 make every final score (2 × match + 0.4) / 3.
        scorer(config, DefaultScorer.class, 2);
        scorer(config, FixedScorer.class, 1);
        SaveServiceHelper.save(new DynamicObject[]{config});
        List<String> ids = new ArrayList<>();
        for (String[] m : new String[][]{{"M1", "红色螺栓"}, {"M2", "蓝色螺母"}, {"M3", "铝合金型材"}}) {
            DynamicObject row = TestSupport.material(m[0], m[1], "");
            // Only M2 gets isincu false, so an orgtype of isincu drops it.
            row.set("isincu", !"M2".equals(m[0]));
            SaveServiceHelper.save(new DynamicObject[]{row});
            ids.add(row.getPkValue().toString());
        }
        // Vectorises all three rows before any search; filterCalls is reset after this so setup
        // work is not counted.
        VectorFlowServiceHelper.refreshVector(ENTITY, ids);
        filterCalls = 0;
    }

    private static void scorer(DynamicObject config, Class<?> type, int weight) {
        DynamicObject row = config.getDynamicObjectCollection("scoreentry").addNew();
        row.set("scorer_class", type.getName());
        row.set("weight", new BigDecimal(weight));
    }

    /**
     * Pairs are key then value in turn, and a later pair overrides entityName, as the
     * unknown-entity case does; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> parameter(Object... pairs) {
        Map<String, Object> p = new HashMap<>();
        p.put("entityName", ENTITY);
        for (int i = 0; i < pairs.length; i += 2) {
            p.put((String) pairs[i], pairs[i + 1]);
        }
        return p;
    }

    @Test
    void vectorSearchReturnsScoredRowsBestFirst() {
        List<Map<String, Object>> rows = VDBVectorStoreHelper.getDataByVectorScore(parameter("query", "红色螺栓", "minScore", 0.1), false);
        // The query equals M1's name and shares characters with M2's, while M3's name shares none,
        // which leaves two rows.
        assertEquals(2, rows.size());
        assertEquals("M1", rows.get(0).get("number"));
        assertEquals("红色螺栓", rows.get(0).get("name"));
        // Identical text gives a match of 1.0, so (1.0 × 2 + 0.4) / 3 = 0.8.
        assertEquals((1.0 * 2 + 0.4) / 3, (double) rows.get(0).get("score"), 1e-6);
        assertTrue((double) rows.get(1).get("score") < (double) rows.get(0).get("score"));
        assertEquals(1, filterCalls);

        // isincu drops M2, and maxResults caps what is left at one row.
        assertEquals(1, VDBVectorStoreHelper.getDataByVectorScore(parameter("query", "红色螺栓", "minScore", 0.1, "orgtype", "isincu", "maxResults", 1), false).size());
        assertTrue(VDBVectorStoreHelper.getDataByVectorScore(parameter("query", "zzz"), false).isEmpty());
        KDBizException e = assertThrows(KDBizException.class,
                () -> VDBVectorStoreHelper.getDataByVectorScore(parameter("entityName", "nothing", "query", "x"), false));
        assertEquals("未找到向量化配置：nothing", e.getMessage());
    }

    @Test
    void fullTextSearchReturnsScoredRowsBestFirst() {
        // The query shares three of its four characters with both M1 and M2; orgtype drops M2,
        // whose isincu is false.
        List<Map<String, Object>> rows = VDBVectorStoreHelper.getDataByVectorScore(parameter("query", "红色螺母", "orgtype", "isincu"), true);
        assertEquals(1, rows.size());
        assertEquals("M1", rows.get(0).get("number"));
        // (0.75 × 2 + 0.4) / 3 ≈ 0.633.
        assertEquals((0.75 * 2 + 0.4) / 3, (double) rows.get(0).get("score"), 1e-6);
        assertEquals("M2", VDBVectorStoreHelper.getDataByVectorScore(parameter("query", "蓝色螺母"), true).get(0).get("number"));
    }

    @Test
    void batchSearchAnswersEachQueryWithOneFilterCall() {
        Map<String, List<Map<String, Object>>> result = VDBVectorStoreHelper.batchGetDataByVectorScore(
                parameter("queryList", Arrays.asList("铝合金型材", "zzz", "红色螺栓"), "minScore", 0.5), false);
        // Keys keep the order of queryList, and a query with no match still gets an entry holding
        // an empty list.
        assertEquals(Arrays.asList("铝合金型材", "zzz", "红色螺栓"), new ArrayList<>(result.keySet()));
        assertEquals("M3", result.get("铝合金型材").get(0).get("number"));
        assertTrue(result.get("zzz").isEmpty());
        assertEquals("M1", result.get("红色螺栓").get(0).get("number"));
        // All three queries of the batch share a single filter call.
        assertEquals(1, filterCalls);
        assertEquals(3, VDBVectorStoreHelper.batchGetDataByVectorScore(parameter("queryList", Arrays.asList("红色", "螺母", "型材")), true).size());
    }
}
