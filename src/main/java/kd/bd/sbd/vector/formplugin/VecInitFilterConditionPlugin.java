/*
 * Backs a modal dialog that edits a filter condition for the entity whose number arrives in the
 * custom parameter entitynumber. afterCreateNewData builds the filter grid's columns from that
 * entity's filterable fields, and afterBindData then restores any condition passed as JSON in
 * filtercondition onto those columns. OK returns the grid's condition to the parent as JSON under
 * filtercondition, with a readable expression under exprtran, and Cancel closes without returning
 * data.
 */
package kd.bd.sbd.vector.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 初始化查询条件设置插件 标识：bd_vec_initfilter
 *
 */
public class VecInitFilterConditionPlugin extends AbstractFormPlugin {

	/** 过滤条件表格 */
	private static final String FILTER_GRID_KEY = "ffiltergrid";
	/** 确定按钮 */
	private static final String BTN_OK = "btnok";
	/** 取消按钮 */
	private static final String BTN_CANCEL = "btncancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_OK, BTN_CANCEL);
	}

	/**
	 * 加载过滤条件控件内容
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		// Boolean.parseBoolean means only the text true, in any case, limits the grid to header
		// fields; a blank or any other value allows entry fields.
		String onlyHeadField = (String) this.getView().getFormShowParameter().getCustomParam("onlyheadfield");
		// With a blank entity number the grid gets neither columns nor an entity number.
		if (StringUtils.isNotBlank(entityNumber)) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			GetFilterFieldsParameter params = new GetFilterFieldsParameter(entityType);
			params.setbCompatibleProductMode(false);
			// 设定是否只用主实体字段，不可使用分录字段
			params.setOnlyMainEntityField(StringUtils.isNotBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField));
			// 设定是否包含弹性域字段
			params.setNeedFlexField(false);
			List<FilterField> filterFields = EntityTypeUtil.getFilterFields(params);

			List<Map<String, Object>> cols = new ArrayList<>(filterFields.size());
			for (FilterField filterField : filterFields) {
				// Each filter field becomes one column map in the form the grid takes.
				cols.add(filterField.createFilterColumn());
			}
			FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_KEY);
			filterGrid.setFilterColumns(cols);
			filterGrid.setEntityNumber(entityNumber);
		}
	}

	/**
	 * 回显过滤条件控件内容
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String conditionJson = (String) this.getView().getFormShowParameter().getCustomParam("filtercondition");
		if (StringUtils.isNotBlank(conditionJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
			// A condition that parses to null is skipped, leaving the grid empty.
			if (filterCondition != null) {
				FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_KEY);
				filterGrid.SetValue(filterCondition);
			}
		}
	}

	/**
	 * 确定按钮：获取过滤器并返回
	 * 取消按钮：关闭窗口
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key=((Control)evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			doConfirm();
		} else if (BTN_CANCEL.equals(key)) {
			this.getView().close();
		}
	}
	
	/**
	 * 确定按钮
	 * 获取过滤器控件内容并返回数据源
	 */
	private void doConfirm() {
		FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_KEY);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		
		// The two keys are the ones the parent's close callback reads.
		Map<String, String> result = new HashMap<String, String>(2);
		result.put("filtercondition", SerializationUtils.toJsonString(filterCondition));
		
		// 转换为文本表达式
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		String tranExpr = buildTranExpr(entityNumber, filterCondition);
		result.put("exprtran", tranExpr);
		
		// Data is handed back before closing so the parent's close callback receives this map.
		this.getView().returnDataToParent(result);
		this.getView().close();
	}

	/**
	 * 获取过滤器条件转换为可读表达式
	 */
	private String buildTranExpr(String entityNumber, FilterCondition filterCondition) {
		// A blank entity, a null condition or a condition with no rows all give an empty
		// expression.
		if(StringUtils.isBlank(entityNumber)||(filterCondition==null||filterCondition.getFilterRow().isEmpty())){
			return "";
		}
		try {
			MainEntityType mainType=EntityMetadataCache.getDataEntityType(entityNumber);
			FilterBuilder filterBuilder=new FilterBuilder(mainType,filterCondition);
			String[] scripts=filterBuilder.buildFilterScript();
			String tranExpr="";
			// Only the second script is the readable text; a shorter array gives an empty
			// expression.
			if(scripts.length>=2) {
				tranExpr=scripts[1];
			}
			return tranExpr;
		}catch(Exception e) {
			return "";
		}
	}
}
