/*
 * Supplies the account balance report to light analysis (Qing) in two steps: getMeta runs the
 * balance query once, caches the resulting DataSet and describes its columns, and getData then
 * pages rows out of that cached DataSet. The two steps share state only through the page cache of
 * the given page id: the serialized query parameter (under the same key setFilterParameter
 * writes), the cached DataSet id, the period map, the built QingMeta and the assist property map.
 * getMeta must therefore run before getData for the same page. getData turns ids into display
 * names, fills period and assist property values, and finally rearranges balances by account
 * direction.
 */
package kd.fi.gl.report.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.report.AccBalanceQueryRpt;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.ShowByAccountDCParam;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 总账->科目余额表 轻分析数据提供类
 */
public class AccBalQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

	/**
	 * Page-cache key for the serialized map from flex field to its chosen assist property keys;
	 * getAssistPropCols writes it and getDataStartFromZero reads it back.
	 */
	private final static String FLEX_PROP_CACHE = "flexprop_cache";

	private final static String FLEXFIELD = "flexfield";

	private final static String FIELDNAME = "fieldname";

	private final static String ASS_PROP = "assprop";

	private static final Log logger = LogFactory.getLog(AccBalQingDataProvider.class);
	/**
	 * Keys under which getMeta leaves its results in the page cache for getData: the cached
	 * DataSet id, the QingMeta and the period map.
	 */
	private final static String CACHE_ID = "AccBalQingDataProvider_cacheId";
	private final static String CACHE_QUERY_PARAM = "queryparam";
	private final static String QING_META = "AccBalQingDataProvider_qingMeta";
	private final static String CACHE_PERIODS = "AccBalQingDataProvider_periods";
	/**
	 * Prefixes of the paired debit/credit balance columns; a suffix such as qty, for, local or
	 * price names the concrete column, e.g. begindebitqty.
	 */
	private final static String YEAR_BEGIN_DEBIT = "yearbdebit";
	private final static String YEAR_BEGIN_CREIT = "yearbcredit";
	private final static String BEGIN_DEBIT = "begindebit";
	private final static String BEGIN_CREIT = "begincredit";
	private final static String END_DEBIT = "enddebit";
	private final static String END_CREIT = "endcredit";
	private final static String ASS_PROP_FIELD = "assistpropfield";
	/**
	 * Batch limit for assist group ids in getAssgrpColList: once a batch holds 500000 ids (one
	 * more than this), their names are fetched and the batch is cleared.
	 */
	private static final int MAX_SIZE = 499999;

	/**
	 * 保存查询参数
	 * 
	 * @param filterParameter
	 */
	public void setFilterParameter(String filterParameter) {
		// Stores the serialized report query parameter; _getQingMeta and getDataStartFromZero
		// deserialize it from the page cache under this key.
		getPageCache().put(CACHE_QUERY_PARAM, filterParameter);
	}

	public String getFilterParameter() {
		return getPageCache().get(CACHE_QUERY_PARAM);
	}

	/**
	 * 获取元数据
	 *
	 */
	@Override
	public QingMeta getMeta(String pageId) {
		// Any failure is logged with its printed error text and rethrown as KDBizException
		// carrying the same text.
		try {
			return _getQingMeta(pageId);
		} catch (Exception e) {
			String s = GLUtil.printError(e);
			logger.error(s);
			throw new KDBizException(s);
		}
	}

	/**
	 * Builds the meta by running the report once, for detail data only. The DataSet it returns is
	 * cached, and only its id, the periods and the finished meta are kept in the page cache for
	 * getData.
	 */
	private QingMeta _getQingMeta(String pageId) {
		IPageCache pageCache = getPageCache(pageId);
		ReportQueryParam queryParam = getReportQueryParam(pageCache);
		MulOrgQPRpt qpRpt = new MulOrgQPRpt(queryParam.getFilter(), "gl_rpt_accbalance_qing");
		qpRpt.setOnlyShowDetailData(true);
		// 这里相当于先查询一下
		Map<Long, DynamicObject> periods = getAllPeriods(qpRpt);
		qpRpt.setPeriods(periods.keySet());
		// 期间缓存
		pageCache.put(CACHE_PERIODS, SerializationUtils.serializeToBase64(periods));
		AccBalanceQueryRpt accQueryRpt = new AccBalanceQueryRpt(qpRpt);
		DataSet dataSet = accQueryRpt.query(null, null);
		// 轻分析的期初期末单价计算有些特别，这里做单独处理
		// 如果显示单价，计算期初期末借方单价，期初贷方单价，期末借方单价和期初贷方单价
		boolean showPrice = isShowPrice(queryParam, qpRpt.getPorg());
		if (showPrice) {
			// Each '#' marks where a suffix goes: qty for the quantity column, for or local for
			// the amount column (depending on whether the report queries in currency), and price
			// for the result. For begindebit# with local amounts this yields 'case when
			// begindebitqty != 0 then begindebitlocal/begindebitqty else 0 end as
			// begindebitprice', so 4 units worth 100 give 25 and a zero quantity gives 0.
			String field = YEAR_BEGIN_DEBIT + "#," + YEAR_BEGIN_CREIT + "#," + BEGIN_DEBIT + "#," + BEGIN_CREIT + "#,debit#,credit#," + END_DEBIT + "#," + END_CREIT + "#,yeardebit#,yearcredit#";
			// 先将已有列加载到List中
			Field[] fields = dataSet.getRowMeta().getFields();
			List<String> list = new ArrayList<>(fields.length);
			for (Field f : fields) {
				// 如果之前查询出来就已经有期初借方单价等等，就不需要计算
				if (!f.getAlias().endsWith("price")) {
					list.add(f.getAlias());
				}
			}
			for (String s : field.split(",")) {
				String qty = s.replace("#", "qty");
				String amt = s.replace("#", qpRpt.isQueryCurrency() ? "for" : "local");
				String price = s.replace("#", "price");
				String priceField = String.format("case when %s != 0 then %s/%s else 0 end as %s", qty, amt, qty, price);
				list.add(priceField);
			}
			dataSet = dataSet.select(list.toArray(new String[0]));
		}
		// Column discovery iterates a copy, which leaves dataSet itself available to be cached
		// below.
		List<AbstractReportColumn> assgrpColList = getAssgrpColList(dataSet.copy(), qpRpt.isShowAssist());
		// The DataSet is cached once here. Only its cache id goes into the page cache, and getData
		// reopens the DataSet by that id to page rows.
		CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
		String cacheId = cachedDataSet.getCacheId();
		pageCache.put(CACHE_ID, SerializationUtils.serializeToBase64(cacheId));
		List<AbstractReportColumn> columnList = new ArrayList<>();
		// Fixed leading columns. Their field keys must match aliases in the query DataSet, because
		// getData copies values by matching names.
		columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("科目", "AccBalQingDataProvider_0",
				"fi-gl-report", new Object[0])), "number", "text"));
		columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("科目名称", "AccBalQingDataProvider_1",
				"fi-gl-report", new Object[0])), "name", "text"));
		columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("币别", "AccBalQingDataProvider_2",
						"fi-gl-report", new Object[0])), "currency", "text"));
		columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核算组织", "AccBalQingDataProvider_3",
						"fi-gl-report", new Object[0])), "org", "text"));
		columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核算维度", "AccBalQingDataProvider_4",
						"fi-gl-report", new Object[0])), "assgrp", "basedata"));
		columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("计量单位", "AccBalQingDataProvider_5",
				"fi-gl-report", new Object[0])), "measureunit", "text"));
		columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("科目id", "AccBalQingDataProvider_6",
				"fi-gl-report", new Object[0])), "account", "basedata"));
		// Period columns appear only when the showperiod filter is set. getData fills their values
		// from the cached periods, not from the DataSet.
		if (queryParam.getFilter().getBoolean("showperiod")) {
			columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("期间名称", "AccBalQingDataProvider_7",
					"fi-gl-report", new Object[0])), "periodname", "text"));
			columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("期间编码", "AccBalQingDataProvider_8",
					"fi-gl-report", new Object[0])), "periodnumber", "text"));
		}
		// 如果存在核算维度
		columnList.addAll(assgrpColList);
		List<AbstractReportColumn> assistPropCols = getAssistPropCols(queryParam, pageCache);
		columnList.addAll(assistPropCols);
		// The report adds its own amount columns, possibly grouped, around this list. The result
		// is flattened so each leaf becomes one Qing field.
		List<AbstractReportColumn> columns = accQueryRpt.getColumns(columnList);
		// 展平表头
		List<ReportColumn> allReportColumns = getAllReportColumns(columns, null);
		List<String> needHideFields = new ArrayList<>();
		// assgrp and account stay in the meta as hidden fields so getData still receives their
		// ids: assgrp to look up assist values, and account for the direction adjustment.
		needHideFields.add("assgrp");
		needHideFields.add("account");
		QingMeta qingMeta = createQingMeta(allReportColumns, needHideFields);
		// Cached so getData can rebuild the same column order and index map.
		pageCache.put(QING_META, SerializationUtils.serializeToBase64(qingMeta));
		return qingMeta;
	}

	/**
	 * 查询单价权限，同时满足显示数量 和 显示单价 查询出数据
	 * 
	 * @param queryParam
	 * @return
	 */
	private boolean isShowPrice(ReportQueryParam queryParam, long orgId) {
		// Prices are computed only when quantities are shown and the p_showprice system parameter
		// for the org is true; a missing parameter counts as false.
		boolean showQty = queryParam.getFilter().getBoolean("showqty");
		if (!showQty) {
			return false;
		}
		Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", orgId);
		return showPrice == null ? false : showPrice.booleanValue();
	}

	/**
	 * Builds one text column per chosen assist property from the assprop filter item, keyed
	 * flexField.propKey and captioned flexName.propCaption. Entries without a field, or with an
	 * empty serialized property map, are skipped. The map from flex field to property keys is
	 * cached for getData; when there are no props nothing is written, and getData then falls back
	 * to an empty map.
	 */
	private List<AbstractReportColumn> getAssistPropCols(ReportQueryParam queryParam, IPageCache pageCache) {
		List<DynamicObject> flexProps = (List<DynamicObject>) queryParam.getFilter().getFilterItem(ASS_PROP).getValue();
		List<AbstractReportColumn> result = new ArrayList<>(8);
		if (flexProps == null || flexProps.isEmpty()) {
			return result;
		}
		Map<String, List<String>> flexFieldAndPropMap = new HashMap<>(flexProps.size());
		for (DynamicObject flexProp : flexProps) {
			DynamicObject field = flexProp.getDynamicObject(FIELDNAME);
			if (field == null) {
				continue;
			}
			String flexName = field.getString("name");
			String flexField = field.getString(FLEXFIELD);
			String fieldValues = flexProp.getString(ASS_PROP_FIELD);
			if (StringUtils.isEmpty(fieldValues)) {
				continue;
			}
			// The serialized value maps property key to display caption. For example, key k with
			// caption C under flex field f named N gives alias f.k and caption N.C.
			Map<String, String> map = (Map<String, String>) GLUtil.fromSerializedString(fieldValues);
			List<String> props = new ArrayList<>(map.size());
			for (Entry<String, String> entry : map.entrySet()) {
				String propAlias = flexField + "." + entry.getKey();
				result.add(ReportHelper.createColumn(new LocaleString(flexName + "." + entry.getValue()), propAlias, "text"));
				props.add(entry.getKey());
			}
			// A second entry for the same flex field replaces the earlier property list.
			flexFieldAndPropMap.put(flexField, props);
		}
		pageCache.put(FLEX_PROP_CACHE, GLUtil.toSerializedString(flexFieldAndPropMap));
		return result;
	}

	private ReportQueryParam getReportQueryParam(IPageCache pageCache) {
		String filterStr = pageCache.get(CACHE_QUERY_PARAM);
		return SerializationUtils.deSerializeFromBase64(filterStr);
	}

	/**
	 * Collects the distinct non-null assgrp ids from the rows and turns each returned name/number
	 * pair into a text column keyed by the number. Duplicate pairs collapse because they are kept
	 * in a set. Returns an empty list when assist display is off.
	 */
	private List<AbstractReportColumn> getAssgrpColList(DataSet ds, boolean showAssist) {
		List<AbstractReportColumn> result = new ArrayList<>();
		if (showAssist) {
			Set<Long> assgrpIds = new HashSet<>();
			Set<Map<String, String>> assgrpNames = new HashSet<>();
			for (Row row : ds) {
				if (row.getLong("assgrp") == null) {
					continue;
				}
				assgrpIds.add(row.getLong("assgrp"));
				if (assgrpIds.size() > MAX_SIZE) {
					assgrpNames.addAll(RptUtil.getAllAssgrpName(assgrpIds));
					assgrpIds.clear();
				}
			}
			// The names of every batch, the last one included, become columns.
			if (assgrpIds.size() > 0) {
				assgrpNames.addAll(RptUtil.getAllAssgrpName(assgrpIds));
			}
			for (Map<String, String> assgrpName : assgrpNames) {
				result.add(ReportHelper.createColumn(new LocaleString(assgrpName.get("name")), assgrpName.get("number"), "text"));
			}
		}
		return result;
	}

	/**
	 * 获取pageCache
	 */
	private IPageCache getPageCache(String pageId) {
		// Opens the page cache keyed by the given page id, so state written during getMeta is
		// found again by getData calls with the same id.
		return new PageCache(pageId, false);
	}

	/**
	 * 元数据不一定是报表最后列的列（如横向交叉展示数量），这点需要注意
	 * 
	 * @param columns
	 * @return
	 */
	private QingMeta createQingMeta(List<ReportColumn> columns, List<String> needHideFields) {
		// Report columns marked hidden are left out entirely, while the needHideFields ones are
		// kept but flagged hidden. Only base data fields carry an entity id.
		QingMeta qingMeta = new QingMeta();
		for (AbstractReportColumn column : columns) {
			ReportColumn reportColumn = (ReportColumn) column;
			if (reportColumn.isHide()) {
				continue;
			}
			String fieldKey = reportColumn.getFieldKey();
			LocaleString caption = reportColumn.getCaption();
			String fieldType = reportColumn.getFieldType();
			int qingType = getQingType(fieldType);
			String entity = null;
			if (qingType == QingFieldType.BaseData.toNumber()) {
				entity = reportColumn.getEntityId();
			}
			qingMeta.addColumn(createFieldObj(fieldKey, caption, qingType, needHideFields.contains(fieldKey), entity));
		}
		return qingMeta;
	}

	/**
	 * Maps report field types to Qing types. basedata maps to Int because those cells hold ids,
	 * and an unknown type yields 0.
	 */
	private int getQingType(String fieldType) {
		switch (fieldType) {
		case "basedata":
			return QingFieldType.Int.toNumber();
		case "price":
		case "qty":
		case "amount":
			return QingFieldType.Number.toNumber();
		case "text":
			return QingFieldType.String.toNumber();
		case "integer":
			return QingFieldType.Int.toNumber();
		case "date":
			return QingFieldType.Date.toNumber();
		default:
		}
		return 0;
	}

	private kd.bos.entity.qing.Field createFieldObj(String key, LocaleString name, int fieldType, boolean hide, String entity) {
		kd.bos.entity.qing.Field field = new kd.bos.entity.qing.Field();
		field.setKey(key);
		field.setName(name);
		field.setFieldType(fieldType);
		field.setHide(hide);
		field.setEntity(entity);
		return field;
	}

	/**
	 * 展平表头
	 * 
	 * @param columns
	 * @param parentName
	 * @return
	 */
	private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns, String parentName) {
		// Depth-first flattening: leaf columns keep their order and are renamed
		// parentCaption-caption, e.g. a child 借方 under group 期初余额 becomes 期初余额-借方. Only the
		// nearest group's caption is prefixed, and the captions are changed on the column objects
		// themselves.
		List<ReportColumn> list = new ArrayList<>();
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				if (parentName != null) {
					column.setCaption(new LocaleString(parentName + "-" + column.getCaption().getLocaleValue()));
				}
				list.add((ReportColumn) column);
			} else if (column instanceof ReportColumnGroup) {
				ReportColumnGroup group = (ReportColumnGroup) column;
				list.addAll(getAllReportColumns(group.getChildren(), group.getCaption().getLocaleValue()));
			}
		}
		return list;
	}

	/**
	 * 加载数据，从0开始
	 * 
	 * @param pageId
	 * @param startRow
	 * @param limit
	 * @return
	 */
	private QingData getDataStartFromZero(String pageId, int startRow, int limit) {
		// Rows are taken from the cached DataSet by zero-based position, and a start at or past
		// the row count yields no rows. Values are copied by name into the slot given by the
		// meta's column order. DataSet fields absent from the meta are therefore dropped, and meta
		// fields absent from the DataSet stay null.
		IPageCache pageCache = getPageCache(pageId);
		QingMeta qingMeta = SerializationUtils.deSerializeFromBase64(pageCache.get(QING_META));
		String cacheId = SerializationUtils.deSerializeFromBase64(pageCache.get(CACHE_ID));
		Map<Long, DynamicObject> periods = SerializationUtils.deSerializeFromBase64(pageCache.get(CACHE_PERIODS));
		QingData qingData = new QingData();
		// Field key to array index, in the meta's column order; every row array is laid out by
		// these indexes.
		Map<String, Integer> fieldMap = buildQingDataIndexMap(qingMeta);
		int size = fieldMap.size();
		List<Object[]> rowList = new ArrayList<>();
		// 基础资料id集合
		Map<String, Set<Long>> baseDataMap = initBaseDataMap(fieldMap);
		// Without a cached DataSet id the result has no rows but still gets the index map.
		if (cacheId != null) {
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			int rowCount = cacheDataSet.getRowCount();
			List<Row> list;
			if (startRow >= rowCount) {
				list = new ArrayList<>(0);
			} else {
				list = cacheDataSet.getList(startRow, limit);
			}
			String[] fieldNames = cacheDataSet.getRowMeta().getFieldNames();
			for (Row row : list) {
				// 将基础资料ID收集，后续查询名称
				for (Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
					String key = entry.getKey();
					Set<Long> ids = entry.getValue();
					if (row.getLong(key) == null) {
						continue;
					}
					ids.add(row.getLong(key));
				}
				// 更新当前行
				Object[] data = new Object[size];
				for (String fieldName : fieldNames) {
					Integer idx = fieldMap.get(fieldName);
					if (idx != null) {
						data[idx] = row.get(fieldName);
					}
				}
				// 期间
				if (fieldMap.containsKey("periodnumber") || fieldMap.containsKey("periodname")) {
					// Period name and number do not come from the data set; they are taken from
					// the page's cached period map by the row's period id, and become "" when the
					// id is not in it.
					Long period = row.getLong("period");
					setPeriodField(fieldMap, data, "periodnumber", period, periods);
					setPeriodField(fieldMap, data, "periodname", period, periods);
				}
				rowList.add(data);
			}
		}
		// 获取前面存到缓存的集合ff.xx数据
		String propCache = pageCache.get(FLEX_PROP_CACHE);
		Map<String, List<String>> flexFieldAndPropMap = new HashMap<>(8);
		if (!StringUtils.isEmpty(propCache)) {
			flexFieldAndPropMap = (Map<String, List<String>>) GLUtil.fromSerializedString(propCache);
		}
		// 填充基础资料名称
		setBaseDataName(rowList, fieldMap, baseDataMap, flexFieldAndPropMap);
		qingData.setDataindex(fieldMap);
		qingData.setRows(rowList);
		List<String> amountTypes = getAmountTypes(fieldMap);
		ReportQueryParam queryParam = getReportQueryParam(pageCache);
		// Balances are then reshown by account debit/credit direction, using the parent org and
		// account table from the filter. The account column is located by its index, so account
		// must be in the meta.
		ShowByAccountDCParam param = new ShowByAccountDCParam(getParentOrg(queryParam), queryParam.getFilter().getLong("accounttable"));
		param.setAccountField(fieldMap.get("account").toString());
		param.setAmountTypes(amountTypes);
		// Each pair names a debit/credit balance. amountTypes decides which suffixed variants
		// exist, e.g. local always, and qty only when begindebitqty is a field.
		param.addBalField(YEAR_BEGIN_DEBIT, YEAR_BEGIN_CREIT);
		param.addBalField(BEGIN_DEBIT, BEGIN_CREIT);
		param.addBalField(END_DEBIT, END_CREIT);
		ReportUtils.showRowDataByActDC(param, rowList, fieldMap);
		return qingData;
	}

	private List<String> getAmountTypes(Map<String, Integer> fieldMap) {
		// local is always included; for, qty and rpt are added only when the matching begindebit
		// column is in the meta.
		Set<String> props = fieldMap.keySet();
		List<String> amountTypes = new ArrayList<>();
		amountTypes.add("local");
		if (props.contains("begindebitfor")) {
			amountTypes.add("for");
		}
		if (props.contains("begindebitqty")) {
			amountTypes.add("qty");
		}
		if (props.contains("begindebitrpt")) {
			amountTypes.add("rpt");
		}
		return amountTypes;
	}

	private Long getParentOrg(ReportQueryParam queryParam) {
		// Returns 0 when no parentOrg filter is present, otherwise the filter's value parsed as a
		// long.
		Map<String, QFilter> commFilter = queryParam.getFilter().getCommFilter();
		QFilter filter = commFilter.get("parentOrg");
		if (kd.bos.dataentity.utils.StringUtils.isBlank(filter)) {
			return 0L;
		} else {
			return Long.parseLong(filter.getValue().toString());
		}
	}

	@Override
	public QingData getData(String pageId, int startRow, int limit) {
		try {
			// Qing passes a one-based start row. Subtracting one gives the zero-based position
			// used on the cached DataSet, e.g. startRow 1 reads from row 0.
			return getDataStartFromZero(pageId, startRow - 1, limit);
		} catch (Exception e) {
			String s = GLUtil.printError(e);
			logger.error(s);
			throw new KDBizException(s);
		}
	}

	/**
	 * 设置基础资料名称
	 * 
	 * @param rowList
	 * @param fieldMap
	 * @param baseDataMap
	 */
	private void setBaseDataName(List<Object[]> rowList, Map<String, Integer> fieldMap, Map<String, Set<Long>> baseDataMap, Map<String, List<String>> flexFieldAndPropMap) {
		// Entity ids used to turn currency, org and measure unit ids into names.
		Map<String, String> keyToTypeMap = new HashMap<>();
		keyToTypeMap.put("currency", "bd_currency");
		keyToTypeMap.put("org", "bos_org");
		keyToTypeMap.put("measureunit", "bd_measureunits");
		for (Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
			String key = entry.getKey();
			Integer idx = fieldMap.get(key);
			Set<Long> ids = entry.getValue();
			// For assgrp the id cell is left as is. Instead, the assist values looked up for that
			// id are written into the flex field and assist property columns.
			if ("assgrp".equals(key)) {
				Map<Long, Map<String, Map<String, String>>> assgrpPropsById = RptUtil.getAssgrpNameById(ids, flexFieldAndPropMap);
				for (Object[] obj : rowList) {
					Long assgrp = (Long) obj[idx];
					// Rows without an assist group, or with id 0, get no assist values.
					if (assgrp == null || assgrp == 0) {
						continue;
					}
					Map<String, Map<String, String>> flexMap = assgrpPropsById.get(assgrp);
					if (flexMap == null) {
						continue;
					}
					for (Entry<String, Map<String, String>> ff : flexMap.entrySet()) {
						Map<String, String> propAndVals = ff.getValue();
						String flexField = ff.getKey();
						if (CollectionUtils.isEmpty(propAndVals)) {
							continue;
						}
						for (Entry<String, String> propAndVal : propAndVals.entrySet()) {
							String prop = propAndVal.getKey();
							String fieldKey = "";
							// A property keyed by the flex field itself fills the column keyed by
							// that flex field. Any other property fills the flexField.prop column,
							// matching the aliases built in getAssistPropCols. Keys with no column
							// are ignored.
							if (prop.equals(flexField)) {
								fieldKey = prop;
							} else {
								fieldKey = flexField + "." + prop;
							}
							Integer ffIndex = fieldMap.get(fieldKey);
							if (ffIndex != null) {
								obj[ffIndex] = propAndVal.getValue();
							}
						}
					}
				}
				continue;
			}
			String entityId = keyToTypeMap.get(key);
			// Each id cell is overwritten with its name; an id not found in the lookup becomes
			// null.
			Map<Long, String> baseDataIdNameMap = RptUtil.getIdNameMap(entityId, ids);
			for (Object[] obj : rowList) {
				Long id = (Long) obj[idx];
				String name = baseDataIdNameMap.get(id);
				obj[idx] = name;
			}
		}
	}

	/**
	 * 初始化基础资料id集合
	 * 
	 * @param fieldMap
	 *            kv：轻分析字段-字段索引
	 * @return
	 */
	private Map<String, Set<Long>> initBaseDataMap(Map<String, Integer> fieldMap) {
		Map<String, Set<Long>> result = new HashMap<>();
		// The base data fields whose ids getData collects per row.
		String baseDataStr = "currency,org,assgrp,measureunit";
		for (String str : baseDataStr.split(",")) {
			Integer idx = fieldMap.get(str);
			if (idx != null) {
				result.put(str, new HashSet<>());
			}
		}
		return result;
	}

	/**
	 * Indexes follow the meta's column order from 0, hidden columns included.
	 */
	private static Map<String, Integer> buildQingDataIndexMap(QingMeta qingMeta) {
		Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(16);
		int columnSeqNo = 0;
		for (kd.bos.entity.qing.Field col : qingMeta.getColumns()) {
			qingDataIndexMap.put(col.getKey(), columnSeqNo++);
		}
		return qingDataIndexMap;
	}

	/**
	 * 获取查询范围内的所有期间
	 * 
	 * @param qpRpt
	 * @return
	 */
	private Map<Long, DynamicObject> getAllPeriods(MulOrgQPRpt qpRpt) {
		// Selects the periods of the report's period type whose ids lie between the start and end
		// period ids, inclusive. Each record carries the aliases periodid, periodname and
		// periodnumber.
		QFilter filter = new QFilter("periodtype", "=", qpRpt.getPeriodType());
		QFilter startPeriod = new QFilter("id", ">=", qpRpt.getStartPeriod());
		QFilter endPeriod = new QFilter("id", "<=", qpRpt.getEndPeriod());

		DynamicObjectCollection collection = QueryServiceHelper.query("bd_period", "id periodid,name periodname,number periodnumber", new QFilter[] { filter, startPeriod, endPeriod }, null);

		Map<Long, DynamicObject> periods = new HashMap<>(collection.size());
		for (DynamicObject dyn : collection) {
			// Keyed by period id, the same value that rows carry in their period field.
			periods.put(dyn.getLong("periodid"), dyn);
		}
		return periods;
	}

	/**
	 * 设置期间
	 * 
	 * @param fieldMap
	 *            数据索引
	 * @param data
	 *            外部数据结构
	 * @param fieldName
	 *            期间相关字段名
	 * @param period
	 *            期间id
	 * @param periods
	 *            查询范围内的期间
	 */
	private void setPeriodField(Map<String, Integer> fieldMap, Object[] data, String fieldName, Long period, Map<Long, DynamicObject> periods) {
		// Does nothing when the field is not in the meta, and writes an empty string when the
		// period id is not in the map. The field name is also the query alias, so periodname and
		// periodnumber are read straight from the period record.
		Integer idx = fieldMap.get(fieldName);
		if (idx != null) {
			DynamicObject dyn = periods.get(period);
			data[idx] = dyn == null ? "" : dyn.get(fieldName);
		}
	}

}
