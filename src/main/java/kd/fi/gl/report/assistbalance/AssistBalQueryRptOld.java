/*
 * Builds an assist-dimension balance report: the filter is read into a MulOrgQPRpt, each flex
 * filter item becomes an assval column, balances are fetched through BalanceQueryExecutor against
 * a cloned gl_balance entity type carrying one assgrp_ property per dimension, and begin, end and
 * year-begin amounts are split into debit and credit sides before grouping. When a tree style is
 * cached under CACHE_KEY, rows are also rolled up to every ancestor node of the chosen dimension,
 * joined with tree info and sorted with total rows last. The instance fields are filled by query
 * in a fixed order (init, then queryBase, then initTreeUp), and getColumns reads them afterwards.
 */
package kd.fi.gl.report.assistbalance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.vo.AssistTreeStyleVO;

/**
 * 往实体中添加需要的动态属性，以此获取自己需要的核算维度
 */

public class AssistBalQueryRptOld extends AbstractReportListDataPlugin {
	/**
	 * Stays null when the filter has no measureunits item or its value is null; getGLQueryParam
	 * then sets no unit restriction.
	 */
	private List<Long> measureunitList;//过滤条件中选择的计量单位id
	/**
	 * Key in the report distributed cache under which a serialized AssistTreeStyleVO is read; an
	 * empty or missing value means no tree roll-up.
	 */
	private static final String CACHE_KEY = "AssistRptTxtFilterPlugin_param";
	/**
	 * Insertion order matters: getAssistFilterAndSel and queryAssistGroupSet both walk this map,
	 * and the n-th entry must get the same assval alias in both.
	 */
	private Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>();//核算项flexfield、核算项类型type、核算项值id
	/**
	 * Entity type used for basedata-valued dimensions in getFlexDataType; ASSIST_TXT is used when
	 * the dimension has no entity id.
	 */
	private static final String ASSIST_DB = "gl_assist_bd";
	private static final String ASSIST_TXT = "gl_assist_txt";
	private static final String ASSIST_TYPE = "bd_asstacttype";
	/**
	 * Filled in the same order as assistMap by fillAssistTypeName, so the n-th name lines up with
	 * the n-th assval alias when getColumns builds headers.
	 */
	private List<Tuple<String, String>> assTypenameList = new ArrayList<>();//核算项名称列表
	/**
	 * Holds only aliases matching assval*, for example [assval, assval1]; used as the leading
	 * group-by columns in getAssistGroupBy.
	 */
	private List<String> assistValCols;//辅助项自定义别名列表，用于汇总
	/**
	 * Created anew on every init call; holds the filter values and also receives the default group
	 * fields, account list and master ids computed here.
	 */
	private MulOrgQPRpt qParam;
	/**
	 * Either "fullname" or "name", chosen in init, and substituted for %s in Account_Field.
	 */
	private String accountNameField;

	/**
	 * Each entry is a source path with an optional alias after a space; getAssistGroupBy keeps
	 * only the alias, or the whole token when there is none.
	 */
	private static final String Account_Field =
			"account,account.number number,account.%s name,account.level level,"
					+ "account.dc dc,account.parent parentid,account.isleaf isleaf,account.isqty isqty,"
					+ "account.isassist isassist,org orgid";

	/**
	 * 核算项在基础资料中为文本类型
	 */
	private static final String TYPE_TXT = "type_txt";

	/**
	 * 核算项在基础资料中为字符串主键的基础资料
	 */
	private static final String TYPE_BASE_STRING = "type_base_str";

	/**
	 * 核算项在基础资料中为长整型主键的基础资料
	 */
	private static final String TYPE_BASE_LONG = "type_base_long";
	/**
	 * 在界面中设置好的分录树核算维度别名
	 */
	private String balanceTreeAliasVal;

	/**
	 * tree_style中选中的分录树的参数
	 */
	private Optional<AssistTreeStyleVO> treeStyle;

	/**
	 * 是否为树型多维分类 是->true
	 */
	private static volatile Predicate<AssistTreeStyleVO> isMulTree = x -> null != x && null != x.getCategory();


	/**
	 * Maps each generated alias (assval, assval1, ...) to its flexfield; filled by
	 * queryAssistGroupSet and read by registerProperty and initTreeUp.
	 */
	private Map<String, String> assistFlexMap = new HashMap<>();

	/**
	 * 所有核算项的flexfield和entityId(基础数据实体特征不同)的映射关系
	 */
	private Map<String, String> flexEntityMap = new HashMap<>();

	/**
	 * Must run first: queryBase, getAccIds and the tree steps all read qParam and assistMap set up
	 * here.
	 */
	private void init(ReportQueryParam param) {
		FilterInfo filter = param.getFilter();
		qParam = new MulOrgQPRpt(filter, "gl_rpt_assistbalance");
		// Each '#' is later replaced with a suffix, so one list names the same ten amounts for
		// foreign, local, quantity or report currency.
		String fieldAll = "begindebit#,begincredit#,debit#,credit#,yeardebit#,yearcredit#,enddebit#,endcredit#," +
				"yearbegindebit#,yearbegincredit#";
		qParam.setSumField(fieldAll);
		if (qParam.isShowRpt()) {
			// For example begindebit# becomes begindebitrpt.
			qParam.setDefaultSumField(fieldAll.replace("#","rpt"));
		}

		FilterItemInfo unitInfo = filter.getFilterItem("measureunits");
		if(unitInfo!=null) {
			List<DynamicObject> value = unitInfo.getValue();
			if (value != null) {
				measureunitList = new ArrayList<>(1);
				for (DynamicObject dyn : value) {
					measureunitList.add(dyn.getLong("id"));
				}
			}
		}

		// Each flex item yields one assistMap entry; the entity lookup also records the column
		// name and flexfield-to-entity mapping as a side effect.
		List<FilterItemInfo> items = filter.getFlexFilterItems();
		for (FilterItemInfo filterItemInfo : items) {
			String propName = filterItemInfo.getPropName();
			String entityId = fillAssistTypeName(propName);
			@SuppressWarnings("unchecked")
			Set<Object> value = (HashSet<Object>) filterItemInfo.getValue();
			if (entityId == null) {//文本核算项
				assistMap.put(propName, new Tuple2<>(TYPE_TXT, value));
			} else {

				IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
				// The primary key type picks the tag: a varchar key gives TYPE_BASE_STRING, any
				// other gives TYPE_BASE_LONG.
				if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
					assistMap.put(propName, new Tuple2<>(TYPE_BASE_STRING, value));
				} else {
					assistMap.put(propName, new Tuple2<>(TYPE_BASE_LONG, value));
				}

			}
		}
		accountNameField = qParam.isShowAccountFullName()? "fullname": "name";
	}




	/**
	 * Must run after queryBase, because the alias lookup below reads assistFlexMap, which
	 * queryAssistGroupSet fills.
	 */
	private void initTreeUp() {
		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
		String paramStr = cache.get(CACHE_KEY);
		if (StringUtils.isNotEmpty(paramStr)) {
			treeStyle = Optional.of(SerializationUtils.fromJsonString(paramStr, AssistTreeStyleVO.class));
			String treeFlex = treeStyle.get().getAssistProp();
			// Flexfields are unique keys of assistMap, so at most one alias matches; if none does,
			// balanceTreeAliasVal stays null.
			for (Entry<String, String> entry:assistFlexMap.entrySet()) {
				if (entry.getValue().equals(treeFlex)) {
					this.balanceTreeAliasVal = entry.getKey();
				}
			}
		} else {
			treeStyle = Optional.empty();
		}
	}


	/**
	 * 获取flexfield对应的名称，并且将flexfield对应的名称映射到全局列表中
	 * @param flexfield
	 * @return 核算项对应的实体id，文本核算项返回null
	 */
	private String fillAssistTypeName(String flexfield) {
		// queryOne returns a single row; the code then reads it without a null check, so every
		// flex filter field must exist in bd_asstacttype.
		QFilter qFilter = new QFilter("flexfield", "=", flexfield);
		DynamicObject assistType = QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype,disprops", new QFilter[] {qFilter});

		String valType = assistType.getString("valuetype");
		String entityId = null;
		// valuetype "1" takes the entity id from valuesource, "2" uses bos_assistantdata_detail,
		// and any other value leaves it null, which callers treat as a text dimension.
		switch(valType) {
			case "1":
				entityId = assistType.getString("valuesource");
				break;
			case "2":
				entityId = "bos_assistantdata_detail";
				break;
			default:
				break;
		}

		String disprops = assistType.getString("disprops");
		if (StringUtils.isNotEmpty(disprops)) {
			// The disp.dispprop value picks the suffix: "1" appends ",number", "3" appends
			// ",name,number", anything else appends nothing; a missing disprops also appends
			// nothing.
			String dispProp = JSONObject.parseObject(disprops).getJSONObject("disp").getString("dispprop");
			if ("1".equals(dispProp)) {
				assTypenameList.add(new Tuple<>(assistType.getString("name"), entityId+",number"));
			} else if ("3".equals(dispProp)) {
				assTypenameList.add(new Tuple<>(assistType.getString("name"), entityId+",name,number"));
			} else {
				assTypenameList.add(new Tuple<>(assistType.getString("name"), entityId));
			}
		} else {
			assTypenameList.add(new Tuple<>(assistType.getString("name"), entityId));
		}


		// Null entries are kept too, so getFlexDataType can tell text dimensions (null) from
		// basedata ones.
		flexEntityMap.put(flexfield, entityId);
		return entityId;
	}

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		return startQuery(param,obj);
	}

	/**
	 * queryBase must run before initTreeUp, since it builds the alias map the tree lookup
	 * searches.
	 */
	private DataSet startQuery(ReportQueryParam param, Object obj){
		init(param);
		DataSet ds = queryBase();
		initTreeUp();
		DataSet result;
		if (treeStyle.isPresent()) {
			// A copy is passed so ds stays available for assistLevelUp below.
			result = qParam.getResult(ds.copy(), true);
			DataSet parentDS = assistLevelUp(ds);
			DataSet parentResult = qParam.getResult(parentDS, false);

			//多维分类：上级行取分组层级信息，明细行取分组明细信息
			if (isMulTree.test(treeStyle.get())) {
				// For a categorised tree, parent rows take group-level info from the group entity
				// and detail rows take info from the group-detail entity.
				parentResult = getAssistInfo(parentResult, true);
				result = getAssistInfo(result, false);
				// treeleaf is "1" on detail rows and "0" on rolled-up parent rows, so the two
				// kinds stay distinguishable after the union.
				result = result.addField("1","treeleaf").union(parentResult.addField("0","treeleaf"));
			} else {
				//合并明细与上级后统一补充树形层级信息
				result = result.addField("1","treeleaf").union(parentResult.addField("0","treeleaf"));
				result = getAssistInfo(result, true);
			}

			if (AssistShowType.SpecificLevel.getValue() == treeStyle.get().getShowType()) {
				int asstLevel = treeStyle.get().getSpecificLevel();
				// Total rows are kept by name, so a level cut never drops the grand total; for
				// example level 2 keeps rows with treelevel 1 or 2.
				result = result.filter("name='"+ ReportMulLang.getHeJi() +"' or treelevel <= " + asstLevel);
			}

			result = orderBy(result);

		} else {
			result = qParam.getResult(ds, true);
		}

		if (DebugTrace.enable()) {
			DataSetHelper.logDataSet("mydebugassistreport", result);
		}
		return result;
	}

	/**
	 * Returns one row per detail of the chosen category standard, placed one level below its group
	 * so it sits under that group in the tree.
	 */
	private DataSet getAssistInfoSet() {
		String entityId = treeStyle.get().getEntityId();
		// setAssitValCols drops the trailing comma from the joined alias list; when assistMap is
		// empty the list stays empty.
		String groupDetailId = entityId + "groupdetail";
		Long standardId = treeStyle.get().getCategory();
		QFilter standFilter = new QFilter("standard", "=", standardId);
		// The part after the first underscore is the detail field name; for an entity id such as
		// bd_customer the group-detail entity is bd_customergroupdetail and the field is customer.
		String detailName = entityId.split("_")[1];
		String sel = "group,group.longnumber longnumber,group.level level," + detailName + " detail,"
				+ detailName + ".name name," + detailName + ".number number";

		DataSet groupDetailDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "groupdetail",
				groupDetailId, sel, standFilter.toArray(), null);
		List<String> selList = new ArrayList<>();

		selList.add("detail as treeid");
		selList.add("group as treeparent");
		selList.add("name as treename");
		selList.add("number as treenumber");
		// Appends the detail number to the group path, so group 01.02 with detail 005 gives
		// 01.02.005.
		selList.add("longnumber + '.' + number as longnumber");
		selList.add("level + 1 as treelevel");

		groupDetailDs = groupDetailDs.select(selList.toArray(new String[0]));
		return groupDetailDs;
	}

	/**
	 * 根据实际需求对查询到的dataset进行指定方式排序 groupby -> longnumber -> treenumber -> account，合计行放在最后
	 */
	private DataSet orderBy(DataSet result) {
		List<String> orderList = new ArrayList<>();

		// Non-tree dimension aliases come first in descending order; the tree alias is left out
		// here and sorted after longnumber instead.
		String[] groupAssistList = qParam.getDefGrpField().split(",");
		for (String assist : groupAssistList) {
			if (!assist.equals(this.balanceTreeAliasVal)) {
				orderList.add(assist + " desc");
			}
		}
		orderList.add("longnumber");
		orderList.add(this.balanceTreeAliasVal);
		orderList.add("treenumber");
		orderList.add("account");

		if (!qParam.isSynCurrency()) {
			orderList.add("currencyid");
		}
		if (qParam.getOrgType() != OrgType.ENTITY) {
			orderList.add("orgid");
		}
		if (qParam.isShowAssist()) {
			orderList.add("assgrp");
		}

		orderList.add("total desc");

		// Total rows are taken out before sorting and appended afterwards, so they always end up
		// last whatever the sort keys give.
		DataSet sumBalance = result.copy().filter("name='"+ReportMulLang.getHeJi()+"'");
		result = result.filter("name!='"+ReportMulLang.getHeJi()+"'");
		result = result.orderBy(orderList.toArray(new String[0]));
		result = result.union(sumBalance);

		return result;
	}




	/**
	 * 获取在多维度勾稽关系中需要获取的维度信息（根据核算项切换两个不同维度）
	 * @param ds
	 * @param isTree 需要进行交换的是否为树型维度
	 */
	private DataSet getAssistInfo(DataSet ds, boolean isTree) {
		// isTree picks the hierarchy set (nodes with treeid, parent, level); otherwise the
		// group-detail set is used.
		DataSet assistSet = (isTree ? getTreeLevelSet() : getAssistInfoSet());
		if (assistSet == null) {
			return ds;
		}
		List<String> balanceSelList = GLUtil.getDataSetCols(ds);
		String[] balanceSel = balanceSelList.toArray(new String[0]);

		List<String> assistSelList = GLUtil.getDataSetCols(assistSet);
		String[] assistSel = assistSelList.toArray(new String[0]);

		// LEFT join on the tree alias, so balance rows with no matching node keep their amounts
		// and get null tree columns.
		DataSet finish = ds.join(assistSet, JoinType.LEFT)
				.on(this.balanceTreeAliasVal,"treeid")
				.select(balanceSel, assistSel)
				.finish();

		return finish;
	}

	/**
	 * 多维勾稽关系的核心方法，为树形结构上级的维度和金额汇总
	 *
	 * @param ds 过滤条件之后的原始结果集
	 */

	private DataSet assistLevelUp(DataSet ds) {
		// Returns only rolled-up rows for ancestor nodes; the original detail rows are added
		// separately by startQuery.
		DataSet assistSet = getTreeLevelSet();
		//需要将treeid转换为真实的分组id
		if (isMulTree.test(treeStyle.get())) {//是树型维度，则参数变为分组标准中的分组id
			//需要注意，如果是树型分类，就应该将核算项对应的实体id转换为分类标准id在界面选择的对应实体id
			String entityId = treeStyle.get().getEntityId();
			// Same entity-naming rule as getAssistInfoSet: the group-detail entity and detail
			// field are derived from the tree entity id.
			String groupDetailId = entityId + "groupdetail";
			Long standardId = treeStyle.get().getCategory();
			QFilter standFilter = new QFilter("standard", "=", standardId);
			String detailName = entityId.split("_")[1];
			String sel = "group, " + detailName + " detail";

			DataSet groupDetailDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "groupdetail",
					groupDetailId, sel, standFilter.toArray(), null);
			if (DebugTrace.enable()) {
				DataSetHelper.logDataSet("mydebuggroupDetailDs", groupDetailDs);
			}

			List<String> balanceSelList = GLUtil.getDataSetCols(ds);
			// The tree alias column is dropped here and replaced by the group id below, so each
			// row moves from its detail value to its group.
			balanceSelList.removeIf(x -> x.equalsIgnoreCase(this.balanceTreeAliasVal));
			String[] balanceSel = balanceSelList.toArray(new String[0]);

			// INNER join, so balance rows whose value is not classified under the chosen standard
			// are left out of the roll-up.
			DataSet finish = ds.copy()
					.join(groupDetailDs.copy(), JoinType.INNER)
					.on(this.balanceTreeAliasVal,"detail")
					.select(balanceSel, new String[] {"group "+this.balanceTreeAliasVal})
					.finish();

			List<String> dataSetCols = GLUtil.getDataSetCols(ds);
			finish = finish.select(dataSetCols.toArray(new String[0]));
			DataSet pds = getParentDataSet(finish.copy(), assistSet.copy());
			DataSet select = pds.select(dataSetCols.toArray(new String[0]));

			select = select.select(dataSetCols.toArray(new String[0]));
			// Rows at the group level are kept along with their ancestors, since in this mode the
			// groups themselves are parent nodes.
			select = finish.union(select);

			// Summing by all dimension and account columns merges rows that now point to the same
			// parent node.
			return gainAssistSumSet(select);

		} else {
			List<String> dataSetCols = GLUtil.getDataSetCols(ds);
			DataSet pds = getParentDataSet(ds.copy(), assistSet.copy());
			DataSet select = pds.select(dataSetCols.toArray(new String[0]));

			select = select.select(dataSetCols.toArray(new String[0]));
			select = gainAssistSumSet(select);
			return select;
		}
	}

	/**
	 * 获取分析维度对应实体的层级信息
	 */
	private DataSet getTreeLevelSet() {
		String entityId = treeStyle.get().getEntityId();
		String sel = "id treeid,parent treeparent,name treename,number treenumber,longnumber,level treelevel";


		// Organisation entities keep their hierarchy in a separate structure entity per view, so
		// parent and level come from there and names from the org entity.
		if (specialEntity.contains(entityId)) {
			String orgFuncId = SubsiDiaryHelper.getOrgViewId("1", entityId, treeStyle.get().getAssistProp());
			// When no view id is found, view 1 is used.
			QFilter fview = new QFilter("view", "=", orgFuncId == null ? 1L : Long.parseLong(orgFuncId));
			String selStructure = "org treeid,parent treeparent,longnumber,level treelevel";
			String selOrg = "name treename,number treenumber,id";
			DataSet result = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.queryStructTree", specialEntityMap.get(entityId), selStructure,
					new QFilter[]{fview}, null);

			DataSet orgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, selOrg, null, null);

			DataSet finish = result.join(orgSet, JoinType.INNER).on("treeid","id")
					.select("treeid,treeparent,longnumber,treelevel".split(","),"treename,treenumber".split(","))
					.finish();


			return finish;
		}

		if (isMulTree.test(treeStyle.get())) {
			//如果是多维维度则取参数中选择的分组标准中的实体id
			entityId = entityId + "group";
		}

		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, sel, null, null);

		return dataSet;
	}

	/**
	 * Lists the entity ids whose hierarchy comes from a structure entity; each must also be a key
	 * of specialEntityMap.
	 */
	private static final List<String> specialEntity = new ArrayList<>(2);
	private static final Map<String, String> specialEntityMap;

	static {
		specialEntity.add("bos_org");
		specialEntity.add("bos_adminorg");

		// Maps each special entity id to the structure entity that holds its parent links.
		specialEntityMap = new HashMap<>(2,1);
		specialEntityMap.put("bos_org","bos_org_structure");
		specialEntityMap.put("bos_adminorg","bos_adminorg_structure");
	}

	/**
	 * 递归获取树形结构中所有上级的数据集
	 *
	 * @param balanceSet
	 * @param assistSet 核算维度层级信息
	 */
	private DataSet getParentDataSet(DataSet balanceSet, DataSet assistSet) {
		// Each call moves every row one level up by replacing the tree value with its parent id
		// and drops rows whose parent is 0 (roots).
		List<String> balanceSelList = GLUtil.getDataSetCols(balanceSet);
		balanceSelList.removeIf(x -> x.equalsIgnoreCase(this.balanceTreeAliasVal));
		String[] balanceSel = balanceSelList.toArray(new String[0]);

		DataSet finish = balanceSet.copy().join(assistSet.copy(), JoinType.INNER)
				.on(this.balanceTreeAliasVal,"treeid")
				.select(balanceSel, new String[] {"treeparent "+this.balanceTreeAliasVal})
				.finish()
				.filter(this.balanceTreeAliasVal + " != 0");

		// Recursion ends once no row has a non-zero parent, so parent chains must end at 0.
		// Example: C under B under A under root 0 yields a B row, then an A row, then nothing.
		if (finish.copy().hasNext()) {
			return finish.union(getParentDataSet(finish.copy(), assistSet));
		} else {
			return finish;
		}


	}


	/**
	 * 取多级辅助项分组汇总集之和的方法
	 *
	 * @param ds
	 */
	private DataSet gainAssistSumSet(DataSet ds) {
		String[] groupBy = getAssistGroupBy();
		// With a sum field such as debit# this yields debitfor, debitlocal and debitqty, so every
		// amount is summed in all three measures.
		String[] sumBy = (qParam.getSumField().replace("#", "for") + "," + qParam.getSumField().replace("#", "local")
				+ "," + qParam.getSumField().replace("#", "qty")).split(",");
		return MulOrgQPRpt.gainSumSet(ds, groupBy, sumBy);
	}

	/**
	 * 我们想按全部辅助来分组，因此我们要知道全部的辅助列
	 */
	private String[] getAssistGroupBy() {
		// Dimension aliases come first, then the account alias columns. With name as the account
		// field this adds account, number, name, level, dc, parentid, isleaf, isqty, isassist and
		// orgid.
		List<String> groups = new ArrayList<>(this.assistValCols);
		String accountFields = String.format(Account_Field, accountNameField);
		String[] split = accountFields.split(",");
		for (String s : split) {
			int index = s.indexOf(" ");
			if (index == -1) {
				groups.add(s);
			} else {
				groups.add(s.substring(index + 1, s.length()));
			}
		}
		// Unit and currency columns are grouped only when they were selected in
		// queryAssistBalanceSet, using the same two conditions.
		if (qParam.isShowQty()) {
			groups.add("measureunit");
			groups.add("measureunitname");
		}
		if (!qParam.isSynCurrency()) {
			groups.add("currencyid");
			groups.add("currencyname");
		}
		return groups.toArray(new String[0]);
	}


	/**
	 * Order matters: aliases and assistFlexMap must exist before registerProperty and the
	 * select-field builder use them.
	 */
	private DataSet queryBase() {
		queryAssistGroupSet();
		MainEntityType balEntity = getBalMainEntityType();
		DataSet ds = queryAssistBalanceSet(balEntity);
		ds = gainAssistSumSet(ds);
		return ds;
	}


	/**
	 * 获取已经添加核算项的gl_balance的MainEntityType，便于在查询过滤时指定按照
	 * 核算项类型过滤，而不是按照默认的VarcharProp
	 */
	private MainEntityType getBalMainEntityType() {
		MainEntityType balEntity;
		try {
			// A clone is changed rather than the entity type returned by the metadata cache, so
			// the added properties stay local to this query.
			balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance")
					.clone();
			registerProperty(balEntity);
			return balEntity;
		} catch (CloneNotSupportedException e) {
			throw new BOSException(e);
		}
	}

	/**
	 * 根据需要注册的核算项来动态添加核算项字段，文本核算项与基础资料核算项使用不同的实体类型
	 *
	 * @param balEntity
	 */
	private void registerProperty(MainEntityType balEntity) {
		// One property per alias; its name assgrp_<flex> is the path root that the filters and
		// selects in getAssistFilterAndSel refer to.
		for(Entry<String, String> entry : assistFlexMap.entrySet()) {
			String flex = entry.getValue();
			DynamicObjectType type = getFlexDataType(flex);
			BasedataProp prop = new BasedataProp();
			prop.setAlias("fassgrpid");
			prop.setName("assgrp_" + flex);
			prop.setComplexType(type);
			((LongProp) type.getProperties().get("id")).setAlias("fid");
			balEntity.addProperty(prop);
		}
	}

	/**
	 * 获取flexfield对应核算项的实体元数据类型
	 *
	 * @param flex
	 */
	private DynamicObjectType getFlexDataType(String flex) {
		// A null entity id marks a text dimension, which uses ASSIST_TXT; any basedata dimension
		// uses ASSIST_DB.
		String entityId = this.flexEntityMap.get(flex);
		String tableName;
		if (entityId == null) {
			tableName = ASSIST_TXT;
		} else {
			tableName = ASSIST_DB;
		}
		try {
			// Cloned because registerProperty changes the id property alias on the returned type.
			return (DynamicObjectType) EntityMetadataCache.getDataEntityType(tableName).clone();
		} catch (CloneNotSupportedException e) {
			throw new BOSException(e);
		}
	}

	/**
	 * 组装核算项过滤条件并加入list，返回核算项查询字段
	 *
	 * @param list
	 */
	private String getAssistFilterAndSel(List<QFilter> list) {
		StringBuilder assistStr = new StringBuilder();
		int index = 0;
		String assgrp_ = "assgrp_";
		for (Entry<String, Tuple2<String, Set<Object>>> entry : assistMap.entrySet()) {
			String flexfield = entry.getKey();
			Tuple2<String, Set<Object>> tuple2 = entry.getValue();

			Set<Object> objSet = tuple2.t2;

			// With chosen values, both the type and the value set are filtered; with none, a left
			// join on hg keeps balances whether or not they carry this dimension.
			if (objSet != null && objSet.size() > 0){
				QFilter fflex = new QFilter(assgrp_ + flexfield + ".asstype", "=", flexfield);
				QFilter fvalue = new QFilter(assgrp_ + flexfield + ".assval", "in", objSet);

				list.add(fflex);
				list.add(fvalue);
			} else {
				list.add(QFilter.join(assgrp_+flexfield,
						assgrp_ + flexfield + ".hg",
						new QFilter(assgrp_ + flexfield + ".asstype", "=", flexfield),
						ORMHint.JoinHint.LEFT, false));
			}
			assistStr.append(",");
			assistStr.append(assgrp_);
			assistStr.append(flexfield);
			assistStr.append(".assval assval");
			// Aliases run assval, assval1, assval2, ..., matching those from queryAssistGroupSet
			// because both loops walk assistMap in the same order.
			assistStr.append(index == 0 ? "" : index);

			index++;
		}
		return assistStr.toString();
	}

	/**
	 * 获取组装核算组合的基础数据集
	 *
	 * @param balEntity
	 */
	private DataSet queryAssistBalanceSet(MainEntityType balEntity) {
		String amount_Field = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
		String accountFields = String.format(Account_Field,accountNameField);
		String selectFields = accountFields + "," + amount_Field.replace("#", "for") + "," + amount_Field.replace("#", "local")
				+ "," + amount_Field.replace("#", "qty");

		// Quantity and currency columns are added only in the modes that display them;
		// getAssistGroupBy follows the same two conditions.
		if (qParam.isShowQty()) {
			selectFields += ",measureunit,measureunit.name measureunitname";
		}
		if (!qParam.isSynCurrency()) {
			selectFields += ",currency currencyid,currency.name currencyname";
		}

		QueryParam param = getGLQueryParam();
		// Only in split-currency mode with one chosen currency is the balance query restricted to
		// that currency id.
		if (!qParam.isSynCurrency() && !qParam.isAllCurrency()) {
			Long[] currencyIds = new Long[]{qParam.getCurrency()};
			param.setCurrencyIds(currencyIds);
		}

		//增加核算项的过滤条件和查询字段
		List<QFilter> customFilters = param.getCustomFilter() == null ? new ArrayList<>() : param.getCustomFilter();
		String assistSel = getAssistFilterAndSel(customFilters);
		selectFields += assistSel;
		// The extended entity type is used only when at least one dimension filter was added;
		// otherwise the executor's default is left in place.
		if (!customFilters.isEmpty() && balEntity != null) {
			param.setBalEntityType(balEntity);
			param.setCustomFilter(customFilters);
		}



		param.setOnlyLeafAcctBal(qParam.isShowLeafAccount());
		param.setZeroAmtNoDisplay(qParam.isNoZeroAmount());
		param.setZeroBalNoDisplay(qParam.isNoZeroBalance());

		param.setSubstractPL(qParam.isSubstractPL());
		Set<Long> childOrg = qParam.getFilteredChildOrg();
		//查询余额
		DataSet result = BalanceQueryExecutor.getInstance().getBalance(selectFields, childOrg.toArray(new Long[0]), qParam.getBookType(), qParam.getAccountTable(),
				qParam.getStartPeriod(), qParam.getEndPeriod(), param);
		// Applied here while endlocal still exists, since the column is removed from the select
		// list below.
		if (qParam.isNoZeroBalance() && qParam.isSynCurrency()) {
			result = result.filter("endlocal <> 0");
		}

		// When orgs are merged, accounts from different orgs with the same number are mapped to
		// one master id and name so they sum together.
		if(!qParam.isShowOrg() && qParam.getOrgType()!= OrgType.ENTITY) {
			result = mergeAcctNumberName(result);
		}
		List<String> list = GLUtil.getDataSetCols(result);
		list.remove("beginfor");
		list.remove("beginlocal");
		list.remove("beginqty");
		list.remove("endfor");
		list.remove("endlocal");
		list.remove("endqty");
		//是否按照科目实际余方向显示
		Boolean isShowByDC = ReportUtils.getShowByActDCSysParam(qParam.getPorg());
		// With the system parameter on, the side follows the account direction dc ('1' goes to
		// debit, anything else to credit, sign flipped); otherwise the sign of the amount decides.
		if (isShowByDC) {
			// Year-begin is derived as end minus year debits plus year credits; for end 500, year
			// debit 300 and year credit 100 a dc '1' row gets 300 debit and 0 credit.
			list.add("case dc when '1' then endfor - yeardebitfor + yearcreditfor else 0.0 end as yearbegindebitfor");
			list.add("case dc when '1' then 0.0 else -1.0*(endfor - yeardebitfor + yearcreditfor) end as yearbegincreditfor");
			list.add("case dc when '1' then endlocal - yeardebitlocal + yearcreditlocal else 0.0 end as yearbegindebitlocal");
			list.add("case dc when '1' then 0.0 else -1.0*(endlocal - yeardebitlocal + yearcreditlocal) end as yearbegincreditlocal");
			list.add("case dc when '1' then endqty - yeardebitqty + yearcreditqty else 0.0 end as yearbegindebitqty");
			list.add("case dc when '1' then 0.0 else  -1.0*(endqty - yeardebitqty + yearcreditqty) end as yearbegincreditqty");

			list.add("case dc when '1' then beginfor else 0.0 end as begindebitfor");
			list.add("case dc when '1' then 0.0 else -1.0*beginfor end as begincreditfor");
			list.add("case dc when '1' then beginlocal else 0.0 end as begindebitlocal");
			list.add("case dc when '1' then 0.0 else -1.0*beginlocal end as begincreditlocal");
			list.add("case dc when '1' then beginqty else 0.0 end as begindebitqty");
			list.add("case dc when '1' then 0.0 else -1.0*beginqty end as begincreditqty");

			list.add("case dc when '1' then endfor else 0.0 end as enddebitfor");
			list.add("case dc when '1' then 0.0 else -1.0*endfor end as endcreditfor");
			list.add("case dc when '1' then endlocal else 0.0 end as enddebitlocal");
			list.add("case dc when '1' then 0.0 else -1.0*endlocal end as endcreditlocal");
			list.add("case dc when '1' then endqty else 0.0 end as enddebitqty");
			list.add("case dc when '1' then 0.0 else -1.0*endqty end as endcreditqty");
		}else{
			list.add("case  when endfor - yeardebitfor + yearcreditfor > 0 then endfor - yeardebitfor + yearcreditfor else 0.0 end as yearbegindebitfor");
			list.add("case  when endfor - yeardebitfor + yearcreditfor < 0  then -1*(endfor - yeardebitfor + yearcreditfor) else 0.0 end as yearbegincreditfor");
			list.add("case  when endlocal - yeardebitlocal + yearcreditlocal > 0  then endlocal - yeardebitlocal + yearcreditlocal else 0.0 end as yearbegindebitlocal");
			list.add("case  when endlocal - yeardebitlocal + yearcreditlocal < 0  then -1.0*(endlocal - yeardebitlocal + yearcreditlocal) else 0.0 end as yearbegincreditlocal");
			list.add("case  when endqty - yeardebitqty + yearcreditqty > 0  then endqty - yeardebitqty + yearcreditqty else 0.0 end as yearbegindebitqty");
			list.add("case  when endqty - yeardebitqty + yearcreditqty < 0  then -1*(endqty - yeardebitqty + yearcreditqty) else 0.0 end as yearbegincreditqty");

			// Example: beginfor of -80 gives begindebitfor 0 and begincreditfor 80.
			list.add("case when beginfor>0 then beginfor else 0.0 end as begindebitfor");
			list.add("case when beginfor<0 then -1.0*beginfor else 0.0 end as begincreditfor");
			list.add("case when beginlocal>0 then beginlocal else 0.0 end as begindebitlocal");
			list.add("case when beginlocal<0 then -1.0*beginlocal else 0.0 end as begincreditlocal");
			list.add("case when beginqty>0 then beginqty else 0.0 end as begindebitqty");
			list.add("case when beginqty<0 then -1.0*beginqty else 0.0 end as begincreditqty");

			list.add("case when endfor>0 then endfor else 0.0 end as enddebitfor");
			list.add("case when endfor<0 then -1.0*endfor else 0.0 end as endcreditfor");
			list.add("case when endlocal>0 then endlocal else 0.0 end as enddebitlocal");
			list.add("case when endlocal<0 then -1.0*endlocal else 0.0 end as endcreditlocal");
			list.add("case when endqty>0 then endqty else 0.0 end as enddebitqty");
			list.add("case when endqty<0 then -1.0*endqty else 0.0 end as endcreditqty");
		}

		result = result.select(list.toArray(new String[0]));

		return result;
	}


	/**
	 * 为核算项生成查询别名，并记录别名与flexfield的映射
	 */
	private void queryAssistGroupSet() {
		// "assisthg" is added but filtered out by setAssitValCols, since only names starting with
		// assval are kept.
		int index = 0;
		List<String> fieldList = new ArrayList<>(5);
		fieldList.add("assisthg");
		for (Entry<String, Tuple2<String, Set<Object>>> entry : assistMap.entrySet()) {
			String flexfield = entry.getKey();
			String aliasVal = "assval" + (index == 0 ? "" : index);
			assistFlexMap.put(aliasVal, flexfield);
			fieldList.add(aliasVal);
			index++;
		}
		setAssitValCols(fieldList);
	}

	/**
	 * 将数据集中带有assval字段的属性装入
	 *
	 * @param list
	 */
	private void setAssitValCols(List<String> list) {
		this.assistValCols = new ArrayList<>();
		for (String s : list) {
			if (s.matches("(?i)assval.*")) {
				this.assistValCols.add(s);
			}
		}
		StringBuilder grpField = new StringBuilder();
		for (String str : assistValCols) {
			grpField.append(str).append(",");
		}
		String defStr = grpField.toString();
		// Drops the trailing comma, giving for example "assval,assval1"; Math.max keeps an empty
		// list as an empty string instead of failing.
		defStr = defStr.substring(0, Math.max(defStr.length() - 1, 0));

		qParam.setDefGrpField(defStr);
	}


	/**
	 * 得到余额取数参数
	 */
	private QueryParam getGLQueryParam() {
		QueryParam param = new QueryParam();
		// When the filter gave no account list, getAccIds computes one and also stores it on
		// qParam as a side effect.
		if (qParam.getAccountList() != null) {
			param.setAccountFilter(new QFilter("id", "in", qParam.getAccountList()));
		} else {
			param.setAccountFilter(new QFilter("id", "in", getAccIds(qParam.getAccountTable())));
		}
		if (measureunitList != null) {
			param.setMeasureUnitIds(measureunitList.toArray(new Long[0]));
		}
		return param;
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		// Reads qParam, assTypenameList and balanceTreeAliasVal, which are set while query runs.
		return new AssistBalHelper(qParam).getReportColumn(columns, assTypenameList, this.balanceTreeAliasVal);
	}


	/**
	 * 获取科目
	 */
	private Set<Long> getAccIds(long accountTableId) {
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
				new QFilter("id", "=", qParam.getEndPeriod()).toArray());

		// Keeps account versions valid on the end date of the end period and visible to the main
		// org.
		QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
		atFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
		atFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", qParam.getPorg()));

		// Candidate ids come from the account table limited by the chosen flexfields; the date and
		// org filter then narrows them.
		Set<Long> ids = ReportUtils.getAccIdsByFlexFields(accountTableId, assistMap.keySet());
		QFilter fid = new QFilter("id", "in", ids);
		Set<Long> result = new HashSet<>(ids.size());

		List<Long> accountList = new ArrayList<>(ids.size());
		Set<Long> masterIdSet = new HashSet<>(ids.size());
		try(DataSet ds = QueryServiceHelper.queryDataSet("getAccIds", "bd_accountview", "id,masterid"
				, new QFilter[]{atFilter, fid}, null)) {
			for (Row row : ds) {
				result.add(row.getLong("id"));
				masterIdSet.add(row.getLong("masterid"));
			}
		}

		// Master ids and the final account list are written back to qParam for later steps such as
		// mergeAcctNumberName.
		qParam.setMasterIdSet(masterIdSet);

		accountList.addAll(result);

		qParam.setAccountList(accountList);

		return result;
	}

	/**
	 * 合并科目编码和名称
	 */
	private DataSet mergeAcctNumberName(DataSet balanceDs) {
		String selectFields = String.format("number,masterid,%s mname", accountNameField);
		DynamicObject period = BusinessDataServiceHelper
				.loadSingleFromCache(qParam.getEndPeriod(), "bd_period");

		// The validity window spans the end period, from its begin date to its end date.
		QFilter[] filters = new QFilter[]{
				new QFilter("id", "in", qParam.getAccountList()),
				new QFilter("startdate", "<=", period.getDate("begindate")),
				new QFilter("enddate", ">=", period.getDate("enddate"))
		};

		DataSet masterDs = QueryServiceHelper.queryDataSet("mergeAcctNumberName", "bd_accountview", selectFields,
				filters, null);

		List<String> finalCols = getMergedAcctCols(balanceDs);
		List<String> cols = GLUtil.getDataSetCols(balanceDs);
		// LEFT join on account number, so rows with no matching account version keep their own id
		// and name via the null fallbacks in getMergedAcctCols.
		return balanceDs.join(masterDs, JoinType.LEFT).on("number","number")
				.select(cols.toArray(new String[0]), new String[]{"masterid maccount", "mname"}).finish()
				.select(finalCols.toArray(new String[0]));
	}

	/**
	 * Copies the column list but swaps name and account for expressions that prefer the joined
	 * master values mname and maccount when present.
	 */
	private List<String> getMergedAcctCols(DataSet ds) {
		RowMeta rowMeta = ds.getRowMeta();
		Field[] fields = rowMeta.getFields();
		List<String> list = new ArrayList<>(fields.length);
		for (Field field : fields) {
			if("name".equals(field.getName())) {
				list.add("case when mname is null then name else mname end as name");
			}else if("account".equals(field.getName())) {
				list.add("case when maccount is null then account else maccount end as account");
			}else {
				list.add(field.getName());
			}
		}
		return list;
	}

}
