/*
 * Report data plugin for the subsidiary ledger (明细分类账). query delegates to execute, which rebuilds
 * qpRpt from the filter and narrows accounts to the selected row when one is given. It then
 * creates a SubLedgerReportQuery and a collector, adds the voucher selector, and seeds beginning
 * values from the balance selectors. The profit-and-loss voucher selector is added only when
 * isSubstractPL is set, and the collector's finished DataSet is returned. When the exportexcel
 * flag is set, each account is remapped to the account version valid at the end period's end date.
 * getColumns hides columns from the flags stored in qpRpt, so it uses the state left by the last
 * execute on this instance.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 明细分类账插件
 *
 */
public class SubLedgerQueryRpt extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(SubLedgerQueryRpt.class);

    /**
     * Set by each execute and read later by getColumns to decide which columns are hidden.
     */
    private QueryParamRpt qpRpt;

    private static final String CUSTOMSORTENTRY = "customsortentry";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        try {
            return execute(reportQueryParam, obj);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 执行
     */
    private DataSet execute(ReportQueryParam reportQueryParam, Object obj) {
        this.qpRpt = new QueryParamRpt(reportQueryParam.getFilter());
        qpRpt.setShowAssist(true);//明细分类账 强制分录上显示核算维度
        // A null or collection argument means a full export; otherwise obj is a single account row
        // with masterid, number and id.
        if (obj == null || obj instanceof DynamicObjectCollection) {
            qpRpt.setExportAll(true);//如果是全部导出
        } else {
            DynamicObject dyn = (DynamicObject) obj;
            Set<Long> masterIdSet = new HashSet<>();
            Set<String> numberSet = new HashSet<>();
            masterIdSet.add(dyn.getLong("masterid"));
            numberSet.add(dyn.getString("number"));
            Set<Long> filterMSet = qpRpt.getMasterIdSet();
            DynamicObjectCollection accountDyos = reportQueryParam.getFilter().getDynamicObjectCollection("account");
            // With no account filter the set is empty, so the leaf lookup below starts from no
            // numbers.
            Set<String> filterNumSet = accountDyos == null ? new HashSet<>() : accountDyos.stream().map(dyo -> dyo.getString("number")).collect(Collectors.toSet());
            // With accounts already in the filter, the query keeps only leaf accounts under both
            // the selected row and the filter. For example, if the row expands to {1,2,3} and the
            // filter to {2,3,4}, the result is accounts {2,3} with their master ids.
            if (filterMSet != null && !filterMSet.isEmpty()) {
                //当加载选中的科目时，选择的会计科目集合，筛选项中的科目号码，非明细科目会影响到查询的明细科目
                Long orgID = (Long) qpRpt.getOrgs().get(0);
                //展开分组的全部明细科目
                Map<Long, Long> leftTreeMap = RptUtil.getAllLeafAccountByNums(numberSet, qpRpt.getAccountTable(), orgID, null);
                //展开筛选项科目的全部明细科目
                Map<Long, Long> filterMap = RptUtil.getAllLeafAccountByNums(filterNumSet, qpRpt.getAccountTable(), orgID, null);
                //求交集
                Set<Long> leftTreeIds = leftTreeMap.keySet();
                // Keys come from one map, so toMap cannot hit a duplicate key here.
                Map<Long, Long> acctID2MIDMap = filterMap.entrySet().stream().filter(x -> leftTreeIds.contains(x.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                Set<Long> mid = new HashSet<>(acctID2MIDMap.values());
                List<Long> ids = new ArrayList<>(acctID2MIDMap.keySet());
                qpRpt.setAccountList(ids);
                qpRpt.setMasterIdSet(mid);
            } else {
                // With no account filter, the query is limited to the single selected account and
                // its master id.
                List<Long> accIdList = new ArrayList<>();
                accIdList.add(dyn.getLong("id"));
                qpRpt.setAccountList(accIdList);
                qpRpt.setMasterIdSet(masterIdSet);
            }
        }
        // 明细账联查凭证需要传递凭证过滤条件过来
        QFilter voucherFilter = reportQueryParam.getFilter().getCommFilter("gl_voucher");
        // 查询会计科目表的自定义字段排序
        List<Object> sortEntry = (List<Object>) (reportQueryParam.getFilter().getOtherEntryFilter().get(CUSTOMSORTENTRY));
        SubLedgerReportQuery reportQuery = new SubLedgerReportQuery(qpRpt, sortEntry);
        // For a full export or print from the list, the first selected object is used.
        if (obj instanceof DynamicObjectCollection) { // 如果是列表上面的全部导出打印
            reportQuery.setSelObj(((DynamicObjectCollection) getSelectedObj()).get(0));
        } else {
            reportQuery.setSelObj((DynamicObject) getSelectedObj());
        }
        SubLedgerCollector collector = new SubLedgerCollector(reportQuery);
        collector.addSelector(new SubLedgerVouSelector(reportQuery, voucherFilter));

        SubLedgerBalSelector balSelector = new SubLedgerBalSelector(reportQuery);
        SubLedgerBalLogSelector balLogSelector = new SubLedgerBalLogSelector(reportQuery);
        ISelector[] selectors;
        // With isSubstractPL, the initial-balance selector joins the balance and balance-log
        // selectors that supply beginning values.
        if(qpRpt.isSubstractPL()) {
            SubLedgerInitBalSelector initbalSelector = new SubLedgerInitBalSelector(reportQuery);
            selectors =  new ISelector[]{balSelector, balLogSelector, initbalSelector};
        }else {
            selectors = new ISelector[]{balSelector, balLogSelector};
        }
        collector.initBeginValue(selectors);
        if(qpRpt.isSubstractPL()) {
            collector.initPlValue(new SubLedgerPLVouSelector(reportQuery,voucherFilter));
        }
        boolean isExportAllOrPrint = reportQueryParam.getFilter().getBoolean("exportexcel");
        return isExportAllOrPrint ? transferAccountOnEndPeriod(reportQueryParam.getFilter(),collector.finish()) : collector.finish(); // 明细分类账
    }

    /**
     * Loads the chart accounts of the filter's account table in the org that are valid on the end
     * period's end date. It joins them to report rows on account = masterid and writes the account
     * id back into account. Rows are sorted by account number, the number is dropped, and account
     * is copied into accountcolumn.
     */
    private DataSet transferAccountOnEndPeriod(FilterInfo filterInfo,DataSet reportData){
        String accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        QFilter baseDataF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",filterInfo.getLong("org"));
        QFilter acctTableF = new QFilter("accounttable","=",filterInfo.getLong("accounttable"));
        //期间结束时间，数据集时间已处理，此处添加时间过滤无太大意义，为避免科目变化未记录，还是加上
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(filterInfo.getLong("endperiod"), "bd_period");
        QFilter dateFilter = new QFilter("startdate","<=",period.getDate("enddate"));
        // An account is valid when its date range covers the end date: it starts on or before it
        // and ends on or after it.
        dateFilter.and(new QFilter("enddate",">=",period.getDate("enddate")));
        QFilter[] filters = new QFilter[]{baseDataF, dateFilter,acctTableF};
        DataSet acctInfoDS = QueryServiceHelper.queryDataSet(this.getClass() + ".acctQueryWithPeriodF", "bd_accountview", "masterid," +
                " id, number," + accountNameField, filters, null);

        List<String> reportDataSelector = GLUtil.getDataSetCols(reportData);
        // The report's own account column is dropped so the joined "id account" supplies that
        // name.
        reportDataSelector.removeIf(field -> "account".equals(field));

        return reportData.join(acctInfoDS).on("account", "masterid").select(reportDataSelector.toArray(new String[0])
                , new String[]{"id account", "number accountnumber", accountNameField + " accountname"}).finish().orderBy(new String[]{"accountnumber"})
                .removeFields("accountnumber").addField("account","accountcolumn");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Flattens column groups so hiding works on leaf columns at any depth.
        List<ReportColumn> list = getAllReportColumns(columns);
        for (ReportColumn column : list) {
            String fieldKey = column.getFieldKey();
            // Any other key keeps the visibility it already has.
            switch (fieldKey) {
                case "measureunit":
                    column.setHide(!qpRpt.isShowQty());
                    break;
                case "endqty":
                case "endprice":
                    column.setHide(!qpRpt.isShowSumQty());
                    break;
                case "opacctname":
                case "opassgrp":
                    column.setHide(!qpRpt.isShowOpAccount());
                    break;
                case "debitrpt":
                case "creditrpt":
                case "endrpt":
                    column.setHide(!qpRpt.isShowRpt());
                    break;
                default:
            }
        }
        // Adds a hidden text column for fentryid, the entry-id alias the selectors use, after the
        // existing top-level columns.
        columns.add(createVentryColumn());
        return columns;
    }

    private ReportColumn createVentryColumn() {
        ReportColumn ventryColumn = new ReportColumn();
        ventryColumn.setHide(true);
        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        return ventryColumn;
    }

    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        // Only ReportColumn and ReportColumnGroup are handled; any other column type is skipped.
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(getAllReportColumns(group.getChildren()));
            }
        }
        return list;
    }

}
