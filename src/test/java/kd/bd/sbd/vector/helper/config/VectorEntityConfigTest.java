/*
 * Checks how VectorEntityConfig reads a stored bd_vec_config row: which rows count, what defaults
 * and cleanup apply to its settings, and what happens when a configured class cannot be loaded. A
 * row counts only with status C and enable 1. Otherwise build returns null, isConfigExist returns
 * false and buildAll leaves the row out.
 */
package kd.bd.sbd.vector.helper.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.vector.TestSupport;
import kd.bd.sbd.vector.helper.config.databuilder.AuxptyDataBuilder;
import kd.bd.sbd.vector.helper.config.filter.DefaultDataFilter;
import kd.bd.sbd.vector.helper.config.filter.OrgTypeDataFilter;
import kd.bd.sbd.vector.helper.config.scorer.DefaultScorer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VectorEntityConfigTest {

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    @Test
    void buildsTheAuditedEnabledConfig() {
        // The title group lists a blank entry and a trailing comma, and the none group has no
        // field list at all.
        DynamicObject stored = TestSupport.config(TestSupport.MATERIAL, "C", "1", "id,name", "title", "number, ,name,", "spec", "spec", "none", null);
        stored.set("data_filter_class", OrgTypeDataFilter.class.getName());
        stored.set("data_builder_class", AuxptyDataBuilder.class.getName());
        // Spaces around entries and the empty entry are removed, leaving save and submit.
        stored.set("add_operation", " save, ,submit ");
        // A batch size of 0 is read as unset, so build gives 500.
        stored.set("batch_size", 0);
        stored.set("concurrency", 4);
        DynamicObject scorer = stored.getDynamicObjectCollection("scoreentry").addNew();
        scorer.set("scorer_class", DefaultScorer.class.getName());
        scorer.set("weight", new BigDecimal("2"));
        SaveServiceHelper.save(new DynamicObject[]{stored});

        VectorEntityConfig config = VectorEntityConfig.build(TestSupport.MATERIAL);
        assertEquals(stored.getPkValue(), config.getConfigId());
        assertTrue(config.getDataFilter() instanceof OrgTypeDataFilter);
        assertTrue(config.getDataBuilder() instanceof AuxptyDataBuilder);
        assertEquals(500, config.getBatchSize());
        assertEquals(4, config.getConcurrency());
        assertEquals(Arrays.asList("save", "submit"), config.getAddOperationList());
        // No delete operation was stored, so the list defaults to delete.
        assertEquals(Arrays.asList("delete"), config.getDeleteOperationList());
        assertEquals("title", config.getFieldGroups().get(0).getGroupKey());
        // Field lists are trimmed and blank entries dropped, keeping the order given; groups also
        // keep their order.
        assertEquals(Arrays.asList("number", "name"), config.getFieldGroups().get(0).getFields());
        // A null field list becomes an empty list, not null.
        assertTrue(config.getFieldGroups().get(2).getFields().isEmpty());
        assertEquals(1, config.getScorers().size());
        assertTrue(VectorEntityConfig.isConfigExist(TestSupport.MATERIAL));
        // A second, unaudited config for the same entity is left out of buildAll.
        TestSupport.config(TestSupport.MATERIAL, "A", "1", "id");
        assertEquals(1, VectorEntityConfig.buildAll().size());
    }

    @Test
    void onlyAuditedAndEnabledConfigsCount() {
        // One row is enabled but not audited, the other audited but disabled; neither counts.
        TestSupport.config(TestSupport.MATERIAL, "A", "1", "id");
        TestSupport.config(TestSupport.MATERIAL, "C", "0", "id");
        assertNull(VectorEntityConfig.build(TestSupport.MATERIAL));
        assertFalse(VectorEntityConfig.isConfigExist(TestSupport.MATERIAL));
        assertTrue(VectorEntityConfig.buildAll().isEmpty());
    }

    @Test
    void classesThatFailToLoadFallBack() {
        DynamicObject stored = TestSupport.config(TestSupport.MATERIAL, "C", "1", "id");
        stored.set("data_filter_class", "no.such.Filter");
        stored.set("data_builder_class", "no.such.Builder");
        stored.getDynamicObjectCollection("scoreentry").addNew().set("scorer_class", "no.such.Scorer");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        VectorEntityConfig config = VectorEntityConfig.build(TestSupport.MATERIAL);
        // An unloadable filter falls back to DefaultDataFilter, but an unloadable builder gives
        // null, so getDataBuilder can return null.
        assertTrue(config.getDataFilter() instanceof DefaultDataFilter);
        assertNull(config.getDataBuilder());
        assertTrue(config.getScorers().get(0) instanceof DefaultScorer);
        // The fallback scorer has weight 1.0, as the entry set none.
        assertEquals(1.0, config.getScorers().get(0).score("1", null, Collections.emptyList(), null).getWeight());
        assertTrue(config.getAddOperationList().contains("save"));
    }
}
