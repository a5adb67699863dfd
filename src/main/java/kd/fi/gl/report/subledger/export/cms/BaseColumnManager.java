/*
 * Defines the base column set for the sub-ledger export. getFields lists the output columns. Three
 * selector methods name the fields to query for vouchers, opening balances and year balances.
 * Three fill methods map one source row of each kind into a SubLedgerRow, looking up names,
 * numbers and directions in the context caches. Opening-balance rows have zero debits and credits
 * with the amount in endlocal, voucher rows carry their entry amounts with endlocal zero, and year
 * rows hold year amounts minus the current period's amounts.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.util.GLApp;

/**
 * 基本模板，所有数据，包括余额，年初余额，年累计，本期合计，发生额！
 *
 */
public class BaseColumnManager extends SubLedgerColumnManager {

    /**
     * Maps each org to the base currency id of its book for the context's book type, filled on
     * first use so each org is looked up once for this manager's life.
     */
    private final Map<Long, Long> org2BaseCurrency = new HashMap<>(8);

    private Long getBaseCurrency(Row sourceRow) {
        return org2BaseCurrency
            .computeIfAbsent(sourceRow.getLong("org"),
                org -> AccSysUtil.getBookFromAccSys(org, SubLedgerQueryContext.getCurrent().getBookType()).getBaseCurrencyId());
    }

    @Override
    public List<Field> getFields() {
        // The fill methods find columns by name through getFieldIndex, so every name they set must
        // appear in this list.
        List<Field> res = new LinkedList<>();
        res.add(new Field("org", DataType.LongType));
        res.add(new Field("orgname", DataType.StringType));
        res.add(new Field("account1", DataType.LongType));
        res.add(new Field("accountmasterid", DataType.LongType));
        res.add(new Field("accountnumber", DataType.StringType));
        res.add(new Field("accountname", DataType.StringType));
        res.add(new Field("voucherid", DataType.LongType));
        res.add(new Field("voucherno", DataType.StringType));
        res.add(new Field("period", DataType.LongType));
        res.add(new Field("bizdate", DataType.DateType));
        res.add(new Field("bookeddate", DataType.DateType));
        res.add(new Field("fentryid", DataType.LongType));
        res.add(new Field("desc", DataType.StringType));
        res.add(new Field("debitlocal", DataType.BigDecimalType));
        res.add(new Field("creditlocal", DataType.BigDecimalType));
        res.add(new Field("assgrp", DataType.LongType));
        res.add(new Field("dc", DataType.StringType));
        res.add(new Field("endlocal", DataType.BigDecimalType));
        res.add(new Field("basecurrency", DataType.LongType));

        return res;
    }


    @Override
    public void addDimensionFields(List<String> dimensions) {
        // Inserts org and accountnumber in front of any existing dimensions, so [currency] becomes
        // [org, accountnumber, currency]. Both names are keys of the voucher builder's sort map.
        dimensions.add(0, "org");
        dimensions.add(1, "accountnumber");
    }

    @Override
    public boolean enable(FilterInfo filterInfo) {
        return true;
    }

    @Override
    public Set<String> getVoucherSelectors() {
        // Each entry is a query path, a space and an alias; String.join with an empty separator
        // only concatenates, so the account number entry reads "entries.account.number
        // accountnumber". The aliases are the names fillVoucherRow reads.
        Set<String> sel = new HashSet<>();
        sel.add(String.join("", "id", " ", "voucherid"));
        sel.add(String.join("", "org", " ", "org"));
        sel.add(String.join("", "period", " ", "period"));
        sel.add(String.join("", "bookeddate", " ", "bookeddate"));
        sel.add(String.join("", "bizdate", " ", "bizdate"));
        sel.add(String.join("", "vouchertype", " ", "vouchertype"));
        sel.add(String.join("", "billno", " ", "billno"));
        sel.add(String.join("", "entries", ".", "id", " ", "fentryid"));
        sel.add(String.join("", "entries", ".", "account", " ", "account"));
        sel.add(String.join("", "entries", ".", "account.number", " ", "accountnumber"));
        sel.add(String.join("", "entries", ".", "account.masterid", " ", "accountmasterid"));
        sel.add(String.join("", "entries", ".", "entrydc", " ", "dc"));
        sel.add(String.join("", "entries", ".", "edescription", " ", "desc"));
        sel.add(String.join("", "entries", ".", "assgrp", " ", "assgrp"));
        sel.add(String.join("", "entries", ".", "debitlocal", " ", "debitlocal"));
        sel.add(String.join("", "entries", ".", "creditlocal", " ", "creditlocal"));
        return sel;
    }

    @Override
    protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        // 填值， 组织，组织名称
        Long org = sourceRow.getLong("org");
        newRowToFill.setValue(rowMeta.getFieldIndex("org"), org);
        newRowToFill.setValue(rowMeta.getFieldIndex("orgname"),
            context.getOrgNameCache().get(org));

        // 科目，科目编码，科目名称
        Long acctMID = sourceRow.getLong("accountmasterid");
        newRowToFill.setValue(rowMeta.getFieldIndex("accountmasterid"), acctMID);
        newRowToFill.setValue(rowMeta.getFieldIndex("accountnumber"),
            context.getAccountNumberFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("accountname"),
            context.getAccountNameFromCache(org, acctMID));
        // account1 keeps the entry's own account id next to the master id.
        newRowToFill.setValue(rowMeta.getFieldIndex("account1"), sourceRow.getLong("account"));

        // 凭证id，凭证字号
        newRowToFill.setValue(rowMeta.getFieldIndex("voucherid"), sourceRow.getLong("voucherid"));
        // Joins the voucher type's name with the bill number with no separator: type name T and
        // bill number 0001 give T0001.
        newRowToFill.setValue(rowMeta.getFieldIndex("voucherno"),
            context.getVchTypeFromCache(sourceRow.getLong("vouchertype")).getString("name")
                + sourceRow.getString("billno"));

        // 期间，账簿日期，业务日期
        newRowToFill.setValue(rowMeta.getFieldIndex("period"), sourceRow.getLong("period"));
        newRowToFill.setValue(rowMeta.getFieldIndex("bookeddate"), sourceRow.getDate("bookeddate"));
        newRowToFill.setValue(rowMeta.getFieldIndex("bizdate"), sourceRow.getDate("bizdate"));

        // 分录id，摘要
        newRowToFill.setValue(rowMeta.getFieldIndex("fentryid"), sourceRow.getLong("fentryid"));
        newRowToFill.setValue(rowMeta.getFieldIndex("desc"), sourceRow.getString("desc"));

        // dc，辅助核算
        newRowToFill.setValue(rowMeta.getFieldIndex("dc"), sourceRow.getString("dc"));
        newRowToFill.setValue(rowMeta.getFieldIndex("assgrp"), sourceRow.getLong("assgrp"));

        // 基准币，借方，贷方
        newRowToFill.setValue(rowMeta.getFieldIndex("basecurrency"), getBaseCurrency(sourceRow));
        newRowToFill.setValue(rowMeta.getFieldIndex("debitlocal"), sourceRow.getBigDecimal("debitlocal"));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditlocal"), sourceRow.getBigDecimal("creditlocal"));

        // Voucher rows carry no balance of their own here; only their debit and credit are filled.
        newRowToFill.setValue(rowMeta.getFieldIndex("endlocal"), BigDecimal.ZERO);
    }

    @Override
    public Set<String> getBeginBalSelectors() {
        // beginlocal is aliased to endlocal so the opening balance lands straight in the endlocal
        // column.
        Set<String> sel = new HashSet<>();
        sel.add(String.join("", "org", " ", "org"));
        sel.add(String.join("", "account.masterid", " ", "accountmasterid"));
        sel.add(String.join("", "beginlocal", " ", "endlocal"));
        return sel;
    }

    @Override
    protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        // 填值， 组织，组织名称
        Long org = sourceRow.getLong("org");
        newRowToFill.setValue(rowMeta.getFieldIndex("org"), org);
        newRowToFill.setValue(rowMeta.getFieldIndex("orgname"),
            context.getOrgNameCache().get(org));
        // 科目，科目编码，科目名称，科目方向
        Long acctMID = sourceRow.getLong("accountmasterid");
        newRowToFill.setValue(rowMeta.getFieldIndex("accountmasterid"), acctMID);
        newRowToFill.setValue(rowMeta.getFieldIndex("accountnumber"),
            context.getAccountNumberFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("accountname"),
            context.getAccountNameFromCache(org, acctMID));
        // The direction comes from the account cache for this org and master id.
        newRowToFill.setValue(rowMeta.getFieldIndex("dc"),
            context.getAccountDcFromCache(org, acctMID));

        // 期初期间，期初摘要，期初账簿日期
        Long periodID = sourceRow.getLong("period");
        // The period record from the cache supplies the end date that becomes this row's booked
        // date.
        DynamicObject periodDyo = context.getPeriodFromCache(periodID);
        newRowToFill.setValue(rowMeta.getFieldIndex("period"), periodID);
        newRowToFill.setValue(rowMeta.getFieldIndex("desc"),
            ResManager.loadKDString("期初余额", "AbstractSummaryWorker_0", GLApp.instance.reportModule()));
        newRowToFill.setValue(rowMeta.getFieldIndex("bookeddate"), periodDyo.getDate("enddate"));

        // 基准币，借方，贷方
        newRowToFill.setValue(rowMeta.getFieldIndex("basecurrency"), getBaseCurrency(sourceRow));
        // Debit and credit are zero, so only endlocal carries the opening amount.
        newRowToFill.setValue(rowMeta.getFieldIndex("debitlocal"), BigDecimal.ZERO);
        newRowToFill.setValue(rowMeta.getFieldIndex("creditlocal"), BigDecimal.ZERO);

        newRowToFill.setValue(rowMeta.getFieldIndex("endlocal"), sourceRow.getBigDecimal("endlocal"));
    }

    @Override
    public Set<String> getYearBalSelectors() {
        // These fields have no aliases and are read by their own names in fillYearBalanceRow.
        Set<String> sel = new HashSet<>();
        sel.add(String.join("", "org", " ", "org"));
        sel.add(String.join("", "account.masterid", " ", "accountmasterid"));
        sel.add(String.join("", "yearcreditlocal"));
        sel.add(String.join("", "creditlocal"));
        sel.add(String.join("", "yeardebitlocal"));
        sel.add(String.join("", "debitlocal"));
        return sel;
    }

    @Override
    protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        Long org = sourceRow.getLong("org");
        newRowToFill.setValue(rowMeta.getFieldIndex("org"), org);
        newRowToFill.setValue(rowMeta.getFieldIndex("orgname"),
            context.getOrgNameCache().get(org));
        Long acctMID = sourceRow.getLong("accountmasterid");
        newRowToFill.setValue(rowMeta.getFieldIndex("accountmasterid"), acctMID);
        newRowToFill.setValue(rowMeta.getFieldIndex("accountnumber"),
            context.getAccountNumberFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("accountname"),
            context.getAccountNameFromCache(org, acctMID));
        newRowToFill.setValue(rowMeta.getFieldIndex("dc"),
            context.getAccountDcFromCache(org, acctMID));

        newRowToFill.setValue(rowMeta.getFieldIndex("basecurrency"), getBaseCurrency(sourceRow));
        newRowToFill.setValue(rowMeta.getFieldIndex("period"), sourceRow.getLong("period"));
        // yeardebitlocal - debitlocal, yearcreditlocal - creditlocal
        newRowToFill.setValue(rowMeta.getFieldIndex("debitlocal"),
            sourceRow.getBigDecimal("yeardebitlocal").subtract(sourceRow.getBigDecimal("debitlocal")));
        newRowToFill.setValue(rowMeta.getFieldIndex("creditlocal"),
            sourceRow.getBigDecimal("yearcreditlocal").subtract(sourceRow.getBigDecimal("creditlocal")));
    }
}
