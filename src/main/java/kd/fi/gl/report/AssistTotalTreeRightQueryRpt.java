/*
 * Builds the rows of an assistance-dimension total report as a DataSet, one block for each
 * accounting period between the start and end period filters. query passes the dimension value
 * object to getAccountBalanceResult. That method records the flex dimensions in assistMap, works
 * out which assistance group ids to read, and for each period fetches balances through
 * getAccountBalance. It then groups and sums them by account (and by dimension values when
 * exporting) and appends one total row per period. Detail rows carry rowtype 1 and total rows
 * rowtype 2. getColumns adds leading dimension columns only in export mode, matching the dimension
 * columns kept in the data.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

public class AssistTotalTreeRightQueryRpt extends AbstractReportListDataPlugin {
    private static final String startPeriod = "startperiod";
    private static final String endPeriod = "endperiod";
    private static final String account = "account";
    private static final String assistTxt = "gl_assist_txt";
    private static final String assistDb = "gl_assist_bd";
    private static final String assistType = "bd_asstacttype";

    /**
     * Kind tags stored as the first element of each assistMap tuple; in this class only TYPE_TXT
     * is tested, and it makes resolveNullValHgId read gl_assist_txt.
     */
    private static final String TYPE_TXT = "type_txt";
    private static final String TYPE_BASE_STRING = "type_base_str";
    private static final String TYPE_BASE_LONG = "type_base_long";


    /**
     * 维度类型与多选框值
     */
    private Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>();
    /**
     * Names of the flex dimension fields used as extra grouping and output columns. It is filled
     * from the flex filter items and emptied again unless the report is exporting, so an empty
     * list means no dimension columns.
     */
    private List<String> assTypeSel = new ArrayList(4);

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        // With no dimension value object there is nothing to resolve, so a row-less DataSet with
        // only an accountid column is returned.
        if(obj == null){
            return createEmptyData();
        }
        DataSet dataSet = getAccountBalanceResult(filterInfo, obj);

        return dataSet;
    }

    private DataSet createEmptyData(){
        // One long column and zero rows give the caller a valid DataSet shape instead of null.
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"accountid"}, new DataType[]{DataType.LongType});
        DataSetBuilder builder = Algo.create("fi.gl.createEmptyData").createDataSetBuilder(meta);
        return builder.build();
    }

    /**
     * Builds the comma-separated balance select list: account, currency, account tree columns,
     * every amount column and assgrp as assgrpid. measureunit is appended only when units are
     * filtered or quantities shown, and the per-period selects rely on it being present in exactly
     * that case.
     */
    private String buildSelectField(FilterInfo filterInfo){
        StringBuilder sb = new StringBuilder();
        sb.append("account,currency,");
        sb.append("account.parent accountparent,");
        sb.append("account.level accountlevel,");
        sb.append("account.number accountnumber,");
        String accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        // Whatever field name GLUtil returns for the org is read as account.<field> and aliased
        // accountname, so later code can always refer to accountname.
        sb.append(String.format("account.%s accountname,", accountNameField));
        sb.append("beginqty,beginfor,beginlocal,debitqty,creditqty,debitfor,creditfor,debitlocal,creditlocal,"
            + "yeardebitqty,yeardebitfor,yeardebitlocal,yearcreditqty,yearcreditfor,yearcreditlocal,endqty,endfor,endlocal,"
            + "assgrp assgrpid");
        if (filterInfo.getDynamicObjectCollection("measureunits") != null || filterInfo.getBoolean("showqty")) {
            sb.append(",");
            sb.append("measureunit");
        }
        return sb.toString();
    }

    private DataSet getAccountBalanceResult(FilterInfo filterInfo, Object assistVal){
        // Must run first, because assistMap is filled here and is read by assToAssgrp and
        // resolveNullValHgId below.
        initAssist(filterInfo);
        for(FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()){
            String key = itemInfo.getPropName();
            assTypeSel.add(key);
        }
        // Outside export mode the dimension columns are dropped, so grouping below is by account
        // alone and no dimension values are output.
        if(!SubsiDiaryHelper.isExport(filterInfo)) assTypeSel.clear();

        List<Long> hgIds = new ArrayList<>(10);
        DataSet assTypeData = SubsiDiaryHelper.assToAssgrp(filterInfo, assistVal, this.assistMap);
        // copy() is iterated so that assTypeData itself stays usable for the later joins.
        for (Row row : assTypeData.copy()) {
            hgIds.add(row.getLong("hg"));
        }
        // True only when the lookup yielded a single group id of 0. For example, [0] gives true
        // while [0, 5] or [7] give false. In that case resolveNullValHgId rebuilds hgIds from
        // balances lacking the dimension values.
        boolean assFlag = hgIds.size() == 1 && hgIds.get(0) == 0L;

        String balanceSel = buildSelectField(filterInfo);
        // Balance rows for the whole filter, used only to narrow group ids in resolveHgIds and
        // resolveNullValHgId; the per-period figures come from getAccountBalance.
        DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel, null);
        boolean showLeafAccount = filterInfo.getBoolean("showleafaccount");
        DataSet endSet = null;
        // May replace assTypeData and refill hgIds in export-all mode; otherwise both come back
        // unchanged.
        assTypeData = resolveHgIds(filterInfo, hgIds, assTypeData, balanceData);

        // The cast requires assistVal to be a Map whenever assFlag is set.
        if(assFlag)  resolveNullValHgId((Map<String, Object>) assistVal, hgIds, assTypeData , balanceData);

        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filterInfo.getLong("org"), filterInfo.getLong("booktype"));
        long currLocal = book.getBaseCurrencyId();
        long startPeriodId = filterInfo.getLong("startperiod");
        long endPeriodId = filterInfo.getLong("endperiod");
        QFilter startFilter = new QFilter("id", ">=", startPeriodId);
        QFilter endFilter = new QFilter("id", "<=", endPeriodId);
        // Periods are picked by id range and restricted to the filter's period type, so ids inside
        // the range that belong to another period type are left out.
        QFilter typeFilter = new QFilter("periodtype", "=", filterInfo.getDynamicObject("periodtype").getLong("id"));
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[]{startFilter, endFilter, typeFilter});
        for (DynamicObject db : coll) {
            long periodId = db.getLong("id");
            // Each period is queried on its own, with start and end both set to that period, so
            // each block holds one period's balances.
            DataSet dataSet = getAccountBalance(filterInfo, balanceSel, hgIds, periodId);

            // Without quantities the balance has no measureunit column, so a constant 0L
            // measureunitid is added and both branches yield the same columns for grouping.
            // currLocal and periodId are inlined as constant columns.
            if (filterInfo.getDynamicObjectCollection("measureunits") == null && !filterInfo.getBoolean("showqty")) {
                dataSet = dataSet.select(new String[] {"account accountid", currLocal+" basecurrency","currency currencyid",periodId + " periodid",
                    "beginqty", "beginfor", "beginlocal","debitqty","creditqty", "debitfor", "creditfor", "debitlocal",
                    "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty",
                    "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal", "accountparent","accountlevel",
                    "accountnumber", "accountname", "assgrpid"})
                    .addField("0L", "measureunitid");
            } else {
                dataSet = dataSet.select(new String[] {"account accountid", currLocal+" basecurrency","currency currencyid",periodId + " periodid",
                    "measureunit measureunitid", "beginqty", "beginfor", "beginlocal", "debitqty", "creditqty",
                    "debitfor", "creditfor", "debitlocal", "creditlocal","yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty",
                    "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal", "accountparent", "accountlevel",
                    "accountnumber", "accountname", "assgrpid"});
            }

            List<String> assTypeList = new ArrayList<>();
            assTypeList.addAll(assTypeSel);
            String[] resultSel = assTypeList.toArray(new String[0]);
            List<String> sumFields = Arrays
                .asList("beginqty", "beginfor", "beginlocal", "debitqty", "creditqty", "debitfor", "creditfor",
                    "debitlocal", "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty",
                    "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal");
            // The keys give one output row per account, currency, period and unit. When exporting,
            // the dimension columns are appended, giving one row per combination of dimension
            // values.
            List<String> groupBy = new ArrayList<>(
                Arrays.asList("accountid", "basecurrency", "currencyid", "periodid", "measureunitid",
                    "accountparent", "accountlevel", "accountnumber", "accountname"));
            if(!assTypeSel.isEmpty()) {
                groupBy.addAll(assTypeSel);
            }
            if(!assTypeSel.isEmpty() && assTypeSel.size() != 0) {
                // The inner join keeps only balance rows whose assgrpid has a row in assTypeData,
                // and brings that row's dimension columns in as resultSel.
                GroupbyDataSet groupbyDataSet = dataSet
                    .join(assTypeData.copy(), JoinType.INNER).on("assgrpid", "hg")
                    .select(new String[] {"accountid", "basecurrency","currencyid",
                        "periodid", "measureunitid", "beginqty", "beginfor", "beginlocal","debitqty","creditqty", "debitfor", "creditfor", "debitlocal",
                        "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty",
                        "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal", "accountparent","accountlevel",
                        "accountnumber", "accountname"}, resultSel).finish()
                    .groupBy(groupBy.toArray(new String[0]));
                for (String field : sumFields) {
                    groupbyDataSet = groupbyDataSet.sum(field);
                }
                // Detail rows are tagged rowtype 1 to set them apart from the period total row,
                // which is tagged 2.
                dataSet = groupbyDataSet.finish().addField("1", "rowtype")
                    .orderBy(new String[] {"accountid"}).orderBy(new String[] {"accountnumber"});
            } else {
                GroupbyDataSet groupbyDataSet =  dataSet.select(new String[] {"accountid", "basecurrency","currencyid",
                    "periodid", "measureunitid", "beginqty", "beginfor", "beginlocal","debitqty","creditqty", "debitfor", "creditfor", "debitlocal",
                    "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty",
                    "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal","accountparent","accountlevel",
                    "accountnumber", "accountname"})
                    .groupBy(groupBy.toArray(new String[0]));
                for (String field : sumFields) {
                    groupbyDataSet = groupbyDataSet.sum(field);
                }
                dataSet = groupbyDataSet.finish().addField("1", "rowtype")
                    .orderBy(new String[] {"accountid"}).orderBy(new String[] {"accountnumber"});
            }

            // Fixes the column order so detail and total rows can be unioned. The total row is
            // built in this same order, followed by rowtype and the dimension columns.
            List<String> selField = new ArrayList<>(
                    Arrays.asList("accountid","basecurrency","currencyid","periodid","measureunitid","beginqty", "beginfor", "beginlocal",
                            "debitqty","creditqty", "debitfor", "creditfor", "debitlocal", "creditlocal", "yeardebitqty","yeardebitfor",
                            "yeardebitlocal","yearcreditqty", "yearcreditfor", "yearcreditlocal","endqty", "endfor","endlocal","accountparent",
                            "accountlevel","accountnumber","accountname"));
            selField.add("rowtype");
            selField.addAll(assTypeSel);
            dataSet = dataSet.select(selField.toArray(new String[0]));
            // Sorts by the dimension columns; with no dimension columns resultSel is empty.
            dataSet = dataSet.orderBy(resultSel);
            // Drops rows whose ending local balance is zero after grouping, so the total below
            // also leaves them out.
            if(filterInfo.getBoolean("balancezero")){
                dataSet = dataSet.filter("endlocal != 0.0");
            }
            DataSet totalDataSet;
            // When only leaf balances are shown, every row is summed into the total; otherwise
            // only rows with accountlevel 1 are summed, leaving lower-level rows out of it.
            if(showLeafAccount) totalDataSet = dataSet.copy();
            else totalDataSet = dataSet.copy().filter("accountlevel = 1");

            // Key columns for the total row: accountid and currencyid are forced to 0, and
            // periodid is kept for the join below.
            DataSet totalKeySet = totalDataSet.select(new String[]{"0L accountid","basecurrency","0L currencyid","periodid","measureunitid" });

            // One row of local sums per period. Only local amounts are summed, and the total row
            // sets quantities and foreign amounts to 0 or null.
            DataSet totalSumSet = totalDataSet.groupBy(new String[]{"periodid"})
                    .sum("beginlocal").sum("debitlocal").sum("creditlocal").sum("yeardebitlocal")
                    .sum("yearcreditlocal").sum("endlocal").finish();

            // Every key row joins the same period sum, so top(1) keeps a single total row. Begin
            // and end local come out null, while debit, credit and the year debit and credit
            // columns carry the sums.
            DataSet totalRow = totalKeySet.join(totalSumSet, JoinType.INNER)
                    .on("periodid", "periodid")
                    .select(new String[]{"accountid", currLocal+" basecurrency", "currencyid","periodid","measureunitid", },
                            new String[]{"0 beginqty", "null beginfor", "null beginlocal", "0 debitqty", "0 creditqty", "null debitfor",
                                    "null creditfor", "debitlocal", "creditlocal", "0 yeardebitqty", "null yeardebitfor", "yeardebitlocal",
                                    "0 yearcreditqty", "null yearcreditfor", "yearcreditlocal", "0 endqty", "null endfor", "null endlocal",
                                    "0L accountparent", "0 accountlevel", "null accountnumber", "null accountname"})
                    .finish().addField("2", "rowtype")
                    .top(1);

            // Each dimension column is given a null value so the total row has the same columns as
            // the detail rows for the union.
            List<String> newSel = ReportUtils.getDataSetCols(totalRow);
            if (!assTypeSel.isEmpty()) assTypeSel.forEach(x -> newSel.add("null " + x));
            totalRow = totalRow.select(newSel.toArray(new String[0]));

            // Within a period, detail rows come before the total row, and each period block is
            // appended to endSet in the order the periods were queried.
            DataSet periodSet = dataSet.union(totalRow);
            if(endSet == null){
                endSet = periodSet;
            }else {
                endSet = endSet.union(periodSet);
            }

        }

        // When non-leaf accounts are included, rows deeper than the chosen level are dropped; for
        // example, level "2" keeps levels 1 and 2. Total rows have accountlevel 0 and always pass.
        // If no period matched, endSet stays null and null is returned.
        String level = filterInfo.getString("accountlevel");
        if(!showLeafAccount && endSet != null){
            endSet = endSet.filter("accountlevel <="+Integer.valueOf(level));
        }

        return endSet;
    }

    /**
     * Rebuilds hgIds as the group ids of balance rows that have no value for any dimension named
     * in assistVal. For each dimension, its value table (gl_assist_txt for text dimensions,
     * gl_assist_bd otherwise) is left-joined on group id, and only rows with a null value are
     * kept. Each later dimension joins onto the previous result, so a group survives only if every
     * dimension is missing. An empty assistVal leaves dataAccount null and raises a business
     * error.
     */
    private void resolveNullValHgId(Map<String, Object> assistVal, List<Long> hgIds, DataSet assTypeData, DataSet balanceData){
        hgIds.clear();
        DataSet dataAccount = null;
        for(String flex : assistVal.keySet()){
            String selectFields = "assval " + flex + ", hg";
            String entityName = assistDb; //默认维度类型为基础资料
            // A zero assval counts as no value; text dimensions compare against the character '0'
            // instead.
            QFilter fnotZero = new QFilter("assval", "!=", 0);
            QFilter filter = new QFilter("asstype", "=", flex);
            // assistMap must already hold every key of assistVal, or tuple is null here.
            Tuple2<String, Set<Object>> tuple = assistMap.get(flex);
            if(TYPE_TXT.equals(tuple.t1)){
                entityName = assistTxt;
                fnotZero = new QFilter("assval", "!=", '0');
            }
            DataSet assSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.assToAssgrp", entityName,
                selectFields, new QFilter[]{fnotZero,filter}, null);

            if(dataAccount == null){
                dataAccount = (balanceData.copy().join(assSet, JoinType.LEFT)
                    .on("assgrpid","hg")
                    .select(new String[]{"assgrpid" , flex})
                ).finish().filter(flex + " is null");
            }else{
                dataAccount = (dataAccount.copy().join(assSet, JoinType.LEFT)
                    .on("assgrpid","hg")
                    .select(new String[]{"assgrpid" , flex})
                ).finish().filter(flex + " is null");
            }
        }
        if(dataAccount == null){
            throw new KDBizException(ResManager.loadKDString("未设置维度类型，不支持查询。", "SubsiDiaryRightQueryRpt_4", GLApp.instance.reportModule()));
        }

        for(Row row : dataAccount){
            hgIds.add(row.getLong("assgrpid"));
        }
    }

    /**
     * Only in export-all mode, joins balance rows to the resolved dimension rows on group id. The
     * join is inner when some flex item has a non-empty value set and left otherwise, so an
     * unfiltered export keeps balances whose group has no dimension row. The result's key is
     * renamed hg and deduplicated by grouping on all columns, and hgIds is refilled from it.
     */
    private DataSet resolveHgIds(FilterInfo filterInfo, List<Long> hgIds, DataSet assTypeData , DataSet balanceData){
        if(SubsiDiaryHelper.isExportAll(filterInfo)){
            List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
            boolean hasFilter = false;
            for(FilterItemInfo itemInfo : fItemInfos){
                // A flex item counts as a filter only when its value is a non-empty HashSet.
                if(StringUtils.isNotBlank(itemInfo.getValue()) && itemInfo.getValue() instanceof HashSet && ((HashSet<?>)itemInfo.getValue()).size() > 0){
                    hasFilter = true;
                }
            }
            JoinType type;
            type = hasFilter ? JoinType.INNER : JoinType.LEFT;
            List<String> fileds  = SubsiDiaryHelper.getSetField(assTypeData);
            // hg is dropped from the right side because assgrpid, renamed to hg, supplies the key.
            fileds.removeIf(x -> x.equalsIgnoreCase("hg"));
            assTypeData = balanceData.copy().join(assTypeData, type).on("assgrpid", "hg")
                .select(new String[]{"assgrpid hg"}, fileds.toArray(new String[0])).finish();
            hgIds.clear();
            List<String> assList = ReportUtils.getSetField(assTypeData);
            assTypeData = assTypeData.groupBy(assList.toArray(new String[0])).finish();
            for (Row row : assTypeData.copy()) {
                hgIds.add(row.getLong("hg"));
            }
        }
        return assTypeData;
    }

    /**
     * Records each flex filter item's dimension kind and selected values in assistMap. An item is
     * text when its dimension type has no backing entity; otherwise it is string or long,
     * depending on the type of that entity's primary key.
     */
    private void initAssist(FilterInfo filter) {
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            String entityId = fillAssistTypeName(propName);
            // The value is cast to HashSet, so a flex item holding another type fails here.
            Set<Object> value = (HashSet<Object>)filterItemInfo.getValue();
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
        }
    }

    /**
     * Looks up the dimension type by its flex field. valuetype "1" uses the entity named in
     * valuesource, "2" uses bos_assistantdata_detail, and anything else returns null, which
     * initAssist treats as text.
     */
    private String fillAssistTypeName(String propName){
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject queryOne = QueryServiceHelper.queryOne(assistType, "name,valuesource,valuetype", new QFilter[]{qFilter});
        String val = queryOne.getString("valuetype");
        String entityId = null;
        switch (val) {
            case "1":
                entityId = queryOne.getString("valuesource");
                break;
            case "2":
                entityId = "bos_assistantdata_detail";
                break;
            default:
                break;
        }
        return entityId;
    }

    /**
     * Reads one period's balances for the filter's org and book type, narrowed by accounts, group
     * ids, units and currency. For base currency, rows are summed by account, group and period
     * (and unit), and foreign amounts become 0 with currency 0L.
     */
    private DataSet getAccountBalance(FilterInfo filterInfo, String balanceSel, List<Long> assrgIds, long periodId) {

        long orgId = filterInfo.getLong("org");
        long bookTypeId = filterInfo.getLong("booktype");
        // Book type 0 means none was chosen; the org's default book is used when one exists, and
        // otherwise 0 is passed on.
        if (bookTypeId == 0L) {
            AccountBookInfo defaultBook =
                AccSysUtil.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null)
                bookTypeId = defaultBook.getBookTypeId();
        }

        QueryParam param = new QueryParam();

        QFilter faccount = null;
        // Selected accounts are widened to every account sharing their masterid, then intersected
        // with the accounts carrying the flex dimensions. Without a selection, the flex accounts
        // alone are used.
        if (filterInfo.getDynamicObjectCollection("account") != null) {
            DynamicObjectCollection accountCol = filterInfo.getDynamicObjectCollection("account");
            HashSet<Long> masterIds = new HashSet<Long>();
            for (DynamicObject accObj : accountCol) {
                masterIds.add(accObj.getLong("id"));
            }
            HashSet<Long> acctIds = acctMasterIDToID(masterIds);
            acctIds.retainAll(getAccIds(filterInfo));
            faccount = new QFilter("id", "in", acctIds);
            param.setAccountFilter(faccount);
        } else {
            Set<Long> accIds = getAccIds(filterInfo);
            faccount = new QFilter("id", "in", accIds);
            param.setAccountFilter(faccount);
        }

        // When assrgIds is null, no group id restriction is set on the param.
        if (assrgIds != null)
            param.setAssGrpIds(new HashSet<>(assrgIds));

        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<>();
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }
            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }
        String currencyVal = filterInfo.getString("currency");
        // Any value other than the two keywords is read as a currency id string, so "7" becomes
        // 7L; a non-numeric value throws NumberFormatException.
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            long currencyId = Long.parseLong(filterInfo.getString("currency"));
            param.setCurrencyIds(new Long[] {currencyId});
        }
        param.setOnlyLeafAcctBal(filterInfo.getBoolean("showleafaccount"));
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        // Account versions are resolved at the end period for every period queried.
        param.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));

        DataSet balanceData = BalanceQueryExecutor.getInstance()
                .getBalance(balanceSel, new Long[] {orgId}, bookTypeId, filterInfo.getLong("accounttable"), periodId, periodId, param)
                .addField(String.valueOf(periodId), "period");
        boolean isBaseCurrency = "basecurrency".equals(currencyVal);
        if (isBaseCurrency) {
            boolean isHasMeasure = filterInfo.getDynamicObjectCollection("measureunits") != null || filterInfo.getBoolean("showqty");
            List<String> groupStr = new ArrayList<>();
            groupStr.add("account");
            groupStr.add("accountparent");
            groupStr.add("accountlevel");
            groupStr.add("accountnumber");
            groupStr.add("accountname");
            groupStr.add("assgrpid");
            groupStr.add("period");
            // The select lists are the static arrays near the end of the class; the measure
            // variant also carries measureunit.
            String[] selectStr = selFieldBase;
            if (isHasMeasure) {
                groupStr.add("measureunit");
                selectStr = selFieldMeasure;
            }
            long accountTable = filterInfo.getLong("accounttable");
            QFilter accountTableFilter = new QFilter("accounttable", "=", accountTable);
            // Accounts of the chosen account table, joined back on id after summing.
            DataSet accountDataSet = QueryServiceHelper.queryDataSet("gl.AssistTotalRightQueryRpt.groupSumAccount",
                    "bd_accountview", "id,number accountnumber,parent accountparent,level accountlevel",
                    new QFilter[]{accountTableFilter}, null);
            DataSet balanceSum = balanceData.copy().groupBy(groupStr.toArray(new String[]{"1"}))
                    .sum("beginqty").sum("beginlocal").sum("debitqty").sum("creditqty").sum("debitlocal").sum("creditlocal")
                    .sum("yeardebitqty").sum("yeardebitlocal").sum("yearcreditqty").sum("yearcreditlocal").sum("endqty").sum("endlocal").finish();
            return balanceSum.copy().join(accountDataSet.copy(), JoinType.INNER).on("account", "id").select(selectStr).finish();
        }
        return balanceData;
    }

    /**
     * Returns every account id sharing a masterid with any given id, using two queries on
     * bd_accountview. Null or empty input gives an empty set.
     */
    private HashSet<Long> acctMasterIDToID(HashSet<Long> ids) {
        HashSet<Long> masterIds = new HashSet<Long>();
        if (null != ids && !ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DataSet masterSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "masterid",
                new QFilter[] {filter}, null);
            for (Row row : masterSet) {
                long masterId = row.getLong("masterid");
                masterIds.add(masterId);
            }
            HashSet<Long> acctIds = new HashSet<Long>();
            QFilter mFilter = new QFilter("masterid", "in", masterIds);
            DataSet accSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id",
                new QFilter[] {mFilter}, null);
            for (Row row : accSet) {
                long accId = row.getLong("id");
                acctIds.add(accId);
            }
            return acctIds;
        } else {
            return masterIds;
        }
    }

    /**
     * Account ids for the org and account table that qualify under the filter's flex dimension
     * names as of the end period, computed by ReportUtils.
     */
    private Set<Long> getAccIds(FilterInfo filterInfo) {
        List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
        Set<String> flexField = new HashSet<String>(8);
        for (FilterItemInfo info : fItemInfos) {
            flexField.add(info.getPropName());
        }
        // 按核算维度过滤科目id
        long accountTable = filterInfo.getLong("accounttable");
        long orgID = filterInfo.getLong("org");
        Set<Long> acctIds = ReportUtils.getAccIdsByFlexFields(Collections.singletonList(orgID), accountTable,
            flexField, filterInfo.getLong("endperiod"));
        return acctIds;
    }

    /**
     * Base-currency select list: quantities and local amounts come from the summed left side,
     * every foreign amount is 0, and currency is 0L.
     */
    private static final String[] selFieldBase =
        new String[] {"left.beginqty beginqty", "0 beginfor", "left.beginlocal beginlocal",
            "left.debitqty debitqty", "left.creditqty creditqty", "0 debitfor", "0 creditfor",
            "left.debitlocal debitlocal", "left.creditlocal creditlocal", "left.yeardebitqty yeardebitqty",
                "0 yeardebitfor", "left.yeardebitlocal yeardebitlocal",
                "left.yearcreditqty yearcreditqty", "0 yearcreditfor", "left.yearcreditlocal yearcreditlocal",
                "left.endqty endqty", "0 endfor", "left.endlocal endlocal", "0L currency",
            "left.account account", "left.period period", "accountparent", "accountlevel", "accountnumber",
            "accountname", "assgrpid"};
    /**
     * Same as selFieldBase, with the summed measureunit added before assgrpid.
     */
    private static final String[] selFieldMeasure = new String[] {"left.beginqty beginqty",
        "0 beginfor", "left.beginlocal beginlocal", "left.debitqty debitqty", "left.creditqty creditqty",
        "0 debitfor", "0 creditfor", "left.debitlocal debitlocal", "left.creditlocal creditlocal",
            "left.yeardebitqty yeardebitqty", "0 yeardebitfor", "left.yeardebitlocal yeardebitlocal",
        "left.yearcreditqty yearcreditqty", "0 yearcreditfor", "left.yearcreditlocal yearcreditlocal",
            "left.endqty endqty", "0 endfor", "left.endlocal endlocal", "0L currency",
            "left.account account", "left.period period", "accountparent", "accountlevel", "accountnumber",
            "accountname", "left.measureunit measureunit", "assgrpid"};

    private QFilter getLeftFilter(Object obj, String key){
        QFilter filter = null;
        if(obj instanceof DynamicObject){
            DynamicObject dyo = (DynamicObject) obj;
            filter = new QFilter("assval", "=", dyo.get(key + "_id"));
        }else{
            Map<String , Object>param = (Map<String, Object>) obj;
            if((param.get(key) instanceof Long) || (param.get(key) instanceof String))
                filter = new QFilter("assval", "=", param.get(key));
            else if((param.get(key) instanceof List) || (param.get(key) instanceof Set))
                filter = new QFilter("assval", "in", param.get(key));
        }

        return filter;
    }

    /**
     * The parent columns are built first. In export mode, dimension columns from SubsiDiaryHelper
     * are put in front of them, matching the dimension columns kept in the data.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        super.getColumns(columns);
        FilterInfo filterInfo = getQueryParam().getFilter();
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            return addLeftColumn(columns, filterInfo);
        }
        return columns;
    }

    private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
        List<AbstractReportColumn> leftColumns = new ArrayList<>();
        SubsiDiaryHelper.createAccountancyTypeColumns(leftColumns, filterInfo);
        // Inserting at index 0 makes the dimension columns lead each row.
        columns.addAll(0, leftColumns);
        return columns;
    }

}
