/*
 * Holds the query state for the subsidiary ledger report. From the report parameters it builds the
 * row layout and the grouping and summing schemas used for daily, period, year and opening-period
 * totals. The constructor fixes the order of setup: first the row layout, because getDataSchema
 * reads it through getRowMeta, then the output index, then the schemas. Amount columns come as
 * debit, credit and end triples for each amount kind, and a triple is added only when its
 * parameter flag is on. The object also carries state that the row functions share: an account map
 * set by callers, a voucher-type cache built on first use, and a voucher display limit read from a
 * system property.
 */
package kd.fi.gl.report.subledger;

import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.AbstractAccReportQuery;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.util.GLUtil;

public class SubLedgerReportQuery extends AbstractAccReportQuery {

    private RowMeta rowMeta;
    private SubLedgerOutPutIndex opIndex;
    private DataSchema dailySchema;

    private DataSchema periodSchema;
    private DataSchema yearSchema;
    private List<Object> sortEntry;
    private DataSchema beginPeriodSchema;
    private DynamicObject selObj;

    /**
     * sortEntry is only stored for getSortEntry. initSumSchema must run after initRowMeta, because
     * every schema it builds reads getRowMeta.
     */
    public SubLedgerReportQuery(QueryParamRpt qpRpt, List<Object> sortEntry) {
        super(qpRpt);
        this.rowMeta = initRowMeta();
        this.sortEntry = sortEntry;
        this.opIndex = new SubLedgerOutPutIndex(this);
        this.initSumSchema();
    }

    /**
     * The period, year and begin-period schemas each come from a separate getSchema call with the
     * same grouping. Only the daily schema also groups by bookeddate.
     */
    private void initSumSchema() {
        this.dailySchema = getSchemaDaily();
        this.periodSchema = this.getSchema();
        this.yearSchema = this.getSchema();
        this.beginPeriodSchema = this.getSchema();
    }

    /**
     * The export-all variant puts account first, so totals stay split per account when several
     * accounts are exported together.
     */
    private static final String[] dailyExportGrp = {"account", "currency", "period", "bookeddatestr", "rowtype", "bookeddate", "rowindex"};

    private static final String[] dailyGrp = {"currency", "period", "bookeddatestr", "rowtype", "bookeddate", "rowindex"};

    private DataSchema getSchemaDaily() {
        return getDataSchema(this.qpRpt.isExportAll() ? dailyExportGrp : dailyGrp, this.getSumBy());
    }

    /**
     * Copies the names into an ArrayList because the list from Arrays.asList has a fixed size.
     * When summed quantities are shown, grp becomes currency, period, bookeddatestr, rowtype,
     * rowindex, measureunit.
     */
    private String[] addMeasureunit(String[] munGrp) {
        List<String> grpList = new ArrayList<>(Arrays.asList(munGrp));
        if (qpRpt.isShowSumQty()) grpList.add("measureunit");
        return grpList.toArray(new String[0]);
    }

    private static final String[] exportGrp = {"account", "currency", "period", "bookeddatestr", "rowtype", "rowindex"};
    private static final String[] grp = {"currency", "period", "bookeddatestr", "rowtype", "rowindex"};

    private Map<Long, Long> acctID2MIDMap;
    private LoadingCache<Long, DynamicObject> vchTypeCache;

    private DataSchema getSchema() {
        return getDataSchema(this.qpRpt.isExportAll() ? exportGrp : grp, this.getSumBy());
    }

    /**
     * Unlike the stored period, year and begin-period schemas, this computes a schema from the
     * current parameters on each call.
     */
    public DataSchema getSchema2() {
        return getDataSchema(this.qpRpt.isExportAll() ? exportGrp : grp, this.getSumBy());
    }

    /**
     * Expands the debit#,credit#,end# template once for each amount kind, in the order foreign,
     * local, report, quantity, and local is always included. For example, with the currency query
     * on and the other flags off, the names are debitfor, creditfor, endfor, debitlocal,
     * creditlocal, endlocal.
     */
    protected String[] getSumBy() {
        String str = "";
        if (this.qpRpt.isQueryCurrency()) str += "," + getAmountField().replace("#", "for");
        str += "," + getAmountField().replace("#", "local");
        if (this.qpRpt.isShowRpt()) str += "," + getAmountField().replace("#", "rpt");
        if (this.qpRpt.isShowSumQty()) str += "," + getAmountField().replace("#", "qty");
        return str.split(",");
    }

    private String getAmountField() {
        return "debit#,credit#,end#";
    }

    /**
     * Every schema built here passes its grouping through addMeasureunit and uses this query's row
     * meta, so rowMeta must already be set.
     */
    protected DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(this.addMeasureunit(groupBy), sumBy, this.getRowMeta());
    }

    /**
     * Field order here fixes the column positions, so the position of any later field depends on
     * which of the optional blocks below are on.
     */
    private RowMeta initRowMeta() {
        List<Field> fieldList = new ArrayList<>(16);
        fieldList.add(new Field("account", DataType.LongType));

        fieldList.add(new Field("bookeddate", DataType.DateType));
        fieldList.add(new Field("bookeddatestr", DataType.StringType));
        fieldList.add(new Field("bizdate", DataType.DateType));
        fieldList.add(new Field("voucherno", DataType.StringType));
        fieldList.add(new Field("localrate", DataType.BigDecimalType));
        fieldList.add(new Field("desc", DataType.StringType));
        fieldList.add(new Field("rowtype", DataType.StringType));
        fieldList.add(new Field("rowindex", DataType.StringType));
        fieldList.add(new Field("voucherid", DataType.LongType));// 凭证id
        fieldList.add(new Field("fentryid", DataType.LongType));// 凭证分录id
        fieldList.add(new Field("entrydc", DataType.StringType));// 1-借 2-贷

        if (this.qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("currency", DataType.LongType));
        }

        if (this.qpRpt.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }

        // The measureunit column follows isShowQty here, while addMeasureunit groups by
        // measureunit under isShowSumQty.
        if (this.qpRpt.isShowQty()) {
            fieldList.add(new Field("measureunit", DataType.LongType));
        }

        // 本位币金额字段
        fieldList.add(new Field("debitlocal", DataType.BigDecimalType));
        fieldList.add(new Field("creditlocal", DataType.BigDecimalType));
        fieldList.add(new Field("endlocal", DataType.BigDecimalType));

        // 原币金额字段
        if (this.qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("debitfor", DataType.BigDecimalType));
            fieldList.add(new Field("creditfor", DataType.BigDecimalType));
            fieldList.add(new Field("endfor", DataType.BigDecimalType));
        }

        // 数量字段
        if (this.qpRpt.isShowQty()) {
            fieldList.add(new Field("debitqty", DataType.BigDecimalType));
            fieldList.add(new Field("creditqty", DataType.BigDecimalType));
            fieldList.add(new Field("endqty", DataType.BigDecimalType));
        }

        // 价格字段
        if (this.qpRpt.isShowPrice()) {
            fieldList.add(new Field("debitprice", DataType.BigDecimalType));
            fieldList.add(new Field("creditprice", DataType.BigDecimalType));
            fieldList.add(new Field("endprice", DataType.BigDecimalType));
        }


        // 报表币字段
        if (this.qpRpt.isShowRpt()) {
            fieldList.add(new Field("debitrpt", DataType.BigDecimalType));
            fieldList.add(new Field("creditrpt", DataType.BigDecimalType));
            fieldList.add(new Field("endrpt", DataType.BigDecimalType));
        }

        fieldList.add(new Field("period", DataType.LongType));

        if (this.qpRpt.isShowOpAccount()) {
            fieldList.add(new Field("opaccount", DataType.LongType));
            fieldList.add(new Field("opassgrp", DataType.LongType));
        }

        fieldList.add(new Field("accountseq", DataType.IntegerType));// 排序字段

        fieldList.add(new Field("vtnumber", DataType.StringType));
        fieldList.add(new Field("billno", DataType.StringType));

        fieldList.add(new Field("nozero", DataType.StringType));

        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    @Override
    public SubLedgerOutPutIndex getOutPutIndex() {
        return this.opIndex;
    }

    public DataSchema getDailySchema() {
        return dailySchema;
    }

    public DataSchema getPeriodSchema() {
        return periodSchema;
    }

    public DataSchema getYearSchema() {
        return yearSchema;
    }

    public DataSchema getBeginPeriodSchema() {
        return beginPeriodSchema;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setOpIndex(SubLedgerOutPutIndex opIndex) {
        this.opIndex = opIndex;
    }

    public void setDailySchema(DataSchema dailySchema) {
        this.dailySchema = dailySchema;
    }

    public void setPeriodSchema(DataSchema periodSchema) {
        this.periodSchema = periodSchema;
    }

    public void setYearSchema(DataSchema yearSchema) {
        this.yearSchema = yearSchema;
    }

    public void setBeginPeriodSchema(DataSchema beginPeriodSchema) {
        this.beginPeriodSchema = beginPeriodSchema;
    }

    public List<Object> getSortEntry() {
        return sortEntry;
    }

    public DynamicObject getSelObj() {
        return selObj;
    }

    public void setSelObj(DynamicObject selObj) {
        this.selObj = selObj;
    }

    /**
     * SubLedgerVouFunction looks up every row's account through this map, so it must be set before
     * rows are converted.
     */
    public void setAcctID2MIDMap(Map<Long, Long> acctID2MIDMap) {
        this.acctID2MIDMap = acctID2MIDMap;
    }

    public Map<Long, Long> getAcctID2MIDMap() {
        return acctID2MIDMap;
    }

    /**
     * Built on the first call and reused after that, so all lookups share one cache. It loads the
     * name and number of voucher types, filtered by the base-data filter for the orgs in the query
     * parameters.
     */
    public LoadingCache<Long, DynamicObject> getVchTypeCache() {
        if (vchTypeCache == null) {
            vchTypeCache = GLUtil.getDyoLoadingCache("gl_vouchertype", "name, number", 500L, new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", this.qpRpt.getOrgs(), true)});
        }
        return vchTypeCache;
    }

    /**
     * Read once per instance, with 100000 used when the property is unset. Integer.parseInt throws
     * NumberFormatException if the property is not an integer.
     */
    public final int voucherDisplayLimit = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.subledger.voucherdisplaylimit", "100000"));
    /**
     * Stays -1 until a caller stores a size through setVchDataSetSize.
     */
    private int vchDataSetSize  = -1;

    public int getVchDataSetSize() {
        return vchDataSetSize;
    }

    public void setVchDataSetSize(int vchDataSetSize) {
        this.vchDataSetSize = vchDataSetSize;
    }
}
