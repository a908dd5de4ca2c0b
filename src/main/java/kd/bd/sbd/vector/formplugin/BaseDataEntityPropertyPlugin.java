/*
 * Lets a user pick fields of a business entity in a dialog. A tree shows the entity with its
 * reference and entry properties, and a grid lists the plain properties of the clicked node. Each
 * node id packs a dotted property path and an '@'-joined chain of level kinds such as REF and
 * Entries; handlers decode this id and resolve the path through getCurrProperty. Dialog
 * parameters, the current node and the grid's previous selection are kept in the page cache
 * between events. In batch mode ticked rows are copied to a selection grid, and OK checks their
 * parent rows before returning the choice to the caller.
 */
package kd.bd.sbd.vector.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.resource.MulLangUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.Triple;

/**
 * 业务对象属性选择插件
 *
 */
public class BaseDataEntityPropertyPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {
	/**
	 * Receives exceptions caught by the tree handlers before their message is shown to the user as
	 * a tip.
	 */
	private static final Log log = LogFactory.getLog(BaseDataEntityPropertyPlugin.class);

	// 资源
	private static final String BD_SBD_VECTOR = "bd-sbd-vector";

	//多选字段的返回结构
	private static final String MATCHENTRY_TAG  = "matchentry";

	/**
	 * Column key for a row's data type in the property grid. The selection grid uses the same key
	 * with an "s" prefix, as it does for the other row columns, which is why toMap and
	 * checkPropSelect take a prefix.
	 */
	private static final String DATA_TYPE = "data_type";

	//返回参数
	// 类型
	static final String PARAM_TYPE = "$type";
	// 操作
	public static final String OPERATION = "$operation";
	// 已选字段
	private static final String PARAM_DATA = "$data";
	// 编码统一标识
	private static final String NUMBER = "number";
	/**
	 * 完整编号统一标识
	 */
	private static final String FULL_NUMBER = "full_number";
	// 树形控件
	private static final String KEY_TREE = "treeviewap";
	/**
	 * Grid listing the properties of the clicked tree node, one row per property with number,
	 * full_number, name, data type, default value and parent-type columns.
	 */
	private static final String KEY_ENTRY_ENTITY = "entryentity";
	/**
	 * Selection grid used in batch mode. Each row copies a property-grid row under s-prefixed
	 * columns and carries a selectfieldid of the form nodeId#gridRowIndex.
	 */
	private static final String KEY_ENTRY_SELECT = "entryselect";
	/**
	 * Search box; pressing enter highlights matching rows of the property grid.
	 */
	private static final String KEY_SEARCH = "searchap";
	private static final String KEY_BTN_OK = "btn_ok";
	private static final String KEY_BTN_CANCEL = "btn_cancel";

	/**
	 * Type tag for properties whose Java type is ILocaleString; grid rows report such properties
	 * to the caller as String.
	 */
	public static final String ML_STRING = "ml_string";
	public static final String A_ML_STRING = "@" + ML_STRING;
	// 引用
	public static final String REF = "REF";
	public static final String A_REF = "@" + REF;
	// 是否批量
	private static final String IS_BATCH = "$isBatch";
	// 业务对象实体ID
	public static final String ENTITY_ID = "entityId";
	// 名称
	public static final String NAME = "name";
	// 分录
	public static final String ENTRIES = "Entries";
	// 是否必录
	public static final String REQUIRED = "required";
	// 父级的数据类型
	public static final String PARENT_DATA_TYPE = "parent_data_type";
	/**
	 * Suffix marking an entry level (an entry or a multi-select basedata property) in a tree node
	 * id.
	 */
	public static final String A_ENTRIES = "@" + ENTRIES;
	/**
	 * Caller's row marker, read from the dialog parameters and passed back unchanged in the
	 * returned map.
	 */
	public static final String $_ROW = "$row";
	// 展示属性
	public static final String $_SHOW_PROPERTY = "$ShowProperty";
	// 值
	public static final String VALUE = "value";
	// 是否允许展开引用
	public static final String ENABLE_REF = "enable_ref";
	public static final String DATA_SCHEMA = "data_schema";
	/**
	 * Grid column flagging the extra row that stands for an entry or multi-select basedata itself,
	 * added above its child properties.
	 */
	public static final String IS_PARENT = "is_parent";
	/**
	 * Callback id of the confirm box shown when selected rows lack their ancestor rows.
	 */
	public static final String NOT_SELECT = "not_select";
	// 已选的数据
	public static final String SELECT_ROWS_HIS = "SelectRowsHis";
	// 单标场景下的，指定分录标识
	public static final String APPOINT_ENTRY_KEY = "AppointEntryKey";

	// 引用层级的节点后缀
	public static final String MAX_A_REF_MINUS_2 = "@REF";
	public static final String MAX_A_REF_MINUS_1 = "@REF@REF";
	public static final String MAX_A_REF = "@REF@REF@REF";
	public static final String MAX_A_REF_PLUS_1 = "@REF@REF@REF@REF";
	public static final String MAX_ENTRIES_A_REF = "@Entries@REF@REF";
	public static final String MAX_ENTRIES_A_REF_PLUS_1 = "@Entries@REF@REF@REF";

	public static final String PARENT_ALL_TYPE = "parent_all_type";
	/**
	 * Unless the caller passes true, link-entry properties are left out of the tree.
	 */
	public static final String ISLINKENTRY = "islinkentry";

	/**
	 * Wires the tree's expand and click events, the OK and Cancel buttons, grid clicks and row
	 * clicks (which keep the batch selection in sync), the search box and grid hyperlinks to this
	 * plugin.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final TreeView treeView = getView().getControl(KEY_TREE);
		treeView.addTreeNodeQueryListener(this);
		treeView.addTreeNodeClickListener(this);
		addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_ENTRY_ENTITY);
		final EntryGrid entry = getView().getControl(KEY_ENTRY_ENTITY);
		entry.addRowClickListener(this);

		final Search search = getControl(KEY_SEARCH);
		search.addEnterListener(this);

		entry.addHyperClickListener(this);
	}

	/**
	 * Copies the dialog parameters into the page cache, where later handlers read them back, then
	 * builds the tree and the batch-mode layout. Defaults apply when the caller omits a value:
	 * batch on, show mode PROPERTY, references enabled, link entries off. Without an entityId
	 * nothing is cached or built and only a tip is shown.
	 */
	@Override
	public void afterBindData(final EventObject e) {
		super.beforeBindData(e);
		final Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

		final String entityId = DataUtil.s(params.get(ENTITY_ID));
		if (entityId == null) {
			getView().showTipNotification(ResManager.loadKDString("缺少业务对象实体ID，无法获取业务对象属性。", "BaseDataEntityPropertyPlugin_0", BD_SBD_VECTOR));
			return;
		}
		getPageCache().put(IS_BATCH, DataUtil.s(params.getOrDefault(IS_BATCH, Boolean.TRUE)));
		getPageCache().put(PARAM_TYPE, DataUtil.s(params.get(PARAM_TYPE)));
		getPageCache().put(APPOINT_ENTRY_KEY, DataUtil.s(params.get(APPOINT_ENTRY_KEY)));
		getPageCache().put($_ROW, DataUtil.s(params.get($_ROW)));
		getPageCache().put($_SHOW_PROPERTY, DataUtil.s(params.getOrDefault($_SHOW_PROPERTY, ShowProperty.PROPERTY.name())));
		getPageCache().put(ENABLE_REF, DataUtil.s(params.getOrDefault(ENABLE_REF, Boolean.TRUE)));
		getPageCache().put(ISLINKENTRY, DataUtil.s(params.getOrDefault(ISLINKENTRY, Boolean.FALSE)));
		getPageCache().put(OPERATION, DataUtil.s(params.get(OPERATION)));
		getPageCache().put(ENTITY_ID, entityId);
		// Must follow the cache writes, since getChildNodes and showNodeProperty read the show
		// mode, reference flag and appointed entry from the cache.
		initTree(entityId);
		isMul();
	}


	/**
	 * Loads children when a node is expanded. The path before the first '@' is split on dots:
	 * nums[0] is the root entity id, and the remaining segments are property names that
	 * getCurrProperty resolves into the node's entity type, its own property and the property one
	 * level up. A root node has no dot, so its own entity type is used and both properties stay
	 * null. Any failure is logged and shown as a tip instead of propagating.
	 */
	@Override
	public void queryTreeNodeChildren(final TreeNodeEvent evt) {
		try {
			final TreeView treeView = getView().getControl(KEY_TREE);
			final String currNodeId = evt.getNodeId().toString();
			// For bill.entry.material@REF@Entries@REF this gives bill.entry.material.
			final String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
			DynamicProperty currProp = null;
			DynamicProperty parentProp = null;
			DynamicObjectType entityType;
			//加载节点子菜单
			//currId 为当前节点的字段路径
			final int index = currNodeId.indexOf('.');
			//如果存在分隔符，需要获取上级的字段
			if (index > 0) {
				final String[] nums = currId.split("\\.");
				final MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
				final Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = getCurrProperty(nums, main, 1, null);
				entityType = triple.getA();
				currProp = triple.getB();
				parentProp = triple.getC();
			} else {
				//如果只是串的首个，直接初始化子菜单
				entityType = EntityMetadataCache.getDataEntityType(currId);
			}
			//获取子级的菜单
			final List<TreeNode> childNodes = getChildNodes(currNodeId, currId, entityType, parentProp, currProp);
			treeView.addNodes(childNodes);
		} catch (Exception e) {
			log.error(e);
			getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Builds the tree children of one node. Only reference (REF) and entry (Entries) properties
	 * become nodes, filtered by the show mode, the appointed entry and the depth limits. Each
	 * child id is the parent path plus the property name, followed by the parent's suffix chain
	 * and the child's own suffix. A non-null children list marks a node as expandable; null marks
	 * it as a leaf.
	 */
	private List<TreeNode> getChildNodes(final String currNodeId, final String currId, final DynamicObjectType entityType, final DynamicProperty parentProp, final DynamicProperty currProp) {
		final List<TreeNode> childNodes = new ArrayList<>();
		final String show = getPageCache().get($_SHOW_PROPERTY);
		// True for a non-root reference node; such a node may only offer further references.
		final boolean isParentRef = currNodeId.contains(".") && currNodeId.endsWith(A_REF);
		// When the current node is a basedata reference and references are enabled, A is true and
		// B holds the property names loaded for the referenced entity, which limits what the node
		// lists.
		final Triple<Boolean, Set<String>, Boolean> currRefProp = getRefProp(currProp, null);
		//指定分录标识
		final String appointEntryKey = getPageCache().get(APPOINT_ENTRY_KEY);
		String entryKey = "";
		String subEntryKey = "";
		// An appointed entry key narrows which entries appear. If the key names a sub-entry (its
		// parent is an entry of the main entity), subEntryKey is that key and entryKey is its
		// outer entry. If it names a top-level entry, only entryKey is set.
		if (StringUtils.isNotEmpty(appointEntryKey)) {
			final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getPageCache().get(ENTITY_ID));
			final IDataEntityProperty entityTypeProperty = mainEntityType.findProperty(appointEntryKey);
			if (entityTypeProperty != null) {
				final IDataEntityType parent = entityTypeProperty.getParent();
				//适配子级
				if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
					subEntryKey = appointEntryKey;
					entryKey = parent.getName();
				} else if (parent instanceof MainEntityType) {
					entryKey = appointEntryKey;
				}

			}
		}
		for (final IDataEntityProperty property : entityType.getProperties()) {
			// 如果通过引用进入的只允许显示引用ID
			if (currRefProp.getA() && !currRefProp.getB().contains(property.getName())) {
				continue;
			}
			if (notIncludeProperty(property)) {
				continue;
			}
			//过滤弹性域字段
			if (property instanceof FlexProp) {
				continue;
			}
			//过滤多级分录
			if (property instanceof LinkEntryProp && !getPageCache().get(ISLINKENTRY).equalsIgnoreCase("true")) {
				continue;
			}
			//过滤多选基础资料属性
			if (currProp instanceof MulBasedataProp && (property instanceof MulBasedataProp || property instanceof EntryProp) || parentProp instanceof MulBasedataProp) {
				continue;
			}
			//获取数据类型
			final String type = getPropertyType(property);
			if (isParentRef && !REF.equals(type)) {
				continue;
			}
			//只处理引用和分录属性
			if (!REF.equals(type) && !ENTRIES.equals(type)) {
				continue;
			}
			// Show modes: PROPERTY keeps only references, ENTRIES only entries, REF only
			// references, and NOT_MB_PROPERTY drops multi-select basedata. The other modes keep
			// both kinds.
			if (ShowProperty.PROPERTY.name().equals(show) && !REF.equals(type)) {
				continue;
			}
			if (ShowProperty.ENTRIES.name().equals(show) && REF.equals(type)) {
				continue;
			}
			if (ShowProperty.REF.name().equals(show) && ENTRIES.equals(type)) {
				continue;
			}
			if (ShowProperty.NOT_MB_PROPERTY.name().equals(show) && (property instanceof MulBasedataProp)) {
				continue;
			}
			if (notDbField(property)) {
				continue;
			}
			//添加子级节点
			final TreeNode childNode = new TreeNode();
			childNode.setParentid(currNodeId);
			childNode.setType(property.getClass().getSimpleName());
			String text = getPropertyName(property).getLocaleValue();
			// Example: parent bill@REF with property customer gives bill.customer@REF here; the
			// @REF appended below then makes it bill.customer@REF@REF.
			String id = currId + '.' + property.getName() + currNodeId.substring(currNodeId.indexOf('@'));
			if (REF.equals(type)) {
				id = id + A_REF;
				//过滤多级引用
				if (id.endsWith(MAX_A_REF_PLUS_1) || id.endsWith(MAX_ENTRIES_A_REF_PLUS_1)) {
					continue;
				}
				final Triple<Boolean, Set<String>, Boolean> refProp = getRefProp((DynamicProperty) property, entityType);
				// Expandable only below the depth limit and when the referenced entity's loaded
				// properties include another basedata reference (C). With references disabled, A
				// is false and the node is a leaf.
				if (!id.endsWith(MAX_A_REF) && !id.endsWith(MAX_ENTRIES_A_REF) && refProp.getA() && refProp.getC()) {
					childNode.setChildren(new ArrayList<>());
				}
			} else if (ML_STRING.equals(type)) {
				id = id + A_ML_STRING;
			} else if (ENTRIES.equals(type)) {
				//过滤多级分录与非指定分录
				final IDataEntityType parent = property.getParent();
				// Skipped when an entry is appointed and this entry is not on its path. That
				// covers a top-level entry other than entryKey, a sub-entry other than an
				// appointed subEntryKey, and any sub-entry of an appointed top-level entry.
				// Example: appointing entry1 hides entry2 and every sub-entry of entry1.
				if (((parent instanceof EntryType && parent.getParent() instanceof MainEntityType) && (StringUtils.isNotBlank(subEntryKey) && !subEntryKey.equals(property.getName()) || (appointEntryKey != null && appointEntryKey.equals(parent.getName())))) || (parent instanceof MainEntityType && StringUtils.isNotBlank(entryKey) && !entryKey.equals(property.getName()))) {
					continue;
				}
				childNode.setChildren(new ArrayList<>());
				if (property instanceof MulBasedataProp) {
					text = String.format(ResManager.loadKDString("%s [ 多选基础资料 ]", "BaseDataEntityPropertyPlugin_1", BD_SBD_VECTOR), text);
					// A multi-select basedata entry is expandable under the same rule as a
					// reference node.
					final Triple<Boolean, Set<String>, Boolean> refProp = getRefProp((DynamicProperty) property, entityType);
					if (!(refProp.getA() && refProp.getC())) {
						childNode.setChildren(null);
					}
				} else if (property instanceof FlexProp) {
					text = String.format(ResManager.loadKDString("%s [ 弹性域 ]", "BaseDataEntityPropertyPlugin_2", BD_SBD_VECTOR), text);
					childNode.setChildren(null);
				} else {
					text = String.format(ResManager.loadKDString("%s [ 分录 ]", "BaseDataEntityPropertyPlugin_3", BD_SBD_VECTOR), text);
				}
				id = id + A_ENTRIES;
			}
			// Children of a multi-select basedata node are always leaves.
			if (currProp instanceof MulBasedataProp) {
				childNode.setChildren(null);
			}
			childNode.setId(id);
			childNode.setText(text);
			childNodes.add(childNode);
		}
		return childNodes;
	}

	/**
	 * 是否为非数据库字段，只在查询使用
	 *
	 * @param property
	 */
	private boolean notDbField(final IDataEntityProperty property) {
		String operation = getPageCache().get(OPERATION);
		if (!"query".equals(operation)) {
			return false;
		}
		return StringUtils.isBlank(property.getAlias()) && property.isDbIgnore();
	}


	/**
	 * 获取对应的字段对象
	 *
	 * @param nums
	 * @param entityType
	 * @param index
	 * @return
	 */
	private Triple<DynamicObjectType, DynamicProperty, DynamicProperty> getCurrProperty(final String[] nums, final DynamicObjectType entityType, int index, final DynamicProperty parent) {
		// A path holding only the root id has no property to resolve.
		if (nums.length == 1) {
			return new Triple<>(entityType, null, parent);
		}
		final String num = nums[index];
		final DynamicProperty property = entityType.getProperty(num);
		if (property instanceof FlexProp) {
			final FlexProp prop = (FlexProp) property;
			final DynamicObjectType objectType = prop.getFlexDataType();
			return new Triple<>(objectType, property, parent);
		} else if (property instanceof BasedataProp) {
			final BasedataProp prop = (BasedataProp) property;
			final String entityId = prop.getBaseEntityId();
			final DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
			if (++index == nums.length) {
				return new Triple<>(objectType, property, parent);
			}
			return getCurrProperty(nums, objectType, index, prop);
		} else if (property instanceof MuliLangTextProp) {
			if (++index != nums.length) {
				throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("多语言字段“%1$s”不是末级。", "BaseDataEntityPropertyPlugin_4", BD_SBD_VECTOR));
			}
			final MuliLangTextProp prop = (MuliLangTextProp) property;
			// Presents the multilingual field as a type with one text property per locale key of
			// its display name, each named by that key.
			final MainEntityType type = MainEntityType.Empty;
			type.getProperties().clear();
			for (final Map.Entry<String, String> entry : prop.getDisplayName().entrySet()) {
				final TextProp textProp = new TextProp();
				textProp.setName(entry.getKey());
				textProp.setDisplayName(new LocaleString(entry.getKey()));
				type.getProperties().add(textProp);
			}
			return new Triple<>(type, property, parent);
		} else if (property instanceof EntryProp) {
			final EntryProp prop = (EntryProp) property;
			final DynamicObjectType type = prop.getDynamicCollectionItemPropertyType();
			if (++index == nums.length) {
				return new Triple<>(type, property, parent);
			}
			return getCurrProperty(nums, type, index, prop);
		} else if (property instanceof MulBasedataProp) {
			final MulBasedataProp prop = (MulBasedataProp) property;
			final String entityId = prop.getBaseEntityId();
			final DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
			if (++index == nums.length) {
				return new Triple<>(objectType, property, parent);
			}
			return getCurrProperty(nums, objectType, index, prop);
		} else if (property instanceof RefBillProp) {
			final RefBillProp prop = (RefBillProp) property;
			final String entityId = prop.getBillEntityId();
			final DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
			if (++index == nums.length) {
				return new Triple<>(objectType, property, parent);
			}
			return getCurrProperty(nums, objectType, index, prop);
		} else {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("解析属性 %s 失败", "BaseDataEntityPropertyPlugin_5", BD_SBD_VECTOR), num);
		}
	}

	/**
	 * Refills the property grid for the clicked node; clicking the node already shown does
	 * nothing. Otherwise the stored previous selection is dropped, because its row indices belong
	 * to the old node's grid. For a child node the path after the root id becomes the full_number
	 * prefix, so bill.entry.material gives entry.material. Afterwards, grid rows already in the
	 * batch selection for this node are ticked again and the node id is cached.
	 */
	@Override
	public void treeNodeClick(final TreeNodeEvent evt) {
		try {
			//触发节点点击事件
			final String currNodeId = evt.getNodeId().toString();
			//数据重复，不加载
			if (null != getPageCache().get("currNodeId") && getPageCache().get("currNodeId").equals(currNodeId)) {
				return;
			}
			final int index = currNodeId.indexOf('.');
			getPageCache().put(SELECT_ROWS_HIS, null);
			if (index > 0) {
				//如果当前节点是子集，则提取出它上级的字段
				final String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
				final String[] nums = currId.split("\\.");
				final MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
				final Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple = getCurrProperty(nums, main, 1, null);
				//nums[0] 是根实体的标识，entityType 是当前节点对应的实体
				final DynamicObjectType entityType = triple.getA();
				showNodeProperty(currId.substring(currId.indexOf('.') + 1), entityType, currNodeId, evt.getParentNodeId().toString(), triple.getB(), triple.getC());
			} else {
				//根节点
				final String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
				final MainEntityType main = EntityMetadataCache.getDataEntityType(currId);
				// The root passes the bare @REF as its node id, so its rows get an empty
				// parent_all_type and are not treated as a reference level.
				showNodeProperty(null, main, A_REF, "", null, null);
			}

			if (!currNodeId.equals(getPageCache().get("currNodeId"))) {
				entryRowSelect(currNodeId);
			}
			getPageCache().put("currNodeId", currNodeId);
		} catch (Exception e) {
			log.error(e);
			getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * Builds a single-select tree with one visible, expanded root whose id is entityId@REF. The
	 * root's children are added at once rather than on expansion, and the grid is filled with the
	 * root's properties. The root id is cached as the current node, so a click on the root does
	 * not reload it.
	 */
	private void initTree(final String entityId) {
		final MainEntityType main = EntityMetadataCache.getDataEntityType(entityId);
		final TreeView treeView = getView().getControl(KEY_TREE);
		treeView.deleteAllNodes();
		treeView.setMulti(false);
		final String nodeId = entityId + A_REF;
		getPageCache().put("currNodeId", nodeId);
		final TreeNode root = new TreeNode(null, nodeId, main.getDisplayName().getLocaleValue(), true);
		root.setExpend(true);
		root.setType(REF);
		root.setChildren(new ArrayList<>());
		treeView.addNode(root);
		treeView.setRootVisible(true);
		treeView.expand(nodeId);
		treeView.focusNode(root);
		//生成树形的接口
		final List<TreeNode> childNodes = getChildNodes(nodeId, entityId, main, null, null);
		treeView.addNodes(childNodes);
		showNodeProperty(null, main, A_REF, "", null, null);

	}

	/**
	 * Rebuilds the property grid for one node: optionally a row for the entry being shown, then
	 * one row per plain property that passes the filters. Reference properties are never listed
	 * here, and under a non-root reference only the basedata number, name and primary key remain.
	 * Each row records its dotted full_number relative to the root, its parent_data_type pair and
	 * its suffix chain, which checkPropSelect reads later.
	 */
	private void showNodeProperty(final String parentNum, final DynamicObjectType type, final String parentNodeId, final String parentParentNodeId, final DynamicProperty currProp, final DynamicProperty parentProp) {
		final DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		collection.clear();
		// True only for a reference node below the root, since the root is passed as the bare
		// @REF.
		final boolean isParentRef = !parentNodeId.equals(A_REF) && parentNodeId.endsWith(A_REF);
		// Example: parent bill@REF and node bill.customer@REF@REF give REF@REF; for the root, an
		// empty parent and @REF give @REF.
		String parentDataType = getParentDataType(parentParentNodeId, parentNodeId);
		//处理弹性域字段
		if (currProp instanceof FlexProp) {
			initProp("id", parentNum, currProp, collection, parentDataType);
			initProp(NUMBER, parentNum, currProp, collection, parentDataType);
			initProp(NAME, parentNum, currProp, collection, parentDataType);
			getView().updateView(KEY_ENTRY_ENTITY);
			return;
		}
		final Triple<Boolean, Set<String>, Boolean> refProp = getRefProp(currProp, type);
		final String show = getPageCache().get($_SHOW_PROPERTY);
		boolean isSelectFirst = false;
		//如果显示带分录的属性
		if (show.contains(ShowProperty.ENTRIES.name())) {
			if (currProp instanceof EntryProp) {
				final EntryProp entryProp = (EntryProp) currProp;
				initParentProperty(collection.addNew(), parentNum, entryProp.getName(), getPropertyName(entryProp), getPropertyType(entryProp), getDefaultValue(entryProp), entryProp.getClass().getSimpleName(), entryProp.isEntryMustInput(), parentParentNodeId);
				isSelectFirst = true;
			} else if (currProp instanceof MulBasedataProp) {
				final MulBasedataProp entryProp = (MulBasedataProp) currProp;
				initParentProperty(collection.addNew(), parentNum, entryProp.getName(), getPropertyName(entryProp), getPropertyType(entryProp), getDefaultValue(entryProp), entryProp.getClass().getSimpleName(), entryProp.isMustInput(), parentParentNodeId);
				isSelectFirst = true;
			} else if (parentParentNodeId != null && parentParentNodeId.endsWith(A_ENTRIES)) {
				//当前对应的分录字段
				final IDataEntityType parent = currProp.getParent();
				if (parent instanceof EntryType) {
					// The enclosing entry is looked up by name among the properties of the entry
					// type's own parent.
					final EntryProp entryProp = (EntryProp) parent.getParent().getProperties().get(parent.getName());
					initParentProperty(collection.addNew(), parentNum.substring(0, parentNum.lastIndexOf('.')), entryProp.getName(), getPropertyName(entryProp), getPropertyType(entryProp), getDefaultValue(entryProp), entryProp.getClass().getSimpleName(), entryProp.isEntryMustInput(), parentParentNodeId.substring(0, parentParentNodeId.lastIndexOf('@')));
					isSelectFirst = true;
				}
			}
		}
		//基础资料只保留编码、名称和主键
		final List<String> propertySet = new ArrayList<>(3);
		if (type instanceof BasedataEntityType) {
			propertySet.add(((BasedataEntityType) type).getNumberProperty());
			propertySet.add(((BasedataEntityType) type).getNameProperty());
			propertySet.add(type.getPrimaryKey().getName());
		}
		String entryType = getPageCache().get("$type");
		//添加字段
		for (final IDataEntityProperty property : type.getProperties()) {
			// 如果通过引用进入的只允许显示引用ID
			if (refProp.getA() && !refProp.getB().contains(property.getName())) {
				continue;
			}
			if (notIncludeProperty(property)) {
				continue;
			}
			if (currProp instanceof RefBillProp && !property.getName().equals("id") && !property.getName().equals("billno")) {
				continue;
			}
			final String dataType = getPropertyType(property);

			// Reference properties are always left out of the grid, since they are reached through
			// the tree.
			if (REF.equals(dataType) || (isParentRef && REF.equals(dataType)) || (StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@") && isParentRef && ENTRIES.equals(dataType))) {
				continue;
			}
			// Under every ShowProperty mode, entry-typed properties are skipped as well; PROPERTY
			// also drops flexfields.
			if ((ShowProperty.ONLY_PROPERTY.name().equals(show) || ShowProperty.NOT_MB_PROPERTY.name().equals(show) || ShowProperty.REAL_ENTRIES.name().equals(show)) && (REF.equals(dataType) || ENTRIES.equals(dataType))) {
				continue;
			}
			if (ShowProperty.PROPERTY.name().equals(show) && (ENTRIES.equals(dataType) || DataType.FLEX.type().equals(dataType))) {
				continue;
			}
			if (ShowProperty.ENTRIES.name().equals(show) && (REF.equals(dataType) || ENTRIES.equals(dataType))) {
				continue;
			}
			if (ShowProperty.REF.name().equals(show) && ENTRIES.equals(dataType)) {
				continue;
			}
			if (ShowProperty.REF_ENTRIES.name().equals(show) && ENTRIES.equals(dataType)) {
				continue;
			}
			if (notDbField(property)) {
				continue;
			}
			//主属性只添加主键等部分属性
			String propertyKey = property.getName();
			// Under a reference node only the basedata number, name and primary key survive, e.g.
			// customer.number.
			if (!propertySet.contains(propertyKey) && isParentRef) {
				continue;
			}
			//添加弹性域的ID选项
			if (DataType.FLEX.type().equals(dataType)) {
				final DynamicObject row = collection.addNew();
				row.set(NUMBER, property.getName());
				row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : (parentNum + '.')) + property.getName());
				row.set(NAME, getPropertyFullName(currProp, property) + "id");
				row.set(DATA_TYPE, "Long");
				row.set(REQUIRED, false);
				row.set(PARENT_DATA_TYPE, parentDataType);
				row.set(VALUE, 0L);
				row.set(DATA_SCHEMA, property.getClass().getSimpleName());
				row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
				continue;
			}
			//多选字段标签下只保留分录、长整型和字符串类型的字段
			if(MATCHENTRY_TAG.equals(entryType) && !(DataType.ENTRIES.type().equals(dataType) || DataType.LONG.type().equals(dataType) ||  DataType.STRING.type().equals(dataType))) {
				continue;
			}
			final DynamicObject row = collection.addNew();
			row.set(NUMBER, property.getName());
			row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : (parentNum + '.')) + property.getName());
			row.set(NAME, getPropertyFullName(currProp, property));
			if (ML_STRING.equals(dataType)) {
				row.set(DATA_TYPE, "String");
			} else {
				row.set(DATA_TYPE, dataType);
			}
			// Required comes from the field's must-input flag, or from the entry-level flag for
			// entries; any other kind stays false.
			boolean required = false;
			if (property instanceof FieldProp) {
				required = ((FieldProp) property).isMustInput();
			} else if (property instanceof EntryProp) {
				required = ((EntryProp) property).isEntryMustInput();
			} else if (property instanceof BasedataProp) {
				required = ((BasedataProp) property).isMustInput();
			} else if (property instanceof MulBasedataProp) {
				required = ((MulBasedataProp) property).isMustInput();
			}
			row.set(REQUIRED, required);
			row.set(PARENT_DATA_TYPE, parentDataType);
			row.set(VALUE, getDefaultValue(property));
			row.set(DATA_SCHEMA, property.getClass().getSimpleName());
			row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
			// 组合选项单选子级生成title输出
			if (property instanceof ComboProp && !(property instanceof MulComboProp) && !(property instanceof ItemClassTypeProp) && "respentryentity".equals(getPageCache().get("$type"))) {
				initComboPropTitle(parentNum, parentNodeId, currProp, collection, parentDataType, property, dataType, required);
			}
		}

		getView().updateView(KEY_ENTRY_ENTITY);
	}

	/**
	 * Adds the _title companion row for a combo field. Its name in each locale is a localized
	 * message naming the field (prefixed by the parent property's name when there is one) together
	 * with the combo's value:name list. Its value is the JSON string of the first item's name in
	 * the current locale, or 00 when there are no items. Its data_schema is the fixed marker
	 * $combofield_titleProp$.
	 */
	private void initComboPropTitle(String parentNum, String parentNodeId, DynamicProperty currProp, DynamicObjectCollection collection, String parentDataType, IDataEntityProperty property, String dataType, boolean required) {
		final DynamicObject row = collection.addNew();
		row.set(NUMBER, property.getName() + "_title");
		row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : (parentNum + '.')) + property.getName() + "_title");
		LocaleString ls = new LocaleString();
		LocaleString comboStr = getComboItem(property);
		comboStr.forEach((k, v) -> {
			String preStr = currProp == null ? getPropertyName(property).getItem(k) : getPropertyName(currProp).getItem(k) + "." + getPropertyName(property).getItem(k);
			LocaleString titleLs = ResManager.getLocaleString("“{0}”的标题“{1}”未配置对应标题值，请检查配置。", "BaseDataEntityPropertyPlugin_14", BD_SBD_VECTOR);
			String str = MessageFormat.format(titleLs.getItem(k) != null ? titleLs.getItem(k) : titleLs.toString(), preStr, comboStr);
			ls.setItem(k, str);
		});
		handleMulLang(ls, (OrmLocaleValue) row.getLocaleString(NAME));
		row.set(DATA_TYPE, dataType);
		row.set(REQUIRED, required);
		row.set(PARENT_DATA_TYPE, parentDataType);

		ComboProp prop = (ComboProp) property;
		String value = "00";
		if (prop.getComboItems().size() > 0) {
			value = prop.getComboItems().get(0).getName().getLocaleValue();
		}

		row.set(VALUE, JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat));
		row.set(DATA_SCHEMA, "$combofield_titleProp$");
		row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
	}

	private Object getParentAllType(String parentNodeId) {
		return parentNodeId.substring(parentNodeId.indexOf('@') + 4);
	}

	/**
	 * Fills the row standing for an entry itself. full_number is the entry's own path, is_parent
	 * is set, and parent_data_type is the fixed XXX@Entries, so checkPropSelect reads its parent
	 * type as Entries.
	 */
	private void initParentProperty(final DynamicObject row, final String parentNum, final String name, final LocaleString propertyName, final String propertyType, final Object defaultValue, final String classSimpleName, final boolean isMustInput, final String parentNodeId) {
		row.set(NUMBER, name);
		row.set(FULL_NUMBER, parentNum);
		handleMulLang(propertyName, (OrmLocaleValue) row.getLocaleString(NAME));
		row.set(DATA_TYPE, propertyType);
		row.set(PARENT_DATA_TYPE, "XXX" + A_ENTRIES);
		row.set(VALUE, defaultValue);
		row.set(DATA_SCHEMA, classSimpleName);
		row.set(IS_PARENT, Boolean.TRUE);
		row.set(REQUIRED, isMustInput);
		row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
	}

	/**
	 * Replaces every locale value of the target with those of src; a null on either side leaves
	 * the target untouched.
	 */
	private void handleMulLang(LocaleString src, OrmLocaleValue tar) {
		if (src != null && tar != null) {
			tar.clear();
			tar.putAll(src);
		}
	}

	/**
	 * Adds one fixed flexfield row. id is typed Long with a LongProp schema; number and name are
	 * String with TextProp and MuliLangTextProp schemas. The value is the type's default wrapped
	 * in double quotes.
	 */
	private void initProp(final String propNum, final String parentNum, final DynamicProperty currProp, final DynamicObjectCollection collection, final String parentDataType) {
		final DynamicObject row = collection.addNew();
		row.set(NUMBER, propNum);
		row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : (parentNum + '.')) + propNum);
		OrmLocaleValue nameLs = (OrmLocaleValue) row.getLocaleString(NAME);
		if ("id".equals(propNum)) {
			handleMulLang(MulLangUtil.getLocaleStringBySingle("id"), nameLs);
		} else if (NUMBER.equals(propNum)) {
			handleMulLang(ResManager.getLocaleString("编码", "BaseDataEntityPropertyPlugin_6", BD_SBD_VECTOR), nameLs);
		} else {
			handleMulLang(ResManager.getLocaleString("名称", "BaseDataEntityPropertyPlugin_7", BD_SBD_VECTOR), nameLs);
		}
		row.set(NAME, nameLs);
		row.set(DATA_TYPE, "id".equals(propNum) ? DataType.LONG.type() : DataType.STRING.type());
		row.set(REQUIRED, Boolean.FALSE);
		row.set(PARENT_DATA_TYPE, parentDataType);
		row.set(VALUE, "\"" + ("id".equals(propNum) ? DataType.LONG.defaultValue() : DataType.STRING.defaultValue()) + "\"");
		row.set(DATA_SCHEMA, "id".equals(propNum) ? LongProp.class.getSimpleName() : (NUMBER.equals(propNum) ? TextProp.class.getSimpleName() : MuliLangTextProp.class.getSimpleName()));
	}


	/**
	 * 生成父级的串
	 *
	 * @param parentParentNodeId
	 * @param parentNodeId
	 * @return
	 */
	private String getParentDataType(final String parentParentNodeId, final String parentNodeId) {
		String parentParentDataType = "@";
		if (StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@")) {
			parentParentDataType = parentParentNodeId.substring(parentParentNodeId.lastIndexOf('@') + 1) + '@';
		}
		return parentParentDataType + (parentNodeId.contains("@") ? parentNodeId.substring(parentNodeId.lastIndexOf('@') + 1) : "");
	}

	/**
	 * 获取是否是引用属性，除了目标实体可以选择的属性，其他都允许展开引用
	 *
	 * @param rootProp
	 * @param type
	 */
	private Triple<Boolean, Set<String>, Boolean> getRefProp(final DynamicProperty rootProp, final DynamicObjectType type) {
		final boolean enableRef = DataUtil.x(getPageCache().get(ENABLE_REF));
		if (!enableRef) {
			return new Triple<>(false, null, null);
		}
		final Set<String> refSet = new HashSet<>();
		boolean isRef = false;
		boolean childHasRef = false;
		if (rootProp instanceof BasedataProp) {
			isRef = true;
			final BasedataProp prop = (BasedataProp) rootProp;
			final DynamicObjectType complexPropertyType = prop.getDynamicComplexPropertyType();
			for (final IDataEntityProperty property : complexPropertyType.getProperties()) {
				if (property instanceof BasedataProp) {
					childHasRef = true;
				}
				refSet.add(property.getName());
			}
		} else if (rootProp instanceof MulBasedataProp) {
			final MulBasedataProp prop = (MulBasedataProp) rootProp;
			final DynamicObjectType itemPropertyType = prop.getDynamicCollectionItemPropertyType();
			final DynamicProperty property = itemPropertyType.getProperty("fbasedataid");
			return getRefProp(property, type);
		}
		return new Triple<>(isRef, refSet, childHasRef);
	}


	/**
	 * 获取属性的默认值
	 *
	 * @param property
	 */
	private Object getDefaultValue(final IDataEntityProperty property) {
		Object value = null;
		if (property instanceof MulComboProp) {
			value = "000";
		} else if (property instanceof ComboProp) {
			final ComboProp prop = (ComboProp) property;
			value = prop.getDefValue();
			if (value == null) {
				if (prop.getComboItems().size() > 0) {
					value = prop.getComboItems().get(0).getValue();
				} else {
					value = "00";
				}
			}
		} else if (property instanceof LongProp) {
			if (property.getParent() instanceof BasedataEntityType) {

				final BasedataEntityType parent = (BasedataEntityType) property.getParent();
				if ("bos_user".equals(parent.getName())) {
					value = DataType.INTEGER.defaultValue();
				} else {
					value = DataType.LONG.defaultValue();
				}
			} else {
				value = DataType.LONG.defaultValue();
			}
		} else if (property instanceof TextProp) {
			value = DataType.STRING.defaultValue();
		} else if (property instanceof UserProp) {
			value = String.valueOf(RequestContext.get().getCurrUserId());
		} else if (property instanceof DateProp) {
			value = DataType.DATE.defaultValue();
		} else if (property instanceof DateTimeProp) {
			value = DataType.DATE_TIME.defaultValue();
		} else if (property instanceof BooleanProp) {
			value = ((BooleanProp) property).getDefValue();
		} else if (property instanceof BigIntProp) {
			value = DataType.LONG.defaultValue();
		} else if (property instanceof IntegerProp || property instanceof TimeProp) {
			value = DataType.INTEGER.defaultValue();
		} else if (property instanceof DecimalProp) {
			value = DataType.DECIMAL.defaultValue();
		} else if (property instanceof FlexProp) {
			value = DataType.FLEX.defaultValue();
		} else if (property instanceof EntryProp || property instanceof MulBasedataProp) {
			value = DataType.ENTRIES.defaultValue();
		} else if (property instanceof BasedataProp) {
			value = "0";
		} else if (property instanceof VarcharProp) {
			value = ((VarcharProp) property).genPKValue();
		} else if (property instanceof AdminDivisionProp) {
			value = DataType.STRING.defaultValue();
		} else {
			value = DataType.STRING.defaultValue();
		}
		return JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat);
	}

	/**
	 * Builds the display name of currProp for each locale. Without a parent it is just the
	 * property's own name. With a parent it is parentName.name followed by the combo list,
	 * trimmed, e.g. Customer.Status [A:Saved, B:Submitted]. Only locales present in currProp's own
	 * name are produced, and a missing combo entry counts as empty.
	 */
	public LocaleString getPropertyFullName(final IDataEntityProperty parentProp, final IDataEntityProperty currProp) {

		// 名称由上级名称、当前名称和组合选项拼接而成
		LocaleString comboStr = getComboItem(currProp);
		final LocaleString curr = getPropertyName(currProp);
		final LocaleString ls = new LocaleString();
		curr.forEach((k, v) -> {
			String item = comboStr.getItem(k);
			if (item == null) {
				item = "";
			}
			ls.setItem(k, parentProp == null ? curr.getItem(k) : (getPropertyName(parentProp).getItem(k) + '.' + curr.getItem(k) + " " + item).trim());
		});
		return ls;
	}

	/**
	 * 获取组合选项
	 *
	 * @param currProp
	 * @return
	 */
	private LocaleString getComboItem(IDataEntityProperty currProp) {
		if (currProp instanceof BillStatusProp) {
			BillStatusProp billStatusProp = (BillStatusProp) currProp;
			List<BillStatusProp.StatusItemPro> items = billStatusProp.getStatusItems();
			if (CollectionUtil.isNotEmpty(items)) {
				LocaleString itemLs = new LocaleString();
				BillStatusProp.StatusItemPro pro = items.get(0);
				pro.getStatusName().forEach((k, v) -> {
					itemLs.setItem(k, items.stream().map(it -> it.getStatusKey() + ":" + it.getStatusName().getItem(k)).collect(Collectors.toList()).toString());
				});
				return itemLs;
			}
		} else if (currProp instanceof ComboProp) {
			ComboProp comboProp = (ComboProp) currProp;
			List<ValueMapItem> items = comboProp.getComboItems();
			if (CollectionUtil.isNotEmpty(items)) {
				LocaleString itemLs = new LocaleString();
				ValueMapItem pro = items.get(0);
				pro.getName().forEach((k, v) -> {
					itemLs.setItem(k, items.stream().map(it -> it.getValue() + ":" + it.getName().getItem(k)).collect(Collectors.toList()).toString());
				});
				return itemLs;
			}
		}
		return new LocaleString("");
	}

	/**
	 * Falls back to a single-language string of the property key when no display name is set.
	 */
	private LocaleString getPropertyName(final IDataEntityProperty property) {
		return (property.getDisplayName() == null ? MulLangUtil.getLocaleStringBySingle(property.getName()) : property.getDisplayName());
	}

	/**
	 * Classifies a property for tree and grid, and the order of tests decides overlapping cases.
	 * Flexfields, entries and multi-select basedata map to the FLEX and ENTRIES types. Anything
	 * whose Java type is ILocaleString becomes ml_string before the basedata test. Basedata and
	 * bill references become REF; dates, integers, big ints and decimals map to their DataType
	 * names; the rest falls back on the Java type.
	 */
	private String getPropertyType(final IDataEntityProperty property) {
		final Class<?> clazz = property.getPropertyType();
		if (property instanceof FlexProp) {
			return DataType.FLEX.type();
		} else if (property instanceof EntryProp) {
			return DataType.ENTRIES.type();
		} else if (clazz.equals(ILocaleString.class)) {
			return ML_STRING;
		} else if (property instanceof BasedataProp) {
			return REF;
		} else if (property instanceof RefBillProp) {
			return REF;
		} else if (property instanceof MulBasedataProp) {
			return DataType.ENTRIES.type();
		} else if (property instanceof DateProp) {
			return DataType.DATE.type();
		} else if (property instanceof DateTimeProp) {
			return DataType.DATE_TIME.type();
		} else if (clazz.equals(Integer.class)) {
			return DataType.INTEGER.type();
		} else if (property instanceof BigIntProp) {
			return DataType.LONG.type();
		} else if (property instanceof IntegerProp) {
			return DataType.INTEGER.type();
		} else if (property instanceof DecimalProp) {
			return DataType.DECIMAL.type();
		}
		return getParamTypeByPropertyType(clazz);
	}


	/**
	 * Highlights grid rows whose full_number or name contains the text (case-sensitive) and
	 * focuses the number cell of the first match. With an empty grid or empty text it only
	 * refreshes the grid, and when nothing matches it shows a tip.
	 */
	@Override
	public void search(final SearchEnterEvent searchEnterEvent) {
		getView().updateView(KEY_ENTRY_ENTITY);
		final DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_ENTRY_ENTITY);
		final EntryGrid grid = getView().getControl(KEY_ENTRY_ENTITY);
		final String text = searchEnterEvent.getText();
		if (entryEntity.isEmpty() || StringUtil.isEmpty(text)) {
			return;
		}
		final List<Integer> indexs = new ArrayList<>();
		for (int i = 0; i < entryEntity.size(); i++) {
			final DynamicObject o = entryEntity.get(i);
			final String fullNumber = o.getString(FULL_NUMBER);
			final String name = o.getString(NAME);
			if (fullNumber.contains(text) || name.contains(text)) {
				indexs.add(i);
			}
		}
		if (indexs.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "BaseDataEntityPropertyPlugin_8", BD_SBD_VECTOR));
		} else {
			final int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();
			grid.setRowBackcolor("#eff3fd", rows);
			grid.focusCell(rows[0], NUMBER);
		}
	}

	/**
	 * In batch mode, OK requires at least one selection row and throws a business exception
	 * otherwise; it then checks ancestor rows using the s prefix of the selection grid's columns.
	 * In single mode exactly one property-grid row must be selected; it is returned with an empty
	 * prefix and the dialog closes. Cancel closes without returning data.
	 */
	@Override
	public void click(final EventObject evt) {
		switch (((Control) evt.getSource()).getKey()) {
			case KEY_BTN_OK: {
				final boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
				//如果为批量
				if (isBatch) {
					final DynamicObjectCollection entrySelects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
					if (entrySelects.size() == 0) {
						throw new KDBizException(ResManager.loadKDString("请至少选择一行。", "BaseDataEntityPropertyPlugin_9", BD_SBD_VECTOR));
					} else {
						checkPropSelect("s", entrySelects);
					}
				} else {
					//获取表单的分录控件
					final EntryGrid entry = getControl(KEY_ENTRY_ENTITY);
					//获取选中的行
					final int[] rows = entry.getSelectRows();
					if (rows.length != 1) {
						getView().showTipNotification(ResManager.loadKDString("请选择一行。", "BaseDataEntityPropertyPlugin_10", BD_SBD_VECTOR));
					} else {
						final DynamicObjectCollection collection = new DynamicObjectCollection();
						collection.add(getModel().getEntryEntity(KEY_ENTRY_ENTITY).get(rows[0]));
						getView().returnDataToParent(getBatchSelectedRowData("", collection));
						getView().close();
					}
				}
				break;
			}
			case KEY_BTN_CANCEL:
				getView().close();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the map returned to the caller: $type and $row from the cache, and $data as the rows
	 * converted to maps and sorted by full_number. The TreeSet keeps one map per full_number, so a
	 * property selected twice is returned once.
	 */
	private Map<String, Object> getBatchSelectedRowData(String prefix, final DynamicObjectCollection entrySelects) {
		final List<Map<String, Object>> list = new ArrayList<>(entrySelects.size());
		for (final DynamicObject entrySelect : entrySelects) {
			list.add(toMap(prefix, entrySelect));
		}
		final Map<String, Object> map = new HashMap<>(3);
		map.put(PARAM_TYPE, getPageCache().get(PARAM_TYPE));
		map.put($_ROW, getPageCache().get($_ROW));
		final List<Map<String, Object>> collect = list.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(it -> DataUtil.s(it.get(FULL_NUMBER)), ComparatorUtil.getStringComparator()))), ArrayList::new));
		map.put(PARAM_DATA, collect);
		return map;
	}

	/**
	 * 检验父级属性如果没有选择给予提示，是否继续
	 *
	 * @param entrySelects
	 */
	private void checkPropSelect(String prefix, final DynamicObjectCollection entrySelects) {
		final String fullNumName = prefix + FULL_NUMBER;
		Set<String> fullNumSet = entrySelects.stream().map(it -> it.getString(fullNumName)).collect(Collectors.toSet());
		Set<String> notSelectSet = new TreeSet<>(ComparatorUtil.getStringComparator());

		for (DynamicObject entrySelect : entrySelects) {
			String fullNumber = entrySelect.getString(fullNumName);
			String[] nums = fullNumber.split("\\.");
			Pair<String, String> parentTypes = getParentDataType(entrySelect.getString(prefix + PARENT_DATA_TYPE));
			String ppDataType = parentTypes.getKey();
			String parentDataType = parentTypes.getValue();
			String parentAllType = entrySelect.getString(prefix + PARENT_ALL_TYPE);

			if (isFirstLevel(ppDataType, parentDataType, nums, parentAllType)) {
				continue;
			}
			int dotCount = getDotCount(ppDataType, parentDataType, parentAllType);
			String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
			if (!fullNumSet.contains(upNum)) {
				notSelectSet.add(upNum);
			}
		}
		if (notSelectSet.isEmpty()) {
			getView().returnDataToParent(getBatchSelectedRowData(prefix, entrySelects));
			getView().close();
		} else {
			getView().showConfirm(String.format(ResManager.loadKDString("上级属性%s未选择，是否继续？", "BaseDataEntityPropertyPlugin_11", BD_SBD_VECTOR), notSelectSet), MessageBoxOptions.YesNo, new ConfirmCallBackListener(NOT_SELECT));
		}
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		final String callBackId = event.getCallBackId();
		if (NOT_SELECT.equals(callBackId)) {
			if (event.getResult() == MessageBoxResult.No) {
				return;
			}
			final DynamicObjectCollection entrySelects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
			getView().returnDataToParent(getBatchSelectedRowData("s", entrySelects));
			getView().close();
		}
	}

	/**
	 * Copies one row's ten columns into a map under unprefixed keys; prefix is empty for the
	 * property grid and s for the selection grid.
	 */
	private Map<String, Object> toMap(String prefix, final DynamicObject rowEntity) {
		final Map<String, Object> map = new HashMap<>(10);
		map.put(NUMBER, rowEntity.get(prefix + NUMBER));
		map.put(FULL_NUMBER, rowEntity.get(prefix + FULL_NUMBER));
		map.put(NAME, rowEntity.get(prefix + NAME));
		map.put(DATA_TYPE, rowEntity.get(prefix + DATA_TYPE));
		map.put(REQUIRED, rowEntity.get(prefix + REQUIRED));
		map.put(PARENT_DATA_TYPE, rowEntity.get(prefix + PARENT_DATA_TYPE));
		map.put(VALUE, rowEntity.get(prefix + VALUE));
		map.put(DATA_SCHEMA, rowEntity.get(prefix + DATA_SCHEMA));
		map.put(IS_PARENT, rowEntity.get(prefix + IS_PARENT));
		map.put(PARENT_ALL_TYPE, rowEntity.get(prefix + PARENT_ALL_TYPE));
		return map;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	}

	/**
	 * Show modes read from the $ShowProperty parameter, defaulting to PROPERTY. getChildNodes
	 * filters tree nodes by them and showNodeProperty filters grid rows. showNodeProperty also
	 * tests for the text ENTRIES by substring, so ENTRIES, REAL_ENTRIES and REF_ENTRIES all get an
	 * entry row on top.
	 */
	public enum ShowProperty {

		/**
		 * 只显示普通属性
		 */
		PROPERTY,
		/**
		 * The tree omits multi-select basedata nodes, and the grid drops references and entries as
		 * ONLY_PROPERTY does.
		 */
		NOT_MB_PROPERTY,

		/**
		 * 只展示普通属性和引用属性
		 */
		ONLY_PROPERTY,
		/**
		 * 只展示引用属性
		 */
		REF,
		/**
		 * 展示普通属性及分录
		 */
		ENTRIES,

		/**
		 * 真实的分录
		 */
		REAL_ENTRIES,
		/**
		 * 引用、分录
		 */
		REF_ENTRIES;

	}

	/**
	 * In batch mode each row click brings the selection grid in line with the property grid's
	 * ticked rows and refreshes the selected-count label.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);

		//开启批量时启用
		boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
		if (isBatch) {
			addSelectFields();
			DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
			Label label = getView().getControl("labelcount");
			label.setText(String.format(ResManager.loadKDString("已选（%s）", "BaseDataEntityPropertyPlugin_13", BD_SBD_VECTOR), selects.size()));
		}
	}

	/**
	 * Compares the ticked rows with the count stored in SelectRowsHis. A jump of more than one
	 * row, such as select-all, rebuilds this node's selection rows; a drop of more than one
	 * deletes them and clears the history; a change of one row is handled as a single add or
	 * remove. Example: history [1] and now [0,1,2] is +2, so the batch path runs. Without a
	 * history, several ticked rows take the batch path and one row takes the single path.
	 */
	private void addSelectFields() {
		EntryGrid entryGrid = getControl(KEY_ENTRY_ENTITY);
		int[] selectRows = entryGrid.getSelectRows();

		String rowsHis = getPageCache().get(SELECT_ROWS_HIS);
		if (null != rowsHis) {
			JSONArray selectRowsHis = JSON.parseArray(rowsHis);
			//一次新增多行选中
			if ((selectRows.length - selectRowsHis.size()) > 1) {
				alreadySelectFieldBatch();
				getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
			} else if ((selectRows.length - selectRowsHis.size()) < -1) {
				// 批量删除分录
				batchDeleteSelectEntryRows();
				getPageCache().put(SELECT_ROWS_HIS, null);
			} else {
				alreadySelectField();
			}
		} else {
			// 首次选择多行时全部添加到已选字段
			if (selectRows.length > 1) {
				alreadySelectFieldBatch();
				getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
				// 只有一行只需要添加或者删除就好
			} else if (selectRows.length == 1) {
				alreadySelectField();
			}
		}

		getModel().updateCache();
	}

	/**
	 * 已选的数据，进行添加或者删除
	 */
	private void alreadySelectField() {
		int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
		Map<String, Object> checkMap = entryRowIsCheck(KEY_ENTRY_ENTITY);
		//添加当前数据到已选字段
		if (!((boolean) checkMap.get("isCheck"))) {
			//删除勾选
			int rowIndexDel = (int) checkMap.get("rowIndex");
			String currNodeId = getPageCache().get("currNodeId");
			final DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
			for (DynamicObject select : selects) {
				if (select.getString("selectfieldid").equals(currNodeId + '#' + rowIndexDel)) {
					// seq is 1-based, while the row index passed here is 0-based.
					getModel().deleteEntryRow(KEY_ENTRY_SELECT, select.getInt("seq") - 1);
					getView().updateView(KEY_ENTRY_SELECT);
					break;
				}
			}
		} else {
			createNewSelectEntryRow(rowIndex, null);
		}
	}

	/**
	 * 批量更新已选子节点的字段，然后追加对应添加进来的字段
	 */
	private void alreadySelectFieldBatch() {
		final DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
		String currNodeId = getPageCache().get("currNodeId");
		//批量删除删除已添加的子菜单的字段
		if (selects.size() > 0) {
			List<Integer> delRowList = new ArrayList<>();
			for (DynamicObject select : selects) {
				String selectNodeId = StringUtils.substringBefore(select.getString("selectfieldid"), "#");
				if (currNodeId.equals(selectNodeId)) {
					delRowList.add(select.getInt("seq") - 1);
				}
			}
			getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowList.stream().mapToInt(Integer::valueOf).toArray());
		}
		//批量添加新的分录
		batchCreateNewSelectEntryRows();
	}

	/**
	 * 批量添加新的已选
	 */
	private void batchCreateNewSelectEntryRows() {
		EntryGrid entryGrid = getControl(KEY_ENTRY_ENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		String currNodeId = getPageCache().get("currNodeId");
		for (int i : selectRows) {
			createNewSelectEntryRow(i, currNodeId);
		}
	}

	/**
	 * 添加新的已选字段
	 */
	private void createNewSelectEntryRow(int rowIndex, String parentNodeId) {
		String currNodeId = null != parentNodeId ? parentNodeId : getPageCache().get("currNodeId");
		String fullNumber = getModel().getValue(FULL_NUMBER, rowIndex).toString();
		String number = getModel().getValue(NUMBER, rowIndex).toString();
		int index = getModel().createNewEntryRow(KEY_ENTRY_SELECT);
		getModel().setValue("selectfieldid", currNodeId + '#' + rowIndex, index);
		getModel().setValue("sfull_number", fullNumber, index);
		getModel().setValue("snumber", number, index);
		getModel().setValue("sname", getModel().getValue(NAME, rowIndex), index);
		getModel().setValue("sdata_type", getModel().getValue(DATA_TYPE, rowIndex), index);
		getModel().setValue("srequired", getModel().getValue(REQUIRED, rowIndex), index);
		getModel().setValue("sparent_data_type", getModel().getValue(PARENT_DATA_TYPE, rowIndex), index);
		getModel().setValue("svalue", getModel().getValue(VALUE, rowIndex), index);
		getModel().setValue("sdata_schema", getModel().getValue(DATA_SCHEMA, rowIndex), index);
		getModel().setValue("sis_parent", getModel().getValue(IS_PARENT, rowIndex), index);
		getModel().setValue("sparent_all_type", getModel().getValue(PARENT_ALL_TYPE, rowIndex), index);
		if ((rowIndex != 0) && (currNodeId.contains(A_ENTRIES))) {
			DynamicObjectCollection selectEntitys = getModel().getEntryEntity(KEY_ENTRY_SELECT);
			String billentry = getModel().getValue(FULL_NUMBER, 0).toString();
			for (DynamicObject selectObj : selectEntitys) {
				String selectFullNumber = selectObj.getString("sfull_number");
				if (selectFullNumber.equals(billentry)) {
					// Returns only from the row-0 step; the clicked row above has already been
					// added.
					return;
				}
			}
			EntryGrid entryGrid = getControl(KEY_ENTRY_ENTITY);
			//设置焦点单据
			int focusRowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
			int[] selectrows = entryGrid.getSelectRows();
			int[] newSelectRows = Arrays.copyOf(selectrows, selectrows.length + 1);
			newSelectRows[selectrows.length] = 0;
			entryGrid.selectRows(newSelectRows, focusRowIndex);
			getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(newSelectRows));
			int entryIndex = getModel().createNewEntryRow(KEY_ENTRY_SELECT);
			getModel().setValue("selectfieldid", currNodeId + '#' + 0, entryIndex);
			getModel().setValue("sfull_number", billentry, entryIndex);
			getModel().setValue("snumber", getModel().getValue(NUMBER, 0), entryIndex);
			getModel().setValue("sname", getModel().getValue(NAME, 0), entryIndex);
			getModel().setValue("sdata_type", getModel().getValue(DATA_TYPE, 0), entryIndex);
			getModel().setValue("srequired", getModel().getValue(REQUIRED, 0), entryIndex);
			getModel().setValue("sparent_data_type", getModel().getValue(PARENT_DATA_TYPE, 0), entryIndex);
			getModel().setValue("svalue", getModel().getValue(VALUE, 0), entryIndex);
			getModel().setValue("sdata_schema", getModel().getValue(DATA_SCHEMA, 0), entryIndex);
			getModel().setValue("sis_parent", getModel().getValue(IS_PARENT, 0), entryIndex);
			getModel().setValue("sparent_all_type", getModel().getValue(PARENT_ALL_TYPE, 0), entryIndex);

		}

	}

	/**
	 * 判断选中的行有没有增加或者取消选择
	 *
	 * @return isCheck 为 true 表示选中新行，false 表示取消选中；rowIndex 为取消选中的行
	 */
	private Map<String, Object> entryRowIsCheck(String entrykey) {
		EntryGrid entryGrid = getControl(entrykey);
		int[] selectRows = entryGrid.getSelectRows();
		Map<String, Object> result = new HashMap<>(2);
		int rowIndex = -1;
		boolean isCheck = true;
		if (getPageCache().get(SELECT_ROWS_HIS) == null) {
			getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
		} else {
			JSONArray selectRowsHis = JSON.parseArray(getPageCache().get(SELECT_ROWS_HIS));
			isCheck = selectRowsHis.size() < selectRows.length;
			rowIndex = compareWithHis(selectRows, selectRowsHis);
			getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRows));
		}
		result.put("isCheck", isCheck);
		result.put("rowIndex", rowIndex);
		return result;
	}

	/**
	 * 查看增加还是减少的行
	 *
	 * @param selectRows
	 * @param selectRowsHis
	 * @return
	 */
	private int compareWithHis(int[] selectRows, JSONArray selectRowsHis) {
		int reRow = -1;
		List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
		for (Object index : selectRowsHis) {
			if (!selectRowsList.contains(index)) {
				reRow = (int) index;
				break;
			}
		}
		return reRow;
	}

	/**
	 * 展开时勾选已选
	 *
	 * @param currNodeId
	 */
	private void entryRowSelect(String currNodeId) {
		final DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
		if (selects.size() > 0) {
			int[] selectRowsArr;
			List<Integer> selectRows = new ArrayList<>();
			for (DynamicObject select : selects) {
				String selectNodeId = StringUtils.substringBefore(select.getString("selectfieldid"), "#");
				if (selectNodeId.equals(currNodeId)) {
					selectRows.add(Integer.valueOf(StringUtils.substringAfter(select.getString("selectfieldid"), "#")));
				}
			}
			if (selectRows.size() > 0) {
				selectRowsArr = selectRows.stream().mapToInt(Integer::valueOf).toArray();
				EntryGrid grid = getControl(KEY_ENTRY_ENTITY);
				grid.selectRows(selectRowsArr, selectRowsArr[0]);
				getPageCache().put(SELECT_ROWS_HIS, JSON.toJSONString(selectRowsArr));
			}
		}
	}

	/**
	 * 添加的字段是否已选
	 */
	private boolean isAlreadySelect(String selectfieldid) {
		final DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
		if (selects.size() > 0) {
			for (DynamicObject select : selects) {
				if (selectfieldid.equals(select.getString("selectfieldid"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 批量删除选中已选的数据行
	 */
	private void batchDeleteSelectEntryRows() {
		final DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
		List<Integer> delRowsIndexList = new ArrayList<>();
		//当前树形节点
		String currNodeId = getPageCache().get("currNodeId");
		for (DynamicObject select : selects) {
			if (select.getString("selectfieldid").contains(currNodeId)) {
				//记住删除的Seq
				delRowsIndexList.add(select.getInt("seq") - 1);
			}
		}
		getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowsIndexList.stream().mapToInt(Integer::valueOf).toArray());
		getView().updateView(KEY_ENTRY_SELECT);
	}

	/**
	 * 是否为多选
	 */
	private void isMul() {
		boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
		if (!isBatch) {
			getView().setVisible(false, "alreadyselectflex");
		}
		Map<String, Object> ismul = new HashMap<>();
		ismul.put("ismul", isBatch);
		getView().updateControlMetadata(KEY_ENTRY_ENTITY, ismul);
	}

	public static Pair<String, String> getParentDataType(String parentDataType) {
		String[] parts = parentDataType.split("@");
		return new Pair<>(parts[0], parts[1]);
	}

	public static boolean isFirstLevel(String ppDataType, String parentDataType, String[] nums, String parentAllType) {
		if (nums.length == 1) {
			return true;
		}
		List<String> list = Arrays.stream(parentAllType.split("@")).filter(StringUtil::isNotEmpty).distinct().collect(Collectors.toList());
		if (list.size() == 1 && REF.equals(list.get(0))) {
			return true;
		}
		if (REF.equals(parentDataType) || ML_STRING.equals(parentDataType)) {
			if (nums.length == 2)
				return true;
			if (nums.length == 3 && (REF.equals(ppDataType) || ML_STRING.equals(ppDataType))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts how many trailing segments to cut from full_number to reach the ancestor row. Under
	 * multilingual text the count is 2, or 3 when a reference sits above it. Between two
	 * references it is the number of '@' in the chain, one less when the chain starts with two
	 * Entries levels. Otherwise it is 2 under a reference and 1 under an entry. Example:
	 * entry.material.number with Entries@REF cuts 2 and needs entry.
	 */
	public static int getDotCount(String ppDataType, String parentDataType, String parentAllType) {
		int dotCount;
		if (ML_STRING.equals(parentDataType)) {
			if (REF.equals(ppDataType)) {
				dotCount = 3;
			} else {
				dotCount = 2;
			}
		} else if (REF.equals(ppDataType) && REF.equals(parentDataType)) {
			dotCount = StringUtil.countMatches(parentAllType, '@');
			if (parentAllType.startsWith("@Entries@Entries")) {
				dotCount--;
			}
		} else {
			if (REF.equals(parentDataType)) {
				dotCount = 2;
			} else {
				dotCount = 1;
			}
		}
		return dotCount;
	}

	/**
	 * 过滤字段
	 *
	 * @param property
	 */
	private static boolean notIncludeProperty(final IDataEntityProperty property) {
		return "multilanguagetext".equals(property.getName())
				|| property instanceof LongProp && ((LongProp) property).isRefId();
	}

	/**
	 * 根据属性的Java类型获取参数类型
	 *
	 * @param clazz
	 */
	private static String getParamTypeByPropertyType(final Class<?> clazz) {
		if (clazz == null) {
			return "String";
		}
		final String simpleName = clazz.getSimpleName();
		if (clazz.equals(Integer.class) || simpleName.equalsIgnoreCase("int")) {
			return "int";
		} else if (clazz.equals(Double.class) || simpleName.equalsIgnoreCase("Double")) {
			return "Double";
		} else if (clazz.equals(Long.class) || simpleName.equalsIgnoreCase("Long")) {
			return "Long";
		} else if (clazz.equals(Float.class) || simpleName.equalsIgnoreCase("Float")) {
			return "Float";
		} else if (clazz.equals(Boolean.class) || simpleName.equalsIgnoreCase("Boolean")) {
			return "Boolean";
		} else if (clazz.equals(HashMap.class)) {
			return "Object";
		} else if (clazz.equals(ArrayList.class)) {
			return "Array";
		}
		return "String";
	}


}
