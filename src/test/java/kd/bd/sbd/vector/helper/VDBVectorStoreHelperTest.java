/*
 * Tests the vector store helper against the vec_test_material collection, which is dropped before
 * each test. Texts are added singly and in batches with bizId metadata, then searched with the
 * default and explicit result counts and minimum scores. Removal by id and of everything is
 * checked, along with metadata filters.
 */
package kd.bd.sbd.vector.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.vector.TestSupport;

class VDBVectorStoreHelperTest {
    private static final String COLLECTION = "vec_test_material";

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @Test
    void addsSearchesAndRemoves() {
        String id = VDBVectorStoreHelper.add(COLLECTION, "不锈钢螺栓", Collections.singletonMap("bizId", "1"));
        List<String> ids = VDBVectorStoreHelper.addAll(COLLECTION, Arrays.asList("不锈钢螺栓 M8", "铝合金型材"),
                Arrays.asList(Collections.singletonMap("bizId", "2"), Collections.singletonMap("bizId", "3")));
        assertEquals(2, ids.size());

        List<MatchResult> found = VDBVectorStoreHelper.search(COLLECTION, "不锈钢螺栓");
        // The identical text ranks first with score 1.0, and the longer text that starts with it
        // ranks second. Its metadata and text are returned as stored.
        assertEquals(Arrays.asList(id, ids.get(0)), Arrays.asList(found.get(0).getEmbeddingId(), found.get(1).getEmbeddingId()));
        assertEquals(1.0, found.get(0).getScore(), 1e-6);
        assertEquals("2", found.get(1).getMetadata().toMap().get("bizId"));
        assertEquals("不锈钢螺栓 M8", found.get(1).getText());
        // Asserted here: a result count of 0 does not limit the results, so all three texts
        // return, while a count of 1 returns only one.
        assertEquals(3, VDBVectorStoreHelper.search(COLLECTION, "不锈钢螺栓", 0, 0).size());
        assertEquals(1, VDBVectorStoreHelper.search(COLLECTION, "不锈钢螺栓", 1, 0).size());

        VDBVectorStoreHelper.removeByIds(COLLECTION, Collections.singletonList(id));
        // After the exact match is removed, the M8 text becomes the top hit.
        assertEquals(ids.get(0), VDBVectorStoreHelper.search(COLLECTION, "不锈钢螺栓").get(0).getEmbeddingId());
        VDBVectorStoreHelper.removeAll(COLLECTION);
        assertTrue(VDBVectorStoreHelper.search(COLLECTION, "不锈钢螺栓", 5, 0).isEmpty());
        // Null text and metadata lists give an empty id list rather than an error.
        assertTrue(VDBVectorStoreHelper.addAll(COLLECTION, null, null).isEmpty());
    }

    @Test
    void metadataFiltersKeepOnlyMatchingRowsBeforeTheCut() {
        VDBVectorStoreHelper.add(COLLECTION, "不锈钢螺栓", Collections.singletonMap("bizId", "501"));
        VDBVectorStoreHelper.add(COLLECTION, "不锈钢螺栓 M8", Collections.singletonMap("bizId", "503"));
        // The bizId filter is applied before the top 1 cut. So 503 is returned although 501's text
        // matches the query exactly.
        List<MatchResult> found = VDBVectorStoreHelper.search(COLLECTION, "不锈钢螺栓", 1, 0.2, Collections.singletonMap("bizId", "503"));
        assertEquals(1, found.size());
        assertEquals("503", found.get(0).getMetadata().toMap().get("bizId"));
        // An empty filter map keeps every row, so both texts pass the 0.2 minimum score.
        assertEquals(2, VDBVectorStoreHelper.search(COLLECTION, "不锈钢螺栓", 10, 0.2, Collections.emptyMap()).size());
    }
}
