/*
 * Builds the voucher query for the profit-and-loss transfer vouchers (损益结转凭证) of the subsidiary
 * ledger: the select list, the filters, and the position of each output column. The constructor
 * steps run in a fixed order. initSel builds the select string and also fills queryField.
 * initQFilters then derives the filters from the report parameters. initIndexes runs last because
 * it looks up positions in queryField. The output function gets this selector and can read those
 * positions through the getters, while getDataSet runs the voucher query with either the given
 * filters or the stored ones.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;

public class SubLedgerPLVouSelector implements ISelector{
    // 损益结转凭证
	private QueryParamRpt qpRpt;
	/**
	 * Comma-separated select list built from the "field" and "entries.field alias" items, with ",
	 * " between items.
	 */
	private String selField;
	/**
	 * Output column names in select order: the alias when an item has one, else the field name;
	 * every index below is a position in this list.
	 */
	private List<String> queryField;
    private QFilter[] qFilters;
    private SubLedgerReportQuery reportQuery;
	//output
    private SubLedgerPLVouFunction outPutFunction;
    /**
     * Positions come from indexOf, so a column that was not selected (for example currency when
     * isQueryCurrency is false) gets -1.
     */
    private int orgIndex;
    private int accountIndex;
    private int bookDateIndex;
    private int bizDateIndex;
    private int vouNoIndex;
    private int vouTypeIndex;
    private int descIndex;
    private int vouIdIndex;
    private int vouEntryIdIndex;
    private static final String FENTRY_ID = "fentryid";
    private int currencyIndex;
    private int assgrpIndex;
    private int measureunitIndex;
    private int entryDcIndex;
    /**
     * One position per type suffix from the output index types, in that order; a suffix with no
     * matching selected column gives -1.
     */
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int periodIndex;
    private int seqIndex;
    /**
     * Optional extra filter passed in by the caller; it is appended last and only when not null.
     */
    private QFilter voucherFilter;

    /**
     * initSel must run before initIndexes, because it is the step that fills queryField.
     */
    public SubLedgerPLVouSelector(SubLedgerReportQuery reportQuery, QFilter voucherFilter) {
    	this.voucherFilter = voucherFilter;
        this.reportQuery = reportQuery;
    	this.qpRpt = reportQuery.getQueryParam();
        this.selField = initSel();
        this.qFilters = initQFilters();
        outPutFunction = new SubLedgerPLVouFunction(this);
        initIndexes();
    }
    private void initIndexes() {
        orgIndex = this.queryField.indexOf("org");
        accountIndex = this.queryField.indexOf("account");
        bookDateIndex = this.queryField.indexOf("bookeddate");
        bizDateIndex = this.queryField.indexOf("bizdate");
        vouNoIndex = this.queryField.indexOf("billno");
        vouTypeIndex = this.queryField.indexOf("vouchertype");
        descIndex = this.queryField.indexOf("edescription");
        vouIdIndex = this.queryField.indexOf("id");
        vouEntryIdIndex = this.queryField.indexOf(FENTRY_ID);
        currencyIndex = this.queryField.indexOf("currency");
        assgrpIndex = this.queryField.indexOf("assgrp");
        measureunitIndex = this.queryField.indexOf("measureunit");
        entryDcIndex = this.queryField.indexOf("entrydc");
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");

        periodIndex = this.queryField.indexOf("period");
        seqIndex = this.queryField.indexOf("seq");
    }

    /**
     * With types "local,for", the flag "debit" yields debitlocal and debitfor, and the result
     * holds their two positions in that order.
     */
    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(8);
        for (String field : merge(flag)) {
            list.add(this.queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Crosses every comma part of prefix with every comma part of the output index types, prefix
     * first; "debit" with "local,qty" gives debitlocal, debitqty.
     */
    private String[] merge(String prefix) {
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : reportQuery.getOutPutIndex().getTypes().split(",")) {
                list.add(pre + suf);
            }
        }
        return list.toArray(new String[0]);
    }
    
    /**
     * Optional columns follow the qpRpt flags. Entry quantity and price are each selected twice,
     * under debit and credit aliases, so the output function can use the same per-side names for
     * both.
     */
    private String initSel() {
        List<String> sel = new ArrayList<>(16);
        // 凭证
        sel.add("id");
        sel.add("billno");
        sel.add("vouchertype");
        sel.add("bookeddate");
        sel.add("bizdate");
        sel.add("period");
        // 分录
        sel.add(String.join("", "entries", ".", "id", " ", FENTRY_ID));
        sel.add(String.join("", "entries", ".", "edescription", " ", "edescription"));
        sel.add(String.join("", "entries", ".", "account", " ", "account"));
        sel.add("org");
        if(qpRpt.isQueryCurrency()){
            sel.add(String.join("", "entries", ".", "currency", " ", "currency"));
        }
        if (qpRpt.isShowAssist()) {
            sel.add(String.join("", "entries", ".", "assgrp", " ", "assgrp"));
        }
        if (qpRpt.isShowQty()) {
            sel.add(String.join("", "entries", ".", "measureunit", " ", "measureunit"));
        }
        sel.add(String.join("", "entries", ".", "debitlocal", " ", "debitlocal"));
        sel.add(String.join("", "entries", ".", "creditlocal", " ", "creditlocal"));
        if(qpRpt.isQueryCurrency()) {
            // Aliased debitfor/creditfor so merge-built names such as "debit"+"for" can find these
            // columns.
            sel.add(String.join("", "entries", ".", "debitori", " ", "debitfor"));
            sel.add(String.join("", "entries", ".", "creditori", " ", "creditfor"));
        }
        sel.add(String.join("", "entries", ".", "entrydc", " ", "entrydc"));
        if (qpRpt.isShowQty()) {
            sel.add(String.join("", "entries", ".", "quantity", " ", "debitqty"));
            sel.add(String.join("", "entries", ".", "quantity", " ", "creditqty"));
        }
        if (qpRpt.isShowPrice()) {
            sel.add(String.join("", "entries", ".", "price", " ", "debitprice"));
            sel.add(String.join("", "entries", ".", "price", " ", "creditprice"));
        }
        sel.add(String.join("", "entries", ".", "seq", " ", "seq"));

        queryField = new ArrayList<>();
        for (String s : sel) {
        	// "entries.account account" splits into two parts and keeps "account"; a plain "id"
        	// keeps itself.
        	String[] split = s.split(" ");
    		if (split.length == 1) {
    			queryField.add(split[0]);
    		} else {
    			queryField.add(split[1]);
    		}
        }
        // List.toString gives "[id, billno, ...]"; stripping the brackets leaves "id, billno,
        // ...".
        return sel.toString().replace("[", "").replace("]", "");
    }
    
    /**
     * Restricts the query to the chosen orgs and book type and to bill status B or C with
     * sourcetype "1". Periods run from the first period of the start period's year up to, but not
     * including, the start period.
     */
    private QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));//所选的核算组织
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));//账簿类型
        list.add(new QFilter("period", ">=", GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getPkValue()));
        list.add(new QFilter("period", "<", qpRpt.getStartPeriod()));
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        list.add(new QFilter("sourcetype", "=", "1"));
        QFilter facct = new QFilter("masterid", "in", reportQuery.getMasterIdMap().keySet());
        // Resolves the report's account master ids to every bd_accountview primary key carrying
        // one of them, with no ordering and no row limit.
        List<Object> accIds = QueryServiceHelper.queryPrimaryKeys("bd_accountview", new QFilter[]{facct},null,-1);
        list.add(new QFilter("entries.account", "in", accIds));//核算组织下所有会计科目
        // A single-currency filter is added only when neither the sync-currency nor the
        // all-currency option is on.
        if(!(qpRpt.isSynCurrency() || qpRpt.isAllCurrency())) {
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));//所选币别
        }
        if (voucherFilter != null) {
            list.add(voucherFilter);
        }
        return list.toArray(new QFilter[0]);
    }

	@Override
	public List<String> getQueryFields() {
		return queryField;
	}

	@Override
	public QFilter[] getQFilters() {
		return qFilters;
	}

	@Override
	public SubLedgerReportQuery getReportQuery() {
		return reportQuery;
	}

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // A null argument falls back to the filters built in the constructor.
        return VoucherQueryUtils.queryDataSet(selField, filter == null ? qFilters : filter, null, -1);
    }
    
	@Override
	public OutPutFunction getOutPutFunction() {
		return outPutFunction;
	}

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getBookDateIndex() {
        return bookDateIndex;
    }

    public int getBizDateIndex() {
        return bizDateIndex;
    }

    public int getVouNoIndex() {
        return vouNoIndex;
    }

    public int getDescIndex() {
        return descIndex;
    }

    public int getVouIdIndex() {
        return vouIdIndex;
    }

    public int getVouEntryIdIndex() {
        return vouEntryIdIndex;
    }

    public int getCurrencyIndex() {
        return currencyIndex;
    }

    public int getAssgrpIndex() {
        return assgrpIndex;
    }

    public int getMeasureunitIndex() {
        return measureunitIndex;
    }

    public int getEntryDCIndex() {
        return entryDcIndex;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getSeqIndex() {
        return seqIndex;
    }
    public int getVouTypeIndex() {
        return vouTypeIndex;
    }

    public int getOrgIndex() {
        return orgIndex;
    }
    /**
     * Replaces the output function the constructor created.
     */
    public void setOutPutFunction(SubLedgerPLVouFunction outPutFunction) {
        this.outPutFunction = outPutFunction;
    }
}
