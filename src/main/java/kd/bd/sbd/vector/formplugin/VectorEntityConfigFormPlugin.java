/*
 * Edits a configuration record naming an entity, field lists on rows of the fgentry entry, an
 * initial filter, and the add and delete operations taken from that entity's operations. Clicks on
 * fields, return_fields and init_filter open modal forms; each close callback carries an action id
 * that closedCallBack uses to write the result back. For field selection, the row being edited is
 * kept in the page cache between the click and the callback. Changing the entity clears both
 * operation choices and rebuilds their items. On opening, the stored filter JSON is translated
 * into text without marking the record changed, the operation items are loaded, and preset records
 * are locked.
 */
package kd.bd.sbd.vector.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 需要向向量数据库引入的实体和字段配置
 *
 */
public class VectorEntityConfigFormPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(VectorEntityConfigFormPlugin.class);

	/** 资源文件 */
	private static final String BD_SBD_VECTOR = "bd-sbd-vector";
	private static final String ENTRY_FGENTRY = "fgentry";

	private static final String FIELD_FIELDS = "fields";
	private static final String FIELD_RETURN_FIELDS = "return_fields";
	private static final String FIELD_ENTITY = "entity";

	private static final String FORM_ENTITY_PROP_SELECTOR = "bd_entityprop_selector";
	private static final String FORM_CONDITION = "bd_vec_initfilter";

	/**
	 * These action ids pair each modal form with its handler in closedCallBack.
	 */
	private static final String CALLBACK_FIELDS_SELECT = "fields_select";
	private static final String CALLBACK_RETURN_FIELDS_SELECT = "return_fields_select";
	private static final String CALLBACK_INIT_FILTER = "init_filter";

	/** 缓存中保存当前行索引的键 */
	private static final String CACHE_EDIT_ROW_INDEX = "editRowIndex";

	// 下拉框绑定
	/** 数据新增操作 */
	private static final String CONTROL_ADD_OPERATION = "add_operation";
	/** 数据删除操作 */
	private static final String CONTROL_DELETE_OPERATION = "delete_operation";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(FIELD_FIELDS);
		this.addClickListeners(FIELD_RETURN_FIELDS);
		// This key equals CALLBACK_INIT_FILTER's value but is used here as the control key.
		this.addClickListeners("init_filter");
	}

	@Override
	public void click(EventObject evt) {

        String key = ((Control) evt.getSource()).getKey();
		// Both field buttons share one opener and differ only in the callback id, which later
		// picks the target field.
		if (FIELD_FIELDS.equals(key)) {
			clickFields(CALLBACK_FIELDS_SELECT);
		} else if (FIELD_RETURN_FIELDS.equals(key)) {
			clickFields(CALLBACK_RETURN_FIELDS_SELECT);
		} else if ("init_filter".equals(key)) {
			clickInitFilter();
		}
	}

	/**
	 * 字段选择器及返回字段选择器
	 * 
	 */
	private void clickFields(String callbackId) {
		int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FGENTRY);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject entity = dataEntity.getDynamicObject(FIELD_ENTITY);
		// Without a chosen entity there are no fields to list, so a tip is shown and nothing
		// opens.
		if (entity == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写实体标识", "VectorEntityConfigFormPlugin_0",
					BD_SBD_VECTOR, new Object[0]));
			return;
		}

		// The row index is saved before the form opens because the callback runs later, in a
		// separate event, and reads it back from the cache.
		this.getPageCache().put(CACHE_EDIT_ROW_INDEX, String.valueOf(rowIndex));
		openEntityPropSelector(entity.getString("number"), callbackId);
	}

	/**
	 * 显示实体字段选择器
	 */
	private void openEntityPropSelector(String entityId, String callbackId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORM_ENTITY_PROP_SELECTOR);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));

		Map<String, Object> customParams = showParameter.getCustomParams();
		// The selector receives the entity's number under entityId.
		customParams.put("entityId", entityId);
		customParams.put("$isBatch", Boolean.TRUE);
		customParams.put("$ShowProperty", "PROPERTY");
		this.getView().showForm(showParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// 初始化条件清空：要清动态控件值
		if ("init_filter".equals(key)) {
			String value = (String) this.getModel().getValue(key);
			// Clearing the readable text also clears the stored JSON, so translateInitFilter has
			// nothing to rebuild the text from on the next open.
			if (StringUtils.isBlank(value)) {
				this.getModel().setValue("init_filter_json_tag", null);
			}
		}
		// 选择实体时清理操作下拉框
		if (FIELD_ENTITY.equals(key)) {
			// Operations picked for the previous entity may not belong to the new one, so both
			// choices are reset before the items are rebuilt.
			this.getModel().setValue(CONTROL_ADD_OPERATION, null);
			this.getModel().setValue(CONTROL_DELETE_OPERATION, null);
			// 绑定下拉框到实体可用动作
			this.populateOperationCombos();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 1-打开单据：将过滤器条件翻译成描述
		translateInitFilter();
		// 2-加载下拉框到实体可用动作
		this.populateOperationCombos();
        // 3-预置配置不可修改整个主区域
        lockPresetFields();
	}

	private void lockPresetFields() {
        Boolean isPreset = (Boolean) this.getModel().getValue("ispreset");
        // Boolean.TRUE.equals treats a null value as not preset.
        if (Boolean.TRUE.equals(isPreset)) {
            this.getView().setEnable(false, "conentpanel");
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();

		// Unknown action ids are ignored.
		if (CALLBACK_FIELDS_SELECT.equals(actionId)) {
			handleFieldsSelectCallback(closedCallBackEvent, FIELD_FIELDS);
		} else if (CALLBACK_RETURN_FIELDS_SELECT.equals(actionId)) {
			handleFieldsSelectCallback(closedCallBackEvent, FIELD_RETURN_FIELDS);
		} else if (CALLBACK_INIT_FILTER.equals(actionId)) {
			handleInitFilterCallback(closedCallBackEvent);
		}
	}

	/**
	 * 处理标准实体字段选择器返回值
	 */
	@SuppressWarnings("unchecked")
	private void handleFieldsSelectCallback(ClosedCallBackEvent closedCallBackEvent, String targetField) {
		Object returnData = closedCallBackEvent.getReturnData();
		// A null result, a non-map, a missing $data or an empty selection each return early,
		// leaving the target field unchanged.
		if (returnData == null) {
			return;
		}

		try {
			if (!(returnData instanceof Map)) {
				return;
			}

			Map<String, Object> resultMap = (Map<String, Object>) returnData;
			Object dataObj = resultMap.get("$data");
			if (dataObj == null) {
				return;
			}

			List<Map<String, Object>> selectedFields = (List<Map<String, Object>>) dataObj;
			if (selectedFields.isEmpty()) {
				return;
			}

			// 获取要修改的行索引
			String rowIndexStr = this.getPageCache().get(CACHE_EDIT_ROW_INDEX);
			// Without a cached row index there is no row to write to, so nothing is set.
			if (StringUtils.isBlank(rowIndexStr)) {
				return;
			}

			int rowIndex = Integer.parseInt(rowIndexStr);

			// 处理选中的字段：拼接字段number
			StringBuilder fieldsBuilder = new StringBuilder();

			// Numbers are joined with commas: selections with full_number billno and org.name give
			// billno,org.name. A missing full_number becomes the text null through String.valueOf.
			for (Map<String, Object> field : selectedFields) {
				String fullNumber = String.valueOf(field.get("full_number"));
				if (fieldsBuilder.length() > 0) {
					fieldsBuilder.append(",");
				}
				// 拼接字段number
				fieldsBuilder.append(fullNumber);
			}
			// 回填到分录行的目标字段
			getModel().setValue(targetField, fieldsBuilder.toString(), rowIndex);
			// 更新视图
			getView().updateView(ENTRY_FGENTRY);

		} catch (Exception e) {
			// A bad cast or a non-numeric row index lands here; the error is logged and its
			// message shown in a tip.
			logger.error("处理属性选择器回调异常", e);
			this.getView().showTipNotification(String
					.format(ResManager.loadKDString("回填字段数据异常：%s", "VectorEntityConfigFormPlugin_1", BD_SBD_VECTOR, new Object[0]),
							e.getMessage()));
		}
	}

	/**
	 * 点击初始化过滤条件
	 */
	private void clickInitFilter() {
		// 获取实体
		DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
		if (entity == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择实体标识", "VectorEntityConfigFormPlugin_2",
					BD_SBD_VECTOR, new Object[0]));
			return;
		}
		// The entity number goes to the dialog as entitynumber; the stored JSON goes as
		// filtercondition so the dialog can show it again.
		String entityKey = entity.getString("number");

		// 获取当前初始化条件
		String filterCondition = (String) this.getModel().getValue("init_filter_json_tag");

		// 打开过滤条件窗口
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(FORM_CONDITION);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_INIT_FILTER));
		fsp.setCustomParam("entitynumber", entityKey);
		fsp.setCustomParam("filtercondition", filterCondition);
		// false lets the dialog offer entry fields as well as header fields.
		fsp.setCustomParam("onlyheadfield", "false");
		this.getView().showForm(fsp);
	}

	/**
	 * 处理初始化条件窗口返回值
	 */
	@SuppressWarnings("unchecked")
	private void handleInitFilterCallback(ClosedCallBackEvent closedCallBackEvent) {
		Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
		if (returnData == null) {
			// Cancel in the filter dialog returns nothing, so both stored values stay as they
			// were.
			return;
		}

		try {
			// 设置过滤条件描述：保留200限制
			String description = returnData.get("exprtran");
			// Only the description is cut, to 200 characters; a 250-character expression keeps its
			// first 200, while the JSON is stored whole.
			if (description != null && description.length() > 200) {
				description = description.substring(0, 200);
			}
			// init_filter is set before the JSON, so if the change handler clears the JSON for a
			// blank description, the returned JSON is still stored just after.
			this.getModel().setValue("init_filter", description);

			// 设置过滤条件原始json值
			String filterConditionJson = returnData.get("filtercondition");
			this.getModel().setValue("init_filter_json_tag", filterConditionJson);
		} catch (Exception e) {
			logger.error("处理过滤条件回调异常", e);
		}
	}

	/**
	 * 打开单据时：将初始化条件翻译成描述
	 */
	private void translateInitFilter() {
		// Any failure is logged and the form still opens; the finally block runs on every path,
		// early returns included.
		try {
			DynamicObject entity = (DynamicObject) this.getModel().getValue(FIELD_ENTITY);
			if (entity == null) {
				return;
			}

			// 获取过滤条件json值/解析成对象
			String json = (String) getModel().getValue("init_filter_json_tag");
			if (StringUtils.isBlank(json)) {
				return;
			}

			// 建本地实体对象
			String entityKey = entity.getString("number");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);

			// 为过滤条件建filterBuilder构造器
			FilterCondition condition = SerializationUtils.fromJsonString(json, FilterCondition.class);
			StringBuilder desc = new StringBuilder();
			if (condition != null) {
				FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, condition);
				String[] scripts = filterBuilder.buildFilterScript();
				// As in the dialog, the second script is the readable text; a missing or blank one
				// leaves the description empty.
				if (scripts.length >= 2 && StringUtils.isNotBlank(scripts[1])) {
					desc.append(scripts[1]);
				}
			}

			String descStr = desc.toString();
			// The text is cut to 200 characters, as on the filter form's OK. A blank result leaves
			// the stored init_filter as it is.
			if (descStr.length() > 200) {
				descStr = descStr.substring(0, 200);
			}
			if (StringUtils.isNotBlank(descStr)) {
				this.getModel().setValue("init_filter", descStr);
			}
		} catch (Exception e) {
			logger.error("翻译过滤条件异常", e);
		} finally {
			// Resetting the flag keeps the text written by this translation from counting as a
			// user edit.
			getModel().setDataChanged(false);
		}
	}

	/**
	 * 初始化操作下拉框
	 */
	private void populateOperationCombos() {
		// 获取当前实体
		DynamicObject entity = (DynamicObject) getModel().getValue(FIELD_ENTITY);
		// One list object is given to both combos, so they offer the same operations; with no
		// entity both are left empty.
		List<ComboItem> items = new ArrayList<>(8);

		if (entity != null) {
			String entityNumber = entity.getString("number");
			// 获取实体可用操作
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
			if (ops != null) {
				for (Map<String, Object> op : ops) {
					// 只取实体操作
					String opTypeId = (String) op.get("type");
					// Only operations whose type counts as an entity operation are offered.
					if (OperationTypeCache.isEntityOperation(opTypeId)) {
						String opKey = (String) op.get("key");
						@SuppressWarnings("unchecked")
						Map<String, String> mapLocaleString = (Map<String, String>) op.get("name");
						// The caption is the localized name with the key in brackets, for example
						// a name 审核 with key audit gives 审核(audit); with no name map the caption
						// is the key alone.
						String opName = opKey;
						if (mapLocaleString != null) {
							opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
						}
						ComboItem item = new ComboItem();
						item.setValue(opKey);
						item.setCaption(new LocaleString(opName));
						items.add(item);
					}
				}
			}
		}

		// 设置到 add_operation 控件
		MulComboEdit addOpCombo = getView().getControl(CONTROL_ADD_OPERATION);
		// Each combo is filled only if its control can be found on the view.
		if (addOpCombo != null) {
			addOpCombo.setComboItems(items);
		}

		// 设置到 delete_operation 控件
		MulComboEdit deleteOpCombo = getView().getControl(CONTROL_DELETE_OPERATION);
		if (deleteOpCombo != null) {
			deleteOpCombo.setComboItems(items);
		}
	}
}
