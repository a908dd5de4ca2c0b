/*
 * Checks how groups of auxiliary-property values are turned into text, both directly through
 * VDBVectorStoreHelper and through AuxptyDataBuilder and AuxptyDataFilter. setUp saves two groups,
 * with modify times 1000 and 3000. It also saves three properties of value types 1, 2 and 3, tied
 * to flex fields f1 to f3, and their values. hg1 gets all three values; hg2 gets only an f1 value
 * of 999 that names no saved test_group row.
 */
package kd.bd.sbd.vector.helper.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.vector.TestSupport;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bd.sbd.vector.helper.config.databuilder.AuxptyDataBuilder;
import kd.bd.sbd.vector.helper.config.filter.AuxptyDataFilter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

class AuxptyTest {
    private long hg1;
    private long hg2;

    @BeforeEach
    void setUp() {
        TestSupport.reset();
        hg1 = (Long) TestSupport.save("bd_flexauxprop", "modifytime", new Date(1000)).getPkValue();
        hg2 = (Long) TestSupport.save("bd_flexauxprop", "modifytime", new Date(3000)).getPkValue();
        Object red = TestSupport.save("test_group", "number", "R", "name", new LocaleString("红")).getPkValue();
        Object first = TestSupport.save("bos_assistantdata_detail", "number", "1", "name", new LocaleString("一级")).getPkValue();
        TestSupport.save("bd_auxproperty", "name", new LocaleString("颜色"), "valuetype", "1", "valuesource", "test_group", "flexfield", "f1");
        TestSupport.save("bd_auxproperty", "name", new LocaleString("等级"), "valuetype", "2", "flexfield", "f2");
        TestSupport.save("bd_auxproperty", "name", new LocaleString("备注"), "valuetype", "3", "flexfield", "f3");
        TestSupport.save("bd_flexauxprop_bd", "hg", hg1, "auxproptype", "f1", "auxpropval", red);
        TestSupport.save("bd_flexauxprop_bd", "hg", hg1, "auxproptype", "f2", "auxpropval", first);
        TestSupport.save("bd_flexauxprop_txt", "hg", hg1, "auxproptype", "f3", "auxpropval", "abc");
        TestSupport.save("bd_flexauxprop_bd", "hg", hg2, "auxproptype", "f1", "auxpropval", 999L);
    }

    @Test
    void textJoinsNamesAndValues() {
        // Each pair is property name, colon, value, and pairs are joined with semicolons, here in
        // the order f1, f2, f3.
        assertEquals("颜色:红;等级:一级;备注:abc", VDBVectorStoreHelper.getAuxptyText(hg1));
        Map<Long, String> texts = VDBVectorStoreHelper.getAuxptyTextBatch(Arrays.asList(hg1, hg2, 5L));
        // A value that resolves to no row is shown raw as 999; id 5 has no values and gets no
        // entry, hence size 2.
        assertEquals("颜色:999", texts.get(hg2));
        assertEquals(2, texts.size());
        assertEquals("", VDBVectorStoreHelper.getAuxptyText(0));
    }

    @Test
    void builderAndFilterFillAuxptyText() {
        AuxptyDataBuilder builder = new AuxptyDataBuilder();
        // buildAll takes a start id and a limit: from 0 with limit 1 it yields only hg1.
        DynamicObjectCollection all = builder.buildAll(0, 1);
        assertEquals(1, all.size());
        assertEquals("颜色:红;等级:一级;备注:abc", all.get(0).getString("auxptytext"));
        // Starting from hg1 excludes it and yields hg2.
        assertEquals(hg2, builder.buildAll(hg1, 10).get(0).getLong("id"));
        assertEquals(hg2, builder.buildIncrement(new Date(2000), 10).get(0).getLong("id"));
        TestSupport.save("bd_flexauxprop", "modifytime", new Date(3000));
        // Both groups modified at 3000 come back even though the limit is 1.
        assertEquals(2, builder.buildIncrement(new Date(2000), 1).size());
        // The non-numeric id is skipped instead of failing the call, and an all-bad list gives an
        // empty collection.
        assertEquals("颜色:999", builder.buildByIds(Arrays.asList(String.valueOf(hg2), "bad")).get(0).getString("auxptytext"));
        assertTrue(builder.buildByIds(Arrays.asList("bad")).isEmpty());
        // The filter works with config, matches and parameter all null, and keys its rows by the
        // id string.
        assertEquals("颜色:999", new AuxptyDataFilter().filterAndQuery(null, Arrays.asList(String.valueOf(hg2)), null, null)
                .get(String.valueOf(hg2)).getString("auxptytext"));
    }
}
