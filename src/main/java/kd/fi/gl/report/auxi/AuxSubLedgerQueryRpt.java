/*
 * Builds the auxiliary-dimension subsidiary ledger report. The flex-field filter items choose
 * auxiliary dimensions and their values, and the rows are voucher and balance amounts grouped by
 * org, those dimension values, account, currency and period. query delegates to execute, and the
 * order of steps there matters. init must run first, filling qpRpt, assistMap and assTypenameList
 * from the filter. getAssistValueMap runs next and sets assistValCols as a side effect; only then
 * are the report query, collector and selectors built from that shared state. The collected set is
 * joined with account details and sorted, and getColumns later reads the same qpRpt and
 * assTypenameList.
 */
package kd.fi.gl.report.auxi;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.util.GLUtil;

public class AuxSubLedgerQueryRpt extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(AuxSubLedgerQueryRpt.class);

    /**
     * Flex field name of each filtered dimension mapped to its value kind and selected values;
     * insertion order follows the filter items and fixes which dimension becomes assval, assval1
     * and so on.
     */
    private LinkedHashMap<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>();

    // 辅助项字段[gl_assist_bd/gl_assist_txt]
    private static final String ASSIST_DB = "gl_assist_bd";
    private static final String ASSIST_TXT = "gl_assist_txt";

    // 辅助核算类型实体
    private static final String ASSIST_TYPE = "bd_asstacttype";

    /**
     * Value kinds kept in assistMap: text, base data with a varchar key, and base data with a
     * numeric key; only TYPE_BASE_LONG reads gl_assist_bd, the other two read gl_assist_txt.
     */
    private static final String TYPE_TXT = "type_txt";
    private static final String TYPE_BASE_STRING = "type_base_str";
    protected static final String TYPE_BASE_LONG = "type_base_long";

    /**
     * Per dimension, in filter order, the display name and a comma-joined string of the entity
     * plus the fields to show; orderByAssistNumber queries the part before the first comma.
     */
    private List<Tuple2<String, String>> assTypenameList = new ArrayList<>();

    /**
     * Assist value column names of the joined group set (assval, assval1, ...); null until
     * queryAssistGroupSet sets them.
     */
    private List<String> assistValCols;

    /**
     * Selected value set of each dimension, in filter order, handed to qpRpt; an empty set stands
     * for any value.
     */
    private LinkedList<Set<Object>> filterAssistValList = new LinkedList<>();

    private MulOrgQPRpt qpRpt;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            return this.execute(queryParam);
        } catch (Exception e) {
            LOG.error(e.getMessage(),e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    private DataSet execute(ReportQueryParam queryParam) {
        this.init(queryParam);
        // Must come after init and before AuxSubLedgerReportQuery is built, since
        // queryAssistGroupSet sets the assistValCols that the query's row meta and schema read.
        Map<Long, List<Object>> assistValueMap = this.getAssistValueMap();
        AuxSubLedgerReportQuery reportQuery = new AuxSubLedgerReportQuery(this.qpRpt,
                this.assistValCols, this.assistMap);

        QFilter voucherFilter = queryParam.getFilter().getCommFilter("gl_voucher");
        AuxSubLedgerCollector collector = new AuxSubLedgerCollector(reportQuery);
        collector.addSelector(new AuxSubLedgerVouSelector(reportQuery, voucherFilter, assistValueMap));
        AuxSubLedgerBalSelector balSelector = new AuxSubLedgerBalSelector(reportQuery, assistValueMap);
        // The voucher selector feeds the collector directly, while the balance selector goes
        // through initBeginValue.
        collector.initBeginValue(new ISelector[]{balSelector});

        DataSet finish = collector.finish();

        //缓存币别类型
        CacheHelper.getDistributeCache(CacheModule.report)
                .put("AuxSubLedgerQueryRpt-qpRpt", SerializationUtils.toJsonString(qpRpt.getCurType()));

        List<String> dsFields = GLUtil.getDataSetCols(finish);
        //关联科目信息
        dsFields.remove("account");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
        DataSet accSet = ReportUtils.getAccountInfos(this.qpRpt.getPorg(), this.qpRpt.getAccountTable(), period.getDate("enddate"));
        finish = finish.join(accSet, JoinType.LEFT)
                .on("account", "masterid")
                .select(dsFields.toArray(new String[0]), new String[] {"account"})
                .finish();

        // 按辅助核算编码排序
        finish = this.orderByAssistNumber(finish, reportQuery, collector);

        return finish;
    }

    private DataSet orderByAssistNumber(DataSet dataSet, AuxSubLedgerReportQuery reportQuery, AuxSubLedgerCollector collector) {
        List<String> dsFields = GLUtil.getDataSetCols(dataSet);
        List<String> order = reportQuery.getOutPutIndex().getOrderIndexes();
        // Each order index holds a row-meta field index before its first '|'; e.g. "3|x" yields
        // the name of field 3.
        List<String> orderField = order.stream().map(x -> reportQuery.getRowMeta().getFieldName(Integer.parseInt(x.split("\\|")[0]))).collect(Collectors.toList());
        List<Set<Object>> assistValues = collector.getAssistValues();
        // Dimension i uses column assval when i is 0 and assval+i otherwise, as
        // queryAssistGroupSet named them; assTypenameList, the collector's value sets and these
        // columns share the filter order.
        for (int i = 0; i < assTypenameList.size(); i++) {
            String entityId = assTypenameList.get(i).t2;
            if (entityId != null) {
                String[] splitArray = entityId.split(",");
                // Loads id and number only for the values the collector saw for this dimension.
                DataSet assistNumberDataSet = QueryServiceHelper.queryDataSet(AuxSubLedgerQueryRpt.class.getName() + "#orderByAssistNumber", splitArray[0], "id,number", new QFilter("id", "in", assistValues.get(i)).toArray(), null);
                String assprefix = i == 0 ? "assval" : "assval" + i;
                // The left join adds a column such as assval1num holding the value's code and the
                // sort key switches to it, so rows sort by code rather than id; values without an
                // entity row get a null code.
                dataSet = dataSet.join(assistNumberDataSet, JoinType.LEFT)
                .on(assprefix, "id")
                .select(dsFields.toArray(new String[0]), new String[] {"number " + assprefix + "num"})
                .finish();
                dsFields.add(assprefix + "num");
                orderField.set(orderField.indexOf(assprefix), assprefix + "num");
            }
        }
        dataSet = dataSet.orderBy(orderField.toArray(new String[0]));
        return dataSet;
    }

    /**
     * Maps each assist group id to its values in assistValCols order; e.g. with two dimensions,
     * group 500 holding 11 and "A" becomes 500 -> [11, A]. Id 0 is preset to the single value 0.
     */
    private Map<Long, List<Object>> getAssistValueMap() {
        Map<Long, List<Object>> result = new HashMap<>();
        result.put(0L, Collections.singletonList(0));

        try (DataSet assistGroupSet = this.queryAssistGroupSet()) {
            for (Row row : assistGroupSet) {
                Long assgrpId = row.getLong("assisthg");
                List<Object> vals = new ArrayList<>(this.assistValCols.size());
                for (String valCol : this.assistValCols) {
                    vals.add(row.get(valCol));
                }
                result.put(assgrpId, vals);
            }
        }

        return result;
    }

    /**
     * 初始化过滤信息
     */
    private void init(ReportQueryParam param) {

        FilterInfo filter = param.getFilter();
        this.qpRpt = new MulOrgQPRpt(filter, "t_rpt_aux_subledger");
        this.qpRpt.setShowAssist(true);
        this.qpRpt.setShowOrg(true);

        // Stays true only when every flex filter item has an empty value set, including when there
        // are none.
        boolean isAllEmptyAssgrp = true;

        // 辅助项类型ID集合，后面过滤核算组用
        Set<Long> asstactitemidSet =  new HashSet<>(8);

        List<FilterItemInfo> items = filter.getFlexFilterItems();
        for (FilterItemInfo filterItemInfo : items) {

            // 核算项名称(标识)
            String propName = filterItemInfo.getPropName();

            // 基础资料 or 文本
            Tuple2<String, Long> tuple = fillAssistTypeName(propName);
            // entityId is null for text dimensions; for base data it names the entity, whose
            // primary key type picks the value kind below.
            String entityId = tuple.t1;

            // 辅助核算类型ID
            asstactitemidSet.add(tuple.t2);

            Set<Object> value =(HashSet) filterItemInfo.getValue();


            // 基础资料 or 文本
            if (entityId == null) {
                assistMap.put(propName, new Tuple2<>(TYPE_TXT, value));
            } else {
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                    assistMap.put(propName, new Tuple2<>(TYPE_BASE_STRING, value));
                } else {
                    assistMap.put(propName, new Tuple2<>(TYPE_BASE_LONG, value));
                }
            }

            // 所有辅助项资料，都为空
            if (!CollectionUtils.isEmpty(value)) {
                isAllEmptyAssgrp = false;
            }

            this.filterAssistValList.add(value);
        }

        // The open type is copied to qpRpt only when the filter carries an openType item.
        FilterItemInfo openTypeFilter = filter.getFilterItem("openType");
        if (Objects.nonNull(openTypeFilter)) {
            String openType = (String) openTypeFilter.getValue();
            this.qpRpt.setOpenType(openType);
        }
        this.qpRpt.setAllEmptyAssgrp(isAllEmptyAssgrp);
        this.qpRpt.setFilterAssistValList(filterAssistValList);

        // 核算项筛选，符合条件的科目列表【包含下级、上级】
        Set<Long> accIds = ReportUtils.getAccIdsByFlexFields(qpRpt.getOrgs(), qpRpt.getAccountTable(), assistMap.keySet(), qpRpt.getEndPeriod());
        // The same set is passed as both arguments, so it grows in place.
        getAllSuperAccount(accIds, accIds);
        qpRpt.setFilterAccIds(accIds);
        // 查询科目，包含辅助核算组项信息
        QFilter[] filters = {new QFilter("id", "in", accIds)};

        Set<Long> filterMasteridSet = new HashSet<>();
        Set<Long> filterIDSet = new HashSet<>();
        Multimap<Long, Long> assgrpsByAccId = LinkedListMultimap.create();
        Multimap<Long, Long> accIdsByMasterid = LinkedListMultimap.create();
        // One row per account version and check item, so an account with three check items appears
        // three times.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass()
                .getName(), "bd_accountview",
                "id,masterid,checkitementry.asstactitem assgrp", filters, null)) {
            for (Row row : dataSet) {
                filterMasteridSet.add(row.getLong("masterid"));
                filterIDSet.add(row.getLong("id"));
                assgrpsByAccId.put(row.getLong("id"), row.getLong("assgrp"));
                accIdsByMasterid.put(row.getLong("masterid"), row.getLong("id"));
            }
        }
        // An account id maps to true only when its check-item types cover every selected auxiliary
        // type; e.g. types {1,2} selected: items {1,2,3} give true, {1} gives false.
        Map<Long, Boolean> acctContainsgrpMap = new HashMap<>(8);
        for(Long id : assgrpsByAccId.keySet()) {
            List<Long> assgrpList = (List<Long>) assgrpsByAccId.get(id);
            if(assgrpList.containsAll(asstactitemidSet)) {
                acctContainsgrpMap.put(id,true);
            } else {
                acctContainsgrpMap.put(id,false);
            }
        }
        // A master id is set true when any of its version ids is true; otherwise it keeps whatever
        // its own id entry holds, or has no entry.
        for(Long masterid : accIdsByMasterid.keySet()) {
            List<Long> idList = (List<Long>) accIdsByMasterid.get(masterid);
            for(Long acctId : idList) {
                if(Objects.equals(acctContainsgrpMap.get(acctId), true)) {
                    acctContainsgrpMap.put(masterid,true);
                }
            }
        }
        qpRpt.setAcctContainsgrpMap(acctContainsgrpMap);

        // Master ids and account ids already set in qpRpt are narrowed to those found here; when
        // absent, the found sets are used as they are.
        Set<Long> masterIdSet = qpRpt.getMasterIdSet();
        if(masterIdSet == null) {
            qpRpt.setMasterIdSet(filterMasteridSet);
        } else {
            masterIdSet.retainAll(filterMasteridSet);
        }
        List<Long> accountIDList = qpRpt.getAccountList();
        if(accountIDList == null) {
            qpRpt.setAccountList(new ArrayList<>(filterIDSet));
        } else {
            accountIDList.retainAll(filterIDSet);
        }
    }

    // 递归补充所有上级科目
    private void getAllSuperAccount(Set<Long> subAccList, Set<Long> allAccList) {
        QFilter qFilter = new QFilter("id", "in", subAccList);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                "id,parent", new QFilter[] {qFilter}, null);
        if (ds.hasNext()) {
            Set<Long> superAccList = new HashSet<>();
            for (Row row : ds) {
                superAccList.add(row.getLong("parent"));
            }
            allAccList.addAll(superAccList);
            getAllSuperAccount(superAccList, allAccList);
        }
        ds.close();
    }

    /**
     * 根据弹性域字段获取核算项类型（基础资料/文本），并记录显示名称
     */
    private Tuple2<String, Long> fillAssistTypeName(String propName) {

        QFilter qFilter = new QFilter("flexfield", "=", propName);

        DynamicObject queryOne = QueryServiceHelper.queryOne(ASSIST_TYPE,
                "id,name,valuesource,valuetype,disprops", new QFilter[] {qFilter});

        String valType = queryOne.getString("valuetype");

        String entityId = null;
        // valuetype 1 takes the entity from valuesource, 2 uses bos_assistantdata_detail, and any
        // other value leaves entityId null, which init treats as text.
        switch (valType) {
            case "1":
                entityId = queryOne.getString("valuesource");
                break;

            case "2":
                entityId = "bos_assistantdata_detail";
                break;
            default:
                break;
        }

        String disprops = queryOne.getString("disprops");

        // disprops is JSON whose disp.dispprop picks what follows the entity in assTypenameList: 1
        // adds number, 3 adds name and number, anything else or no disprops keeps the entity
        // alone.
        if (StringUtils.isNotEmpty(disprops)) {
            String dispProp = JSONObject.parseObject(disprops).getJSONObject("disp").getString("dispprop");
            if ("1".equals(dispProp)) {
                // 显示编码
                this.assTypenameList.add(new Tuple2<String, String>(queryOne.getString("name"), entityId + ",number"));
            } else if ("3".equals(dispProp)) {
                // 显示名称/编码
                this.assTypenameList.add(new Tuple2<String, String>(queryOne.getString("name"), entityId + ",name,number"));
            } else {
                // 显示名称
                this.assTypenameList.add(new Tuple2<String, String>(queryOne.getString("name"), entityId));
            }
        } else {
            // 显示名称
            this.assTypenameList.add(new Tuple2<String, String>(queryOne.getString("name"), entityId));
        }

        // Returns the entity (null for text) and the auxiliary type id that init checks against
        // account check items.
        return new Tuple2<String,Long>(entityId, queryOne.getLong("id"));
    }

    /**
     * 查询辅助项
     */
    private DataSet queryAssistGroupSet() {
        List<DataSet> dsList = new ArrayList<>(4);
        int index = 0;
        Map<Integer, Boolean> filtered = new HashMap<>(10);
        for (Map.Entry<String, Tuple2<String, Set<Object>>> entry : assistMap.entrySet()) {


            String flexfield = entry.getKey();
            Tuple2<String, Set<Object>> tuple2 = entry.getValue();

            LOG.info("auxsubledger_queryAssistGroupSet: flexfield: {}, type: {}", flexfield, tuple2.t1);

            DataSet ds;
            if (tuple2.t1.equals(TYPE_BASE_LONG)) {
                ds = this.queryAssistSet(flexfield, tuple2.t2, ASSIST_DB);
            } else {
                ds = this.queryAssistSet(flexfield, tuple2.t2, ASSIST_TXT);
            }

            // Per dimension, whether values were selected; after each join step the entry then
            // tells whether the accumulated left side is filtered.
            filtered.put(index, !tuple2.t2.isEmpty());
            ++index;
            dsList.add(ds);
        }

        // Folds the per-dimension sets into one by joining on group id in assistMap order,
        // dimension i's value becoming column assval+i.
        DataSet ds = dsList.get(0);
        List<String> fieldList = new ArrayList<>(5);
        fieldList.add("assisthg");
        fieldList.add("assval");
        if (dsList.size() >= 2) {
            for (int i = 1; i < dsList.size(); ++i) {
                List<String> list = new ArrayList<>();
                list.add("assval assval" + i);
                list.add("assisthg assisthg1");
                // A side keeps its unmatched groups only when unfiltered: both filtered gives
                // INNER, only left LEFT, only right RIGHT, neither FULL; e.g. dimension 0 filtered
                // to {101} and dimension 1 open gives LEFT, keeping every group with 101 and a
                // null assval1 where dimension 1 is absent.
                JoinType joinType = JoinType.INNER;
                if (filtered.get(i - 1)) {
                    if (!filtered.get(i)) {
                        joinType = JoinType.LEFT;
                    }
                } else if (filtered.get(i)) {
                    joinType = JoinType.RIGHT;
                } else {
                    joinType = JoinType.FULL;
                }
                List<String> nSel = new ArrayList<>(10);
                for (String field : fieldList) {
                    if (!field.equalsIgnoreCase("assisthg")) {
                        nSel.add(field);
                    }
                }
                for (String field : list) {
                    if (field.startsWith("assval assval")) {
                        nSel.add(field.split(" ")[1]);
                    }
                }
                // After an outer join the left group id can be null, so the right side's id is
                // taken then.
                nSel.add("case when assisthg is null then assisthg1 else assisthg end as assisthg");
                LOG.info("auxsubledger_queryAssistGroupSet: join dataset: i={}, fieldList:{}, list:{}", i, String.join(",", fieldList),
                        String.join(",", list));
                ds = ds.join(dsList.get(i), joinType).on("assisthg", "assisthg")
                        .select(fieldList.toArray(new String[0]), list.toArray(new String[0])).finish();
                ds = ds.select(nSel.toArray(new String[0]));
                fieldList.add("assval" + i);
                // The joined set counts as filtered if either input was, ready to be the left side
                // of the next step.
                filtered.put(i, filtered.get(i-1) || filtered.get(i));
            }
        }
        this.setAssitValCols(GLUtil.getDataSetCols(ds));
        return ds;
    }

    /**
     * 设置辅助项
     */
    private void setAssitValCols(List<String> list) {
        // Keeps columns whose names start with assval, ignoring case, so assisthg drops out; e.g.
        // [assval, assval1, assisthg] gives the default group field org,assval,assval1.
        this.assistValCols = new ArrayList<>();
        for (String s : list) {
            if (s.matches("(?i)assval.*")) {
                this.assistValCols.add(s);
            }
        }
        // 分组字段
        StringBuilder grpField = new StringBuilder();
        for (String field : this.assistValCols) {
            grpField.append(field).append(",");
        }
        String defStr = grpField.toString();
        defStr = defStr.substring(0, defStr.length() - 1); // 去点最后的,号
        defStr = "org," + defStr; // 组织维度
        this.qpRpt.setDefGrpField(defStr);
    }

    /**
     * 查询核算组
     *
     * @param ffield 数据库辅助项标识
     * @param assval gl_assist_bd 值ID/gl_assist_txt 值
     */
    private DataSet queryAssistSet(String ffield, Set<Object> assval, String entityname) {

        // 辅助核算类型，辅助核算值，辅助核算组
        String fields = "hg assisthg,asstype,assval"; // asstype 业务侧Number
        // A null or empty value set adds no value filter, so every value of this type is returned;
        // zero values are always excluded, compared as the character '0' in the text table and the
        // number 0 in the base-data table.
        ArrayList<QFilter> qfList = new ArrayList<>();
        QFilter qFilter = new QFilter("asstype", "=", ffield);
        qfList.add(qFilter);
        // 空值，标识任意，非空时过滤核算值
        if (assval != null && assval.size() > 0) {
            qFilter = new QFilter("assval", "in", assval);
            qfList.add(qFilter);
        }
        if (entityname.equals(ASSIST_TXT)) {
            qFilter = new QFilter("assval", "!=", '0');
        } else {
            qFilter = new QFilter("assval", "!=", 0);
        }
        qfList.add(qFilter);
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + entityname, entityname, fields,
                qfList.toArray(new QFilter[0]), null);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {

        // Hides the report-currency amount columns unless qpRpt shows them and the unit column
        // unless quantities are shown; nested groups are flattened first so the flags reach every
        // level.
        List<AbstractReportColumn>reportColumn = new AuxSubLedgerHelper(this.qpRpt, this.assTypenameList).getReportColumn(columns);
        List<ReportColumn> list = this.getAllReportColumns(reportColumn);
        for (ReportColumn column : list) {
            String fieldKey = column.getFieldKey();
            switch (fieldKey) {
                case "debitrpt":
                case "creditrpt":
                case "endrpt":
                    column.setHide(!this.qpRpt.isShowRpt());
                    break;
                case "measureunit":
                    column.setHide(!this.qpRpt.isShowQty());
                default:
            }
        }

        return reportColumn;
    }

    /**
     * Depth-first flatten; entries that are neither a column nor a group are skipped.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup)column;
                list.addAll(this.getAllReportColumns(group.getChildren()));
            }
        }

        return list;
    }
}
