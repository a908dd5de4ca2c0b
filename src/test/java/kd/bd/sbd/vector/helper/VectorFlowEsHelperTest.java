/*
 * Tests the per-entity flow records, its full-text search, and an embedding cache keyed by text
 * and model. Flow record arrays are given as bizId, group key and text. Vector ids are paired with
 * records by position.
 */
package kd.bd.sbd.vector.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.bd.sbd.vector.TestSupport;

class VectorFlowEsHelperTest {
    private static final String ENTITY = TestSupport.MATERIAL;

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @Test
    void keepsFindsAndDeletesFlowRecords() {
        VectorFlowEsHelper.createFlowIndex(ENTITY);
        // Three records but only two vector ids, so the third record, for bizId 2, gets an empty
        // vector id, as asserted below.
        VectorFlowEsHelper.batchSaveFlowRecords(ENTITY, Arrays.asList(new String[]{"1", "title", "红色 螺栓"},
                new String[]{"1", "spec", "M8"}, new String[]{"2", "title", "蓝色 螺母"}), Arrays.asList("v1", "v2"));
        // A second save for bizId 1 with group spec replaces the earlier spec record. So bizId 1
        // still has two records, now with vector ids v1 and v3.
        VectorFlowEsHelper.batchSaveFlowRecords(ENTITY, Collections.singletonList(new String[]{"1", "spec", "M10"}),
                Collections.singletonList("v3"));

        Map<String, List<Map<String, String>>> records = VectorFlowEsHelper.getFlowRecordsByBizIds(ENTITY, Arrays.asList("1", "2"));
        assertEquals(2, records.get("1").size());
        assertEquals("", records.get("2").get(0).get("vectorId"));
        assertEquals(new HashSet<>(Arrays.asList("v1", "v3")), new HashSet<>(VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, "1")));

        List<MatchResult> hits = VectorFlowEsHelper.fullTextSearch(ENTITY, "红色螺栓", 10);
        // 红色螺栓 ranks bizId 1 first with score 1.0 and bizId 2 second with 0.5, and a limit of 1
        // returns only one hit.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(hits.get(0).getMetadata().toMap().get("bizId"), hits.get(1).getMetadata().toMap().get("bizId")));
        assertEquals(Arrays.asList(1.0, 0.5), Arrays.asList(hits.get(0).getScore(), hits.get(1).getScore()));
        assertEquals(1, VectorFlowEsHelper.fullTextSearch(ENTITY, "红色螺栓", 1).size());

        VectorFlowEsHelper.deleteFlowRecordsByBizId(ENTITY, "1");
        assertTrue(VectorFlowEsHelper.getVectorIdsByBizId(ENTITY, "1").isEmpty());
        // Deleting the index drops the vec_flow_test_material collection. A full-text search
        // afterwards returns an empty list rather than failing.
        VectorFlowEsHelper.deleteFlowIndex(ENTITY);
        try (VDBClient client = VDBManager.getDefaultClient()) {
            assertTrue(!client.existsCollection("vec_flow_test_material"));
        }
        assertTrue(VectorFlowEsHelper.fullTextSearch(ENTITY, "红色", 10).isEmpty());
    }

    @Test
    void embeddingCacheIsReadAndWrittenByTextAndModel() {
        // A model name unique to the run keeps cache entries from earlier runs from being found.
        String model = "cache-test-" + System.nanoTime();
        assertNull(VectorFlowEsHelper.getCachedVector("a", model));
        VectorFlowEsHelper.writeCachedVector("a", model, new float[]{0.6f, 0.8f});
        assertArrayEquals(new float[]{0.6f, 0.8f}, VectorFlowEsHelper.getCachedVector("a", model));
        // Only indexes 1 and 2, texts b and c, are written. c's vector is null, and a keeps the
        // value written above.
        VectorFlowEsHelper.batchWriteCachedVectors(Arrays.asList("a", "b", "c"), model,
                Arrays.asList(new float[]{1f}, new float[]{2f}, null), new HashSet<>(Arrays.asList(1, 2)));
        // Keys are positions in the requested list: b is 0 and a is 1, while c at 2 is absent
        // because it has no cached vector.
        Map<Integer, float[]> cached = VectorFlowEsHelper.batchGetCachedVectors(Arrays.asList("b", "a", "c"), model);
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), cached.keySet());
        assertArrayEquals(new float[]{2f}, cached.get(0));
    }

    @Test
    void searchFillsTheCacheAndReadsItBeforeTheModel() {
        VDBVectorStoreHelper.add("vec_test_material", "铜垫片", Collections.singletonMap("bizId", "1"));
        String query = "铜垫片 " + System.nanoTime();
        VDBVectorStoreHelper.search("vec_test_material", query, 5, 0);
        float[] cached = VectorFlowEsHelper.getCachedVector(query, "testbge-large-zh");
        // The cached 1024-length vector is then overwritten with a unit vector. The later empty
        // search with minimum score 0.5 shows that search reads the cache before the model.
        assertEquals(1024, cached.length);
        Arrays.fill(cached, 0f);
        cached[0] = 1f;
        VectorFlowEsHelper.writeCachedVector(query, "testbge-large-zh", cached);
        assertTrue(VDBVectorStoreHelper.search("vec_test_material", query, 5, 0.5).isEmpty());
    }
}
