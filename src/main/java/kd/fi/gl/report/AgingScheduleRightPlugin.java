/*
 * Builds an aging report of open reciprocal balances for the chosen accounts. Each balance is
 * split into not-yet-due and overdue day buckets, and one subtotal row is added per currency.
 * query drives the flow: init resolves the picked accounts to leaf accounts and reads the
 * assist-dimension filters, initAgingRange turns the filter's day limits into bucket ranges,
 * queryReciprocalBal runs a simulated write-off and computes day gaps and bucket amounts, joinTwo
 * ties balances to matching assist-dimension groups, and getResult sums detail and subtotal rows.
 * getColumns builds the matching report columns from the same instance fields, so its layout
 * reflects the last query run on the instance.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.ReciprocalSimulateEngine;
import kd.fi.gl.report.accbalance.treelist.TreeReportHelper;
import kd.fi.gl.util.GLUtil;


/**
 * Fields below are filled during query and later read by getColumns and the private steps, so one
 * instance carries the state of the latest query.
 */
public class AgingScheduleRightPlugin extends AbstractReportListDataPlugin {
    /**
     * Assist value column keys are ASSVAL + "_" + flexfield; caculateDetailCol and sort find those
     * columns by this prefix.
     */
    private static final String ASSVAL = "assval";
    private static final String ASSGRP = "assgrp";
    /**
     * Alias given to the group id column hg of gl_assist_bd; joinTwo matches it against the
     * balances' assgrp column.
     */
    private static final String ASSISTHG = "assisthg";
    /**
     * Prefixes of the bucket column keys (undue0, overdue1, ...). The detail and subtotal steps
     * choose sum columns by these prefixes and by the "total" suffix, so any new column named that
     * way is summed too.
     */
    private static final String UNDUE = "undue";
    private static final String OVERDUE = "overdue";
    private static final String ASSIST_DB = "gl_assist_bd";
    private static final String ASSIST_TYPE = "bd_asstacttype";

    private static final String COLKEY_BALTOTAL = "baltotal";
    private static final String COLKEY_UNDUETOTAL = "unduetotal";
    private static final String COLKEY_OVERDUETOTAL = "overduetotal";
    private static final String COLKEY_DIFFDAY = "diffday";
    private static final String COLKEY_CUR = "currencyid";
    private static final String COLKEY_ORG = "orgname";
    private static final String COLKEY_BOOKTYPE = "booktype";
    private static final String COLKEY_ACCOUNT = "accountid";
    private static final String COLKEY_ASSGRP = "assgrp";
    private static final String COLKEY_AMOUNTBAL = "amountbal";
    private static final String COLKEY_AMOUNTBALFOR = "amountbalfor";
    private static final String COLKEY_BIZDATE = "bizDate";
    private static final String COLKEY_EXPIREDATE = "expiredate";
    /**
     * Detail rows carry "1" and per-currency subtotal rows carry "2"; sort relies on this order.
     */
    protected static final String COLKEY_ROWTYPE = "rowtype";
    private static final String COLKEY_UNDUE_GROUP = "undue_group";
    private static final String COLKEY_OVERDUE_GROUP = "overdue_group";

    /**
     * Flex field to the value ids chosen in the filter; an empty set leaves that dimension
     * unrestricted in queryAssistSet.
     */
    protected Map<String, HashSet<Long>> assistMap = new LinkedHashMap();
    /**
     * Flex field to (dimension caption, entity id used for the basedata column).
     */
    private Map<String, Tuple<String, String>> assFieldAndTypeNames = new LinkedHashMap();
    //核算维度显示属性，1：代码，2：名称，3：代码和名称
    private Map<String, String > assFieldShowType = new LinkedHashMap();

    //过期范围
    private Map<String, Tuple<Integer, Integer>> overDueRangeMap = new LinkedHashMap();
    //未到期范围
    private Map<String, Tuple<Integer, Integer>> unDueRangeMap = new LinkedHashMap();

    /**
     * Parsed filter for the current query; getColumns checks it for null because it is only set by
     * init.
     */
    protected MulOrgQPRpt qParam;

    /**
     * Master ids of leaf accounts only; non-leaf picks are expanded to their leaves in init.
     */
    private Set<Long> accounts;
    /**
     * True when at least one flex filter matches a dimension checked by the accounts; it gates the
     * group query, the join and assval grouping.
     */
    private boolean isShowAssgrp;
    /**
     * Export-all mode runs the result per picked account and uses a left join instead of an inner
     * join.
     */
    private boolean isExportAll;
    /**
     * Picked account master id to the leaf master ids found under it; used only in export-all
     * mode.
     */
    private Map<Long,Set<Long>> accountGroup = new HashMap<>();
    private static final Log logger = LogFactory.getLog(AgingScheduleRightPlugin.class);



    /**
     * Each caption is loaded anew on every call rather than held in a field.
     */
    private static LocaleString getCurrency() {
        return new LocaleString(ResManager.loadKDString("币别", "AgingScheduleRightPlugin_0", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getBal() {
        return new LocaleString(ResManager.loadKDString("余额", "AgingScheduleRightPlugin_1", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getUnDueTotal() {
        return new LocaleString(ResManager.loadKDString("未到期合计", "AgingScheduleRightPlugin_2", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getOverDueTotal() {
        return new LocaleString(ResManager.loadKDString("过期合计", "AgingScheduleRightPlugin_3", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getUnDue() {
        return new LocaleString(ResManager.loadKDString("未到期", "AgingScheduleRightPlugin_4", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getOverDue() {
        return new LocaleString(ResManager.loadKDString("过期", "AgingScheduleRightPlugin_5", "fi-gl-report", new Object[0]));
    }

    /**
     * Returns detail rows for each assist-value, currency and org combination, plus one subtotal
     * row per currency. In export-all mode this is done for each picked account. Any Exception is
     * logged and rethrown as a KDBizException with a system error code.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {

        FilterInfo filterInfo = param.getFilter();

        // Reads QUERY_TYPE; only the value 1 switches export-all mode on.
        setQueryType(filterInfo);

        //没值返回空数据
        if (obj == null) {
            // Nothing picked: the empty set has only a long accountid column.
            return createEmptyData();
        }

        DataSet dsRst = null;
        try {

            // init must come first, since it fills qParam, accounts, accountGroup and assistMap,
            // which every later step reads.
            init(param,obj, "gl_rpt_agingschedule");
            // The range maps must exist before queryReciprocalBal, whose bucket columns are built
            // from them.
            initAgingRange(param);

            // 核算维度组合组合
            DataSet dsAssgrp = queryAssistGroupSet();
            // dsAssgrp is null when no assist dimension applies, hence the extra null check. The
            // debug dumps print copies so the sets passed on stay unread.
            if (DebugTrace.enable() && dsAssgrp != null) {
                List<String> dsAssgrpList = TreeReportHelper.printDataSet(dsAssgrp.copy());
                logger.info("=====reciprocalAging_AgingScheduleRightPlugin_query_dsAssgrpList:{}=====", dsAssgrpList == null ? 0 : JSON.toJSONString(dsAssgrpList));
            }

            // 往来余额
            DataSet dsRcpBal = queryReciprocalBal(filterInfo);
            if (DebugTrace.enable()) {
                List<String> dsRcpBalList = TreeReportHelper.printDataSet(dsRcpBal.copy());
                logger.info("=====reciprocalAging_AgingScheduleRightPlugin_query_dsRcpBalList:{}=====", dsRcpBalList == null ? 0 : JSON.toJSONString(dsRcpBalList));
            }

            // 将核算维度组合组合与往来余额关联
            DataSet dsJoin = joinTwo(dsAssgrp, dsRcpBal);
            if (DebugTrace.enable()) {
                List<String> dsJoinList = TreeReportHelper.printDataSet(dsJoin.copy());
                logger.info("=====reciprocalAging_AgingScheduleRightPlugin_query_dsJoinList:{}=====", dsJoinList == null ? 0 : JSON.toJSONString(dsJoinList));
            }

            if (isExportAll)
            {
                for (Map.Entry<Long, Set<Long>> longSetEntry : accountGroup.entrySet()) {

                    // The leaf ids become an in-list by rewriting the Set's brackets, e.g. [11,
                    // 12] gives accountid in (11, 12). Each group filters its own copy of dsJoin.
                    DataSet accountData = dsJoin.copy().filter(COLKEY_ACCOUNT + " in " + longSetEntry.getValue().toString().replace("[","(").replace("]",")"));

                    accountData = getResult(accountData);

                    // Rows are relabelled with the picked account's id, taken from the group key,
                    // so leaf balances show under the account the user chose.
                    accountData = accountData.removeFields(new String[]{COLKEY_ACCOUNT}).addField(String.valueOf(longSetEntry.getKey()),COLKEY_ACCOUNT);

                    // dsRst stays null when accountGroup is empty; the result is then empty.
                    dsRst = dsRst == null ? accountData : dsRst.union(accountData);
                }
            }else {
                dsRst = getResult(dsJoin);
                if (DebugTrace.enable()) {
                    List<String> dsRstList = TreeReportHelper.printDataSet(dsRst.copy());
                    logger.info("=====reciprocalAging_AgingScheduleRightPlugin_query_dsRstList:{}=====", dsRstList == null ? 0 : JSON.toJSONString(dsRstList));
                }
            }

            // sort is skipped for the empty set, which lacks the currency and rowtype columns that
            // sort orders by.
            dsRst = dsRst == null ? createEmptyData() : sort(dsRst);

            return dsRst;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }


    /**
     * Keeps the incoming columns and appends, in order: one or two columns per assist dimension,
     * the hidden currency id and the visible currency name, the org column when orgs are shown,
     * total balance, undue total, the undue bucket group, overdue total and the overdue bucket
     * group. Before any query, the maps are empty and qParam is null, so only the fixed columns
     * and empty groups appear.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {

        List<AbstractReportColumn> list = new ArrayList<>(assFieldAndTypeNames.size());

        ReportColumn orgColumn = null;

        // The cast expects every incoming column to be a ReportColumn; any other column type in
        // the list throws ClassCastException.
        for (AbstractReportColumn col : columns) {
            ReportColumn rptColumn = (ReportColumn) col;
            if (COLKEY_ORG.equals(rptColumn.getFieldKey())) {
                orgColumn = rptColumn;
                break;
            }
        }
        if (orgColumn != null) {
            columns.remove(orgColumn);
        }

        //核算维度
        for (Map.Entry<String, Tuple<String, String>> entry : assFieldAndTypeNames.entrySet()) {
            String flexField = entry.getKey();

            Tuple<String, String> tpl = entry.getValue();

            String assVal = ASSVAL + "_" + flexField;

            LocaleString assName = new LocaleString(tpl.item1);

            ReportColumn column;
            // The mode comes from the dimension's disprops JSON. "3" first adds a text column
            // bound to assval_x.number and then the name column. A missing entry or any value
            // other than "1" or "3" shows the name.
            String displayProperty = assFieldShowType.get(flexField);
            if ("1".equals(displayProperty))
            {
                column = createColumn(assName,assVal,"basedata",false);
                column.setEntityId(tpl.item2);
                column.setDisplayProp("number");
            }
            else if ("3".equals(displayProperty)){
                column = createColumn(new LocaleString(String.format(ResManager.loadKDString("%s编码", "AgingScheduleRightPlugin_6", "fi-gl-report", new Object[0]),tpl.item1)),assVal+ ".number","text",false);
                list.add(column);
                column = createColumn(assName,assVal,"basedata",false);
                column.setEntityId(tpl.item2);
                column.setDisplayProp("name");
            }
            else{
                column = createColumn(assName,assVal,"basedata",false);
                column.setEntityId(tpl.item2);
                column.setDisplayProp("name");
            }


            list.add(column);
        }

        //币别
        ReportColumn column = createColumn(getCurrency(), "currencyid", "basedata", false);
        // The basedata id column is hidden, and a separate text column, currencyname, is shown
        // under the same caption.
        column.setEntityId("bd_currency");
        column.setHide(true);
        list.add(column);

        column = createColumn(getCurrency(), "currencyname", "text", false);
        list.add(column);

        // The org column is removed from the incoming list above and added back only when orgs are
        // shown. This keeps it after the currency columns. An empty report (nothing picked) has none.
        if (orgColumn != null && qParam != null && qParam.showOrg) {
            list.add(orgColumn);
        }
        //总余额
        column = createColumn(getBal(), COLKEY_BALTOTAL, "amount", true);
        // Amount columns are created with hyperlinks enabled; the column keys match the summed
        // data fields.
        list.add(column);

        //未到期合计
        ReportColumn unDueTotalCol = createColumn(getUnDueTotal(), COLKEY_UNDUETOTAL, "amount", true);
        list.add(unDueTotalCol);

        //未到期大组
        ReportColumnGroup unDueGroup = createAgingGroup(COLKEY_UNDUE_GROUP, unDueRangeMap, getUnDue());
        list.add(unDueGroup);

        //过期合计
        ReportColumn overDueTotalCol = createColumn(getOverDueTotal(), COLKEY_OVERDUETOTAL, "amount", true);
        list.add(overDueTotalCol);

        //过期大组
        ReportColumnGroup overDueGroup = createAgingGroup(COLKEY_OVERDUE_GROUP, overDueRangeMap, getOverDue());

        list.add(overDueGroup);

        columns.addAll(list);

        return columns;
    }


    /**
     * Adds one amount column per range entry, in the map's insertion order, under a group header.
     * Captions print the stored range ends: overdue (31,60) gives "31-60" and the open last range
     * (91,0) gives "91- ". Undue ranges hold negative ends, so (0,-30) gives "0--30".
     */
    private ReportColumnGroup createAgingGroup(String columnKey, Map<String, Tuple<Integer, Integer>> map, LocaleString caption) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(caption);
        group.setFieldKey(columnKey);

        for (Map.Entry<String, Tuple<Integer, Integer>> entry : map.entrySet()) {
            Tuple<Integer, Integer> range = entry.getValue();

            String colName = "";
            if (range.item2 == 0) {
                colName = String.format("%s- ", range.item1);
            } else {
                colName = String.format("%s-%s", range.item1, range.item2);
            }

            ReportColumn amtCol = createColumn(new LocaleString(colName), entry.getKey(), "amount", true);
            group.getChildren().add(amtCol);
        }

        return group;
    }

    /**
     * Amount columns are tied to currencyid so each value is shown with its row's currency. The
     * hyperLink flag is passed through as given.
     */
    private ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, Boolean hyperLink) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        if ("amount".equals(fieldType))
        {
            column.setCurrencyField(COLKEY_CUR);
        }
        column.setHyperlink(hyperLink);

        return column;
    }

    /**
     * Gives the caller a result with one column and no rows, used when nothing is picked or
     * export-all yields no groups.
     */
    private DataSet createEmptyData()
    {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{COLKEY_ACCOUNT},
                new DataType[]{DataType.LongType});

        DataSetBuilder builder = Algo.create("fi.gl.createEmptyData").createDataSetBuilder(meta);
        return builder.build();
    }

    /**
     * 初始化基本信息
     */
    protected void init(ReportQueryParam param,Object obj, String entityId)
    {
        // Fills the per-query state: qParam, the leaf account ids, accountGroup, and the assist
        // maps for dimensions that the leaf accounts actually check.
        FilterInfo filter = param.getFilter();
        qParam = new MulOrgQPRpt(filter, entityId);

        accounts = new HashSet<Long>();

        DynamicObject[] accountObjects = null;
        // obj is either an array of picked accounts or a single account. Only the single case
        // starts accountGroup afresh; the array case adds to whatever the field already holds.
        if (obj instanceof DynamicObject[])
        {
            accountObjects = (DynamicObject[]) obj;
        }else {
            accountObjects = new DynamicObject[]{(DynamicObject) obj};
            accountGroup = new HashMap<>();
        }

        for (DynamicObject account : accountObjects)
        {
            // A picked leaf groups only itself; for example, a leaf with master id 11 gives
            // {11=[11]}.
            if (account.getBoolean("isleaf")) {
                accounts.add(account.getLong("masterid"));

                addAccoutToGroup(account.getLong("masterid"),account.getLong("masterid"));
            }else {
                List<QFilter> filters = new ArrayList<QFilter>(5);
                Set<Long> acts = new HashSet<>();
                acts.add(account.getLong("masterid"));
                // Walks the tree below the picked account to collect its leaf master ids. It then
                // re-queries bd_accountview to keep only leaves of the report's account table that
                // have accheck set and pass the end-init org filter. For example, parent 10 with
                // kept leaves 11 and 12 gives {10=[11, 12]}.
                Set<Long> masterIds = getAllLeafAccount(acts);
                filters.add(new QFilter("masterid", "in", masterIds));
                filters.add(new QFilter("isleaf", "=", "1"));
                filters.add(new QFilter("accounttable", "=", Long.valueOf(qParam.getAccountTable())));
                filters.add(new QFilter("accheck", "=", "1"));
                //适用期初余额录入组织
                filters.add(ReciprocalUtils.queryEndInitActFilter(qParam.getChildOrg(), Long.valueOf(qParam.getBookType())));

                DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "masterid", filters.toArray(new QFilter[0]), null);
                // The try/finally closes the DataSet by hand. If reading failed, a close failure
                // is attached as suppressed, so the first error is the one thrown.
                Throwable e = null;
                try {
                    while (dSet.hasNext()) {
                        Row row = dSet.next();
                        accounts.add(row.getLong("masterid"));

                        addAccoutToGroup(account.getLong("masterid"),row.getLong("masterid"));
                    }
                } catch (Throwable queryError) {
                    e = queryError;
                    throw queryError;
                } finally {
                    if (dSet != null) {
                        if (e != null) {
                            try {
                                dSet.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        } else {
                            dSet.close();
                        }
                    }
                }
            }
        }

        Set<String> valueTypes = new HashSet<String>();
        // Collects the flex field of every enabled check item on the leaf accounts; only flex
        // filters on these dimensions are kept below.
        QFilter[] filters = {new QFilter("masterid", "in", accounts),new QFilter("checkitementry.enaccheck","=", "1")};

        DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "checkitementry.asstactitem.flexfield assist", filters, null);
        Throwable e = null;
        try {
            while (dSet.hasNext()) {
                Row row =  dSet.next();
                valueTypes.add(row.getString("assist"));
            }
        } catch (Throwable queryError) {
            e = queryError;
            throw queryError;
        } finally {
            if (dSet != null) {
                if (e != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    dSet.close();
                }
            }
        }

        // Flex filters on dimensions that no picked account checks are skipped. The value is cast
        // to HashSet<Long>.
        List<FilterItemInfo> items = filter.getFlexFilterItems();

        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            if (!valueTypes.contains(propName)) {
                continue;
            }

            fillAssistTypeName(propName);

            final HashSet<Long> value = (HashSet<Long>)filterItemInfo.getValue();
            assistMap.put(propName, value);
        }

        if (assistMap.size() > 0)
        {
            isShowAssgrp = true;
        }
        else
        {
            isShowAssgrp = false;
        }
    }

    private void initAgingRange(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        // Each list holds the upper day limit of each bucket. fillRangeMap chains the ranges from
        // one limit to the next, so the limits are expected in ascending order.
        List<Integer> overDueRange = (List<Integer>) filter.getFilterItem("OVERDUERANGE").getValue();
        fillRangeMap(overDueRange, overDueRangeMap, OVERDUE);

        List<Integer> unDueRange = (List<Integer>) filter.getFilterItem("UNDUERANGE").getValue();
        fillRangeMap(unDueRange, unDueRangeMap, UNDUE);
    }

    /**
     * Turns the limit list into chained inclusive ranges keyed colFieldName + index, plus one
     * open-ended last range whose second end is 0. Overdue limits [30,60] give overdue0=(1,30),
     * overdue1=(31,60) and overdue2=(61,0). An empty list adds no entries, not even the open
     * range.
     */
    private void fillRangeMap(List<Integer> range, Map<String, Tuple<Integer, Integer>> map, String colFieldName) {
        int curDay = OVERDUE.equals(colFieldName) ? 0 : -1;
        // Undue ends are negated to match zero or negative diffday values. Limits [30,60] give
        // undue0=(0,-30), undue1=(-31,-60) and undue2=(-61,0); starting curDay at -1 makes the
        // first undue range begin at day 0.
        Integer tag = OVERDUE.equals(colFieldName) ? 1 : -1;

        for (int i = 0; i < range.size(); i++) {
            int day = range.get(i);

            String colKey = colFieldName + i;

            //用tag修正未到期的范围
            map.put(colKey, new Tuple(tag * (curDay + 1), tag * day));

            curDay = day;

            //多加一个无限大范围的列
            if (i == range.size() - 1) {

                // The pre-increment also ends the loop, since i then equals range.size().
                String lastColKey = colFieldName + ++i;

                map.put(lastColKey, new Tuple(tag * (curDay + 1), 0));
            }

        }
    }

    private void fillAssistTypeName(String propName) {
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        // When valuetype is "2", the column points at bos_assistantdata_detail; otherwise it uses
        // the type's valuesource entity.
        DynamicObject queryOne = QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype,disprops", new QFilter[]{qFilter});
        // 取值来源
        if ("2".equals(queryOne.getString("valuetype"))) {
            assFieldAndTypeNames.put(propName, new Tuple(queryOne.getString("name"), "bos_assistantdata_detail"));
        } else {
            assFieldAndTypeNames.put(propName, new Tuple(queryOne.getString("name"), queryOne.getString("valuesource")));
        }

        String disprops = queryOne.getString("disprops");
        // disprops is JSON with the mode under disp.dispprop. A dimension without disprops gets no
        // entry, so getColumns shows names for it.
        if (StringUtils.isNotEmpty(disprops))
        {
            JSONObject jsonObject = JSONObject.parseObject(disprops);
            assFieldShowType.put(propName,jsonObject.getJSONObject("disp").getString("dispprop"));
        }

    }

    /**
     * Returns one row per assist group id (assisthg) with one assval_<flexfield> column per
     * dimension, or null when no dimension applies. With a single dimension, its set is returned
     * as queried, already restricted by the chosen values.
     */
    protected DataSet queryAssistGroupSet()
    {
        if (!isShowAssgrp)
        {
            return null;
        }

        List<DataSet> dsList = new ArrayList<>(assistMap.size());
        List<String> allFieldList = new ArrayList<>(assistMap.size());

        allFieldList.add(ASSISTHG);

        // Accumulates an expression such as assval_a in (1,2) and assval_b in (5) for dimensions
        // with chosen values; it is applied only after the merge.
        StringBuilder filters = new StringBuilder();
        for (Map.Entry<String, HashSet<Long>> entry : assistMap.entrySet()) {
            String flexfield = entry.getKey();
            HashSet<Long> value = entry.getValue();
            String assValFieldName = ASSVAL + "_" + flexfield;

            if(!value.isEmpty()) {
                if(filters.length() != 0) {
                    filters.append(" and ");
                }
                filters.append(assValFieldName).append(" in (");
                int v = 0;
                for (Long val : value) {
                    if(v++ != 0) {
                        filters.append(',');
                    }
                    filters.append(val);
                }
                filters.append(')');
            }

            DataSet ds = queryAssistSet(flexfield, assValFieldName, value, ASSIST_DB);
            allFieldList.add(assValFieldName);
            dsList.add(ds);
        }

        if (dsList.isEmpty()) {
            return null;
        }

        // If only one core data item is selected under the core group tag, Union queries are not required
        if(dsList.size() < 2) {
            return dsList.get(0);
        }

        //不同的核算维度将组合组合设置成不同的值
        List<DataSet> rstDataSetList = new ArrayList<>(dsList.size());

        // Each per-dimension set is padded with "0" for the other dimensions' columns and selected
        // in one shared column order, so the union lines up.
        for (DataSet dsTmp : dsList) {
            List<String> fields = GLUtil.getDataSetCols(dsTmp);
            for (String fieldName : allFieldList) {
                if (!fields.contains(fieldName)) {
                    dsTmp = dsTmp.addField("0", fieldName);
                }
            }

            dsTmp = dsTmp.select(allFieldList.toArray(new String[0]));
            rstDataSetList.add(dsTmp);
        }

        DataSet dsRst = rstDataSetList.get(0);

        for (int i = 1; i < rstDataSetList.size(); i++) {
            dsRst = dsRst.union(rstDataSetList.get(i));
        }

        //去掉重复记录
        String[] groupFields = {ASSISTHG};
        allFieldList.remove(ASSISTHG);
        String[] sumFields = allFieldList.toArray(new String[0]);

        // Summing per group id merges the padded rows. For group 7 with rows (7,101,0) and
        // (7,0,5), the sum gives (7,101,5), when each dimension has one row for that group.
        DataSet result = MulOrgQPRpt.gainSumSet(dsRst, groupFields, sumFields);

        // Filtering after the merge means a group must match every dimension that has chosen
        // values. A group without such a dimension keeps 0 there and is dropped.
        if(filters.length() != 0) {
            result = result.filter(filters.toString());
        }
        return result;
    }



    /**
     * Reads the (hg, assval) pairs of one dimension, renamed to assisthg and the dimension's value
     * column. Rows with assval 0 are always excluded, and chosen values restrict the rest.
     */
    private DataSet queryAssistSet(String ffield, String valFieldName, HashSet<Long> assval, String entityname)
    {
        String fields = String.format("hg %s,assval %s", ASSISTHG, valFieldName);

        ArrayList<QFilter> qfList = new ArrayList<>();
        QFilter qFilter = new QFilter("asstype", "=", ffield);
        qfList.add(qFilter);

        if ((assval != null) && (!assval.isEmpty())) {
            qFilter = new QFilter("assval", "in", assval);
            qfList.add(qFilter);
        }


        qFilter = new QFilter("assval", "!=", Integer.valueOf(0));
        qfList.add(qFilter);

        return QueryServiceHelper.queryDataSet(getClass().getName() + entityname, entityname, fields, qfList.toArray(new QFilter[0]), null);
    }


    //查询余额字段
    protected DataSet queryReciprocalBal(FilterInfo filterInfo) {
        // 构建单据分录获取条件
        List<ReciprocalScheme> schemes = buildReciprocalScheme(filterInfo);
        // 模拟核销
        DataSet ds = doSimulateWriteOff(schemes);
        // 计算未到期、过期
        return caculateDueDays(filterInfo,ds);
    }

    // 构建单据分录获取条件
    private List<ReciprocalScheme> buildReciprocalScheme(FilterInfo filterInfo) {
        // 组织
        List<Long> orgs = qParam.getOrgs();
        // Schemes are loaded for the first org only. An empty org list makes get(0) throw, and
        // query wraps that in a KDBizException.
        Long orgId = orgs.get(0);
        // 单据分录数据组织过滤条件
        Set<Long> childOrgs = ReciprocalUtils.queryEndInitOrgs(qParam.getChildOrg(), qParam.getBookType(), accounts);

        // 查询条件 : 币别过滤条件
        Long currencyId = qParam.getCurrency();

        // 科目表
        Long accountTableId = qParam.getAccountTable();
        // 往来规则
        List<ReciprocalScheme> schemes = new ArrayList<>();
        schemes.addAll(ReciprocalUtils.loadRcpSchemes(orgId, accountTableId, new ArrayList<>(accounts), currencyId));

        // 查询条件 : 记账日期过滤条件
        Date bookedDate =filterInfo.getDate("bookeddate");
        boolean showbyamount = filterInfo.getBoolean("showbyamount");

        //此处将 bookedDate 时分秒改为对应日期最后一秒
        Calendar calendar = Calendar.getInstance();
        // Moving the booked date to 23:59:59 keeps entries booked later that day within the
        // cut-off; milliseconds are left as they were.
        calendar.setTime(bookedDate);
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        bookedDate= calendar.getTime();

        // Every loaded scheme receives the same book type, account table, period type, org set,
        // booked date and amount flag from this query.
        for (ReciprocalScheme scheme: schemes){
            //回填必填查询条件
            scheme.setBookType(qParam.getBookType());
            scheme.setAccountTableId(accountTableId);
            scheme.setPeriodType(qParam.getPeriodType());

            // 指定往来科目、账簿类型、录入组织的组织
            scheme.setChildOrgs(childOrgs);

            // 回填非必填查询条件
            scheme.setBookedDate(bookedDate);
            scheme.setShowByamount(showbyamount);
        }

        return schemes;
    }

    // 模拟核销
    private DataSet doSimulateWriteOff(List<ReciprocalScheme> schemes) {
        //1、调用引擎获取模拟核算后的核销记录
        ReciprocalSimulateEngine engine = new ReciprocalSimulateEngine(schemes);
        // The engine's rows become the balance set. Later steps read its bizDate or expiredate,
        // amountbal or amountbalfor, currencylocal or currencyfor, assgrp and orgname columns.
        DataSet records = engine.run();
        return records;
    }

    //计算往来余额、未到期、过期
    private DataSet caculateDueDays(FilterInfo filterInfo, DataSet ds) {

        Boolean bShowByExpireDate = filterInfo.getBoolean("showbyexpiredate");
        //分析截止日期
        Date expireDate = filterInfo.getDate("expiredate");
        // The analysis date is truncated to midnight, with milliseconds untouched. It is then
        // formatted in the system time zone, which the datedif expression uses again when parsing.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expireDate);
        //将时分秒清零
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        expireDate= calendar.getTime();

        // With showbyexpiredate the rows age by due date; otherwise they age by business date.
        String dateField = bShowByExpireDate ? COLKEY_EXPIREDATE : COLKEY_BIZDATE;


        //计算相差多少天
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        InteTimeZone inteTimeZone =  InteTimeZone.getSysTimeZone();
        sdf.setTimeZone(inteTimeZone.getTimeZone());
        String strDate = sdf.format(expireDate);
        // diffday is the whole-day gap between the row's date and the analysis day. A positive
        // value counts as overdue and zero or below as undue, so an item dated exactly on the
        // analysis day is undue.
        String colVal = String.format("datedif(to_date(to_char(%s,'yyyy-MM-dd'),'yyyy-MM-dd','%s'),to_date('%s','yyyy-MM-dd','%s'),'D')",
                dateField,inteTimeZone.getTimeArea(), strDate,inteTimeZone.getTimeArea());
        DataSet dsRst = ds.addField(colVal, COLKEY_DIFFDAY);

        //分别计算未到期、过期
        String amountField = qParam.isSynCurrency() ? COLKEY_AMOUNTBAL : COLKEY_AMOUNTBALFOR;
        String currencyField = qParam.isSynCurrency() ? "currencylocal" : "currencyfor";
        dsRst = dsRst.addField(currencyField,COLKEY_CUR);
        dsRst = dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY, amountField), COLKEY_UNDUETOTAL);
        dsRst = dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY, amountField), COLKEY_OVERDUETOTAL);

        // The bucket columns need diffday and the chosen amount field, so they come after those
        // fields are added.
        dsRst = addOverDueColumns(dsRst, amountField);
        dsRst = addUnDueColumns(dsRst,amountField);

        // For each row, baltotal is unduetotal + overduetotal. Rows with both totals at 0 are
        // dropped.
        dsRst = dsRst.addField(String.format("%s+%s", COLKEY_UNDUETOTAL, COLKEY_OVERDUETOTAL), COLKEY_BALTOTAL);
        return dsRst.filter(String.format("%s!=0 or %s!=0", COLKEY_UNDUETOTAL, COLKEY_OVERDUETOTAL));
    }

    /**
     * For an undue range (a,b), the column takes the amount when b <= diffday <= a; the open range
     * (a,0) takes diffday <= a. For example, undue1=(-31,-60) catches diffday -45. Null ranges are
     * skipped.
     */
    private DataSet addUnDueColumns(DataSet dsRst, String amountField) {

        for (Map.Entry<String, Tuple<Integer, Integer>> entry : unDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            if (range == null) {
                continue;
            }

            //无下线
            if (range.item2 == 0) {
                dsRst = dsRst.addField(String.format("case when diffday<=%s then %s else 0 end", range.item1, amountField), colName);
            } else {
                dsRst = dsRst.addField(String.format("case when diffday<=%s and diffday>=%s then %s else 0 end", range.item1, range.item2, amountField), colName);
            }
        }

        return dsRst;

    }

    /**
     * Mirrors the undue logic for positive diffday: (31,60) catches diffday 45, and the open range
     * (61,0) catches 61 and above.
     */
    private DataSet addOverDueColumns(DataSet dsRst, String amountField) {
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : overDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            if (range == null) {
                continue;
            }

            //无上线
            if (range.item2 == 0) {
                dsRst = dsRst.addField(String.format("case when diffday>=%s then %s else 0 end", range.item1, amountField), colName);
            } else {
                dsRst = dsRst.addField(String.format("case when diffday>=%s and diffday<=%s then %s else 0 end", range.item1, range.item2, amountField), colName);
            }
        }

        return dsRst;
    }


    /**
     * Returns the balances unchanged when no group set exists. Otherwise it joins assgrp to
     * assisthg and keeps every balance column plus the assval columns. The inner join drops
     * balances whose group was filtered out; the export-all left join keeps them with null assist
     * values.
     */
    protected DataSet joinTwo(DataSet assistGroupSet, DataSet assistBalanceSet)
    {
        if ((!isShowAssgrp) || (assistGroupSet == null)) {
            return assistBalanceSet;
        }
        List<String> balanceSelList = GLUtil.getDataSetCols(assistBalanceSet);
        String[] balanceSel = balanceSelList.toArray(new String[0]);

        List<String> assistSelList = GLUtil.getDataSetCols(assistGroupSet);
        assistSelList.removeIf(x -> ASSISTHG.equalsIgnoreCase(x));
        String[] assistSel = assistSelList.toArray(new String[0]);

        if (!isExportAll) {
            return assistBalanceSet.join(assistGroupSet, JoinType.INNER)
                    .on(ASSGRP, ASSISTHG)
                    .select(balanceSel, assistSel)
                    .finish();
        }else{
            return assistBalanceSet.join(assistGroupSet, JoinType.LEFT)
                    .on(ASSGRP, ASSISTHG)
                    .select(balanceSel, assistSel)
                    .finish();
        }

    }



    /**
     * Both steps take column names from the set itself, so the bucket columns must already be
     * present.
     */
    private DataSet getResult(DataSet ds)
    {
        DataSet dsGroupBy = caculateDetailCol(ds);
        return caculateSubTotal(dsGroupBy);

    }

    //计算明细行
    private DataSet caculateDetailCol(DataSet ds)
    {
        // Groups by each assval column (only when dimensions apply), by currency, and by org when
        // shown. Columns ending in "total" or starting with overdue or undue are summed, and each
        // detail row is marked rowtype "1".
        List<String> groupFields = new ArrayList<String>();

        List<String> fields = GLUtil.getDataSetCols(ds);

        if(isShowAssgrp) {
            for (String field : fields) {
                if(field.startsWith(ASSVAL)) {
                    groupFields.add(field);
                }
            }
        }

        groupFields.add(COLKEY_CUR);

        if (qParam.showOrg) {
            groupFields.add(COLKEY_ORG);
        }

        List<String> sumFields = new ArrayList<>();

        for (String field: fields)
        {
            if (field.endsWith("total"))
            {
                sumFields.add(field);
            }else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE))
            {
                sumFields.add(field);
            }
        }

        DataSet dsRst = MulOrgQPRpt.gainSumSet(ds, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));

        return dsRst.addField("1", COLKEY_ROWTYPE);
    }

    //根据币别计算小计行
    private DataSet caculateSubTotal(DataSet ds)
    {
        // Produces one subtotal row per currency that sums the same amount columns. Every other
        // column except rowtype and currency is set to null, and rowtype becomes "2". For example,
        // detail rows with baltotal 100 and 50 in one currency give a subtotal of 150.
        String[] groupFields = new String[] {COLKEY_CUR};

        List<String> sumFields = new ArrayList<>();
        List<String> nullFields = new ArrayList<>();

        List<String> fields = GLUtil.getDataSetCols(ds);

        for (String field: fields)
        {
            if (field.endsWith("total"))
            {
                sumFields.add(field);
            }else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE))
            {
                sumFields.add(field);
            }else{
                //不是行类型、不是币别的字段要为空
                if (!(field.equals(COLKEY_ROWTYPE) || field.equals(COLKEY_CUR))) {
                    nullFields.add(field);
                }
            }
        }

        List<String> selectFields = new ArrayList<>();

        selectFields.add(COLKEY_CUR);
        selectFields.addAll(sumFields);

        // Works on a copy so ds can still be unioned with the subtotals afterwards.
        DataSet dsTmp =ds.copy().select(selectFields.toArray(new String[0]));

        DataSet sum = MulOrgQPRpt.gainSumSet(dsTmp, groupFields, sumFields.toArray(new String[0]));

        // The subtotal columns are selected in ds's field order so the union lines up.
        DataSet dsSubTotal = sum.addNullField(nullFields.toArray(new String[0])).addField("2", COLKEY_ROWTYPE);

        //字段顺序和明细数据一样
        return ds.union(dsSubTotal.select(fields.toArray(new String[0])));

    }

    /**
     * Orders by picked account (export-all only), currency, rowtype, the assval columns and org.
     * Putting rowtype right after currency places each currency's subtotal ("2") after its detail
     * rows ("1").
     */
    private DataSet sort(DataSet ds)
    {
        List<String> orderByString = new ArrayList<>();
        if (isExportAll) {
            orderByString.add(COLKEY_ACCOUNT);
        }
        orderByString.add(COLKEY_CUR);
        orderByString.add(COLKEY_ROWTYPE);

        List<String> cols = GLUtil.getDataSetCols(ds);

        for (String col: cols)
        {
            if (col.startsWith(ASSVAL))
            {
                orderByString.add(col);
            }
        }

        if (qParam.showOrg) {
            orderByString.add(COLKEY_ORG);
        }

        return ds.orderBy(orderByString.toArray(new String[]{}));
    }

    /**
     * Collects leaf master ids level by level below the given parents. Leaf children are kept, and
     * non-leaf children become the parents of a recursive call, which stops when a level has no
     * non-leaf children. The parents themselves are never included.
     */
    private Set<Long> getAllLeafAccount(Set<Long> parentMasterIds){
        Set<Long> masterIds= new HashSet();
        Set<Long> pmIds= new HashSet();
        DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
                "id, masterid,isleaf",
                new QFilter[]{new QFilter("parent.masterid", "in", parentMasterIds)}, null);
        Throwable e = null;
        try {
            for (Row row :dSet) {

                row.getLong("id");
                Long masterId = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if(isLeaf) {
                    masterIds.add(masterId);
                }else{
                    pmIds.add(masterId);
                }

            }
        } catch (Throwable queryError) {
            e = queryError;
            throw queryError;
        } finally {
            if (dSet != null) {
                if (e != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    dSet.close();
                }
            }
        }
        if(!pmIds.isEmpty()){
            masterIds.addAll(getAllLeafAccount(pmIds));
        }
        return masterIds;
    }

    /**
     * isExportAll becomes true only for QUERY_TYPE 1 and false only when the filter is null; any
     * other type leaves the field as it was.
     */
    private void setQueryType(FilterInfo filterInfo){
        if(null != filterInfo)
        {
            int queryType = filterInfo.getInt("QUERY_TYPE");

            if(queryType == 1)
            {
                isExportAll = Boolean.TRUE;
            }

        }else{
            isExportAll = Boolean.FALSE;
        }
    }

    /**
     * Creates the map and the key's set on demand; a leaf added twice under the same picked
     * account is kept once.
     */
    private void addAccoutToGroup(Long key,Long value)
    {
        if(null == accountGroup)
        {
            accountGroup = new HashMap<>();
        }

        Set<Long> valueList = accountGroup.get(key);
        if( null == valueList)
        {
            valueList = new HashSet<>();
            accountGroup.put(key,valueList);
        }

        valueList.add(value);
    }



}
