/*
 * Drives the vector config form bd_vec_config and the property selector bd_entityprop_selector
 * through opened views, clicks, tree nodes, grids and filter controls. Each test starts from
 * TestSupport.reset. open builds a FormShowParameter from a form id, a primary key and name, value
 * pairs of custom parameters. openConfig opens a saved test_material config whose groups are g1 on
 * name and g2 on spec. okAndCapture and fullNumbers confirm a selector and read the full_number of
 * each row it returns.
 */
package kd.bd.sbd.vector.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.vector.TestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;

class FormPluginTest {

    @BeforeEach
    void setUp() {
        TestSupport.reset();
    }

    /**
     * params alternates custom parameter name and value; the tests pass a null pk when the form
     * has no stored record to load.
     */
    private static IFormView open(String formId, Object pk, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return IFormView.open(p);
    }

    private static IFormView openConfig() {
        // The config has return fields id,name and two fgentry rows, g1 with name and g2 with
        // spec, which later assertions compare against.
        return open("bd_vec_config", TestSupport.config(TestSupport.MATERIAL, "A", "1", "id,name", "g1", "name", "g2", "spec").getPkValue());
    }

    /**
     * Reads one field of every row of an entry in row order, using getString.
     */
    private static List<String> column(IFormView view, String entry, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    void picksVectorFieldsAndReturnFieldsThroughTheSelector() {
        // Row index 1 is g2. After the picks in the selector, g2's fields become name,spec while
        // row 0 keeps name.
        IFormView view = openConfig();
        view.getModel().setEntryCurrentRowIndex("fgentry", 1);
        view.click("fields");
        IFormView selector = view.getShownView();
        // The selector receives the configured entity's number as its entityId custom parameter.
        assertEquals("test_material", selector.getFormShowParameter().getCustomParam("entityId"));
        EntryGrid grid = selector.getControl("entryentity");
        grid.clickRow(3, 3);
        grid.clickRow(2, 3, 2);
        selector.click("btn_ok");
        assertTrue(selector.isClosed());
        assertEquals(Arrays.asList("name", "name,spec"), column(view, "fgentry", "fields"));

        // One pick in the return field selector replaces the stored id,name with just id.
        view.click("return_fields");
        view.getShownView().<EntryGrid>getControl("entryentity").clickRow(0, 0);
        view.getShownView().click("btn_ok");
        assertEquals("id", view.getModel().getValue("return_fields"));
    }

    @Test
    void fieldAndFilterClicksWithoutEntityOnlyTip() {
        // With no entity chosen, both clicks open no view and each adds its own tip, in click
        // order.
        IFormView view = open("bd_vec_config", null);
        view.click("fields");
        view.click("init_filter");
        assertNull(view.getShownView());
        assertEquals(Arrays.asList("请先填写实体标识", "请先选择实体标识"), view.getTips());
    }

    @Test
    void selectorBrowsesTreeAndSearches() {
        // The tree holds three nodes at first: the root, the group reference and the entryentity
        // entry. As asserted, each reference level adds @REF to a node key and an entry adds
        // @Entries.
        IFormView selector = open("bd_entityprop_selector", null, "entityId", TestSupport.MATERIAL, "$ShowProperty", "REF_ENTRIES");
        TreeView tree = selector.getControl("treeviewap");
        assertEquals(Arrays.asList("test_material@REF", "test_material.group@REF@REF", "test_material.entryentity@REF@Entries"),
                new ArrayList<>(tree.getNodes().keySet()));
        assertEquals("明细 [ 分录 ]", tree.getNodes().get("test_material.entryentity@REF@Entries").getText());
        assertTrue(column(selector, "entryentity", "full_number").containsAll(Arrays.asList("id", "number", "name", "spec", "color")));

        // Expanding a node adds its children, such as the unit reference inside the entry and the
        // parent reference inside group.
        tree.expandNode("test_material.entryentity@REF@Entries");
        assertTrue(tree.getNodes().containsKey("test_material.entryentity.unit@REF@Entries@REF"));
        tree.expandNode("test_material.group@REF@REF");
        assertTrue(tree.getNodes().containsKey("test_material.group.parent@REF@REF@REF"));

        // Clicking a node lists only that node's fields, prefixed by its path; the caption joins
        // the path captions with a dot, as in 分组.名称.
        tree.clickNode("test_material.group@REF@REF");
        assertEquals(Arrays.asList("group.id", "group.number", "group.name"), column(selector, "entryentity", "full_number"));
        assertEquals("分组.名称", column(selector, "entryentity", "name").get(2));

        Search search = selector.getControl("searchap");
        // A matching search paints the row's background #eff3fd. A search with no match adds a tip
        // instead.
        search.enter("名称");
        assertEquals("#eff3fd", selector.<EntryGrid>getControl("entryentity").getRowBackcolors().get(2));
        search.enter("nothing");
        assertEquals(Arrays.asList("未找到符合条件的数据。"), selector.getTips());
    }

    @Test
    void selectorBatchPicksChecksOwnersAndReturnsSorted() {
        IFormView selector = open("bd_entityprop_selector", null, "entityId", TestSupport.MATERIAL, "$ShowProperty", "REF_ENTRIES");
        // Confirming with nothing selected only adds a tip and does not close the selector.
        selector.click("btn_ok");
        assertEquals(Arrays.asList("请至少选择一行。"), selector.getTips());

        TreeView tree = selector.getControl("treeviewap");
        EntryGrid grid = selector.getControl("entryentity");
        grid.clickRow(3, 3);
        grid.clickRow(1, 3, 1);
        grid.clickRow(3, 1);
        Label label = selector.getControl("labelcount");
        assertEquals("已选（1）", label.getText());

        tree.expandNode("test_material.entryentity@REF@Entries");
        tree.clickNode("test_material.entryentity.unit@REF@Entries@REF");
        grid.clickRow(2, 2);
        assertEquals(Arrays.asList("number", "entryentity.unit.number", "entryentity"), column(selector, "entryselect", "sfull_number"));
        grid.clickRow(0, 2);
        assertEquals("已选（2）", label.getText());

        // Confirming with a child field picked but its parent entryentity unpicked asks first.
        // Answering No keeps the selector open so the choice can be changed.
        selector.click("btn_ok");
        assertEquals("上级属性[entryentity]未选择，是否继续？", selector.getConfirmMessage());
        selector.answerConfirm(MessageBoxResult.No);
        assertFalse(selector.isClosed());
        selector.click("btn_ok");
        Map<String, Object> returned = okAndCapture(selector);
        // Returned rows come back sorted by full number, so entryentity.unit.number comes before
        // number. The entryentity row is not among them.
        assertEquals(Arrays.asList("entryentity.unit.number", "number"), fullNumbers(returned));
    }

    @Test
    void selectorSingleModeAndCancel() {
        // With $isBatch false, the selected-rows panel alreadyselectflex is hidden, and an empty
        // confirm gives a singular tip.
        IFormView selector = open("bd_entityprop_selector", null, "entityId", TestSupport.MATERIAL, "$isBatch", false);
        assertFalse(selector.isVisible("alreadyselectflex"));
        selector.click("btn_ok");
        assertEquals(Arrays.asList("请选择一行。"), selector.getTips());
        selector.<EntryGrid>getControl("entryentity").selectRows(new int[]{3}, 3);
        Map<String, Object> returned = okAndCapture(selector);
        assertEquals(Arrays.asList("spec"), fullNumbers(returned));

        IFormView view = openConfig();
        view.click("fields");
        // Cancelling closes the selector and leaves both fgentry rows as they were.
        view.getShownView().click("btn_cancel");
        assertTrue(view.getShownView().isClosed());
        assertEquals(Arrays.asList("name", "spec"), column(view, "fgentry", "fields"));
    }

    @Test
    void initialFilterStoresTextAndJsonAndTranslatesOnReopen() {
        IFormView view = openConfig();
        view.click("init_filter");
        IFormView filter = view.getShownView();
        FilterGrid grid = filter.getControl("ffiltergrid");
        List<Object> columns = new ArrayList<>();
        // Filter columns include reference and entry fields such as group.number and
        // entryentity.qty, not only the entity's own fields.
        grid.getFilterColumns().forEach(c -> columns.add(c.get("fieldName")));
        assertTrue(columns.containsAll(Arrays.asList("spec", "group.number", "entryentity.qty")));
        filter.click("btncancel");
        // Cancelling the filter dialog leaves init_filter as an empty string.
        assertEquals("", view.getModel().getValue("init_filter"));

        view.click("init_filter");
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("spec", "=", "M8"));
        view.getShownView().<FilterGrid>getControl("ffiltergrid").SetValue(condition);
        view.getShownView().click("btnok");
        // On ok the readable text goes to init_filter and the condition as JSON to
        // init_filter_json_tag.
        assertEquals("规格 等于 M8", view.getModel().getValue("init_filter"));
        String json = (String) view.getModel().getValue("init_filter_json_tag");
        assertTrue(json.contains("\"fieldName\":\"spec\""));

        view.click("init_filter");
        // Reopening the dialog restores the saved condition from the JSON, including its value M8.
        assertEquals("M8", view.getShownView().<FilterGrid>getControl("ffiltergrid").getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue());
        DynamicObject stored = view.getModel().getDataEntity(true);
        // The stored text is blanked before saving, yet the reopened form shows 规格 等于 M8 again, so
        // the text is rebuilt from the JSON on open.
        stored.set("init_filter", "");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{stored});
        IFormView reopened = open("bd_vec_config", stored.getPkValue());
        assertEquals("规格 等于 M8", reopened.getModel().getValue("init_filter"));

        // Clearing the text also clears the JSON tag to null.
        reopened.getModel().setValue("init_filter", "");
        assertNull(reopened.getModel().getValue("init_filter_json_tag"));
    }

    @Test
    void longFilterTextIsCutTo200OnOkAndOnReopen() {
        IFormView view = openConfig();
        view.click("init_filter");
        FilterCondition condition = new FilterCondition();
        // Thirty conditions make the text longer than 200 characters, so the length checks below
        // show it being cut.
        for (int i = 0; i < 30; i++) {
            condition.getFilterRow().add(new SimpleFilterRow("spec", "=", "M" + i));
        }
        view.getShownView().<FilterGrid>getControl("ffiltergrid").SetValue(condition);
        view.getShownView().click("btnok");
        // The text is cut to exactly 200 characters on ok, and again when the stored record is
        // reopened.
        assertEquals(200, ((String) view.getModel().getValue("init_filter")).length());
        DynamicObject stored = view.getModel().getDataEntity(true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{stored});
        assertEquals(200, ((String) open("bd_vec_config", stored.getPkValue()).getModel().getValue("init_filter")).length());
    }

    @Test
    void choosingEntityFillsAndResetsOperationCombos() {
        IFormView view = open("bd_vec_config", null);
        // Choosing an entity clears an operation chosen earlier and refills the operation combos.
        view.getModel().setValue("add_operation", "save");
        view.getModel().setValue("entity", TestSupport.entityObject(TestSupport.MATERIAL));
        assertNull(view.getModel().getValue("add_operation"));
        List<String> captions = new ArrayList<>();
        for (ComboItem item : view.<MulComboEdit>getControl("delete_operation").getComboItems()) {
            captions.add(item.getValue() + "=" + item.getCaption());
        }
        // Each combo item has the operation key as its value and a caption of the form name(key),
        // as in 保存(save).
        assertEquals(Arrays.asList("save=保存(save)", "submit=提交(submit)", "audit=审核(audit)", "delete=删除(delete)"), captions);
        assertEquals(4, openConfig().<MulComboEdit>getControl("add_operation").getComboItems().size());
    }

    @Test
    void presetConfigOpensLocked() {
        // A normal config opens with conentpanel enabled; the same kind of config marked ispreset
        // opens with it disabled.
        assertTrue(openConfig().isEnable("conentpanel"));
        DynamicObject preset = TestSupport.config(TestSupport.MATERIAL, "A", "1", "id");
        preset.set("ispreset", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{preset});
        assertFalse(open("bd_vec_config", preset.getPkValue()).isEnable("conentpanel"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> okAndCapture(IFormView selector) {
        // If a confirm is pending it is answered Yes; otherwise ok is clicked. Either way the
        // selector must close, and its return data is then read as a map.
        if (selector.getConfirmMessage() != null) {
            selector.answerConfirm(MessageBoxResult.Yes);
        } else {
            selector.click("btn_ok");
        }
        assertTrue(selector.isClosed());
        return (Map<String, Object>) selector.getReturnData();
    }

    @SuppressWarnings("unchecked")
    private static List<String> fullNumbers(Map<String, Object> returned) {
        List<String> list = new ArrayList<>();
        // The returned map keeps its rows under $data, each row a map that holds full_number.
        for (Map<String, Object> m : (List<Map<String, Object>>) returned.get("$data")) {
            list.add((String) m.get("full_number"));
        }
        return list;
    }
}
