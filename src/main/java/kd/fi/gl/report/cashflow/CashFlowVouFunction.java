/*
 * Builds cash flow item rows and cash-account balance rows from voucher entry rows. The
 * constructor reads the query's date range, resolves field positions and picks a profit-and-loss
 * cash flow item from the item map. For each entry, output sends the main and supplementary item
 * amounts, and for non-balance-sheet accounts the profit item amount, through outputData. For
 * cash, bank or cash-equivalent accounts it also writes to the collector's account sum schema.
 * Only entries booked before dateBegin or after dateEnd produce rows, and their amounts go out
 * negated or as debit minus credit.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;

/**
 * <p>按凭证收集现金流量数据, 需要区分，现金流量金额取凭证分录，开始结束期保持跟账簿一致</p>
 *
 */
public class CashFlowVouFunction implements OutPutFunction {
    private final static Log logger = LogFactory.getLog(CashFlowVouFunction.class);
    private int accountIndex;
    private int bookeddateIndex;
    private int orgIdex;
    private int debitlocalIndex;
    private int creditlocalIndex;
    private int maincfitemIndex;
    private int maincfassgrpIndex;
    private int maincfamountIndex;
    private int suppcfitemIndex;

    private int suppcfamountIndex;
    private int opAmountIndex;
    private int opYearAmountIndex;
    private int opCFIndex;

    private int opOrgIndex;
    private int opAssgrpIndex;
    private Date dateBegin;
    private Date dateEnd;
    private Map<Object, TreeNode> cfItemIdMap;
    private RowMeta outPutRowMeta;
    // 损益类现金流量项目
    private long profitCF;

    /**
     * Optional filter on main item assistant groups; null means every group passes.
     */
    private Set<Long> assgrpIds;

    private int opBBeginlocalIndex;
    private int opBEndlocalIndex;
    private int opBYearlocalIndex;
    private int opBIscashIndex;
    private int opBIsbankIndex;
    private int opBIscasheqIndex;
    private int opAccCount;
    /**
     * map function for aggre debit credit amout of each account
     *
     * @param inputRowMeta  inputRowMeta
     */
    public CashFlowVouFunction(RowMeta inputRowMeta,CollectorParam param, Map<Object, TreeNode> cfItemIdMap,Set<Long> assgrpIds,RowMeta outPutAccountRowMeta) {
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        this.assgrpIds = assgrpIds;
        this.dateBegin = qpRpt.getDateBegin();
        this.dateEnd = qpRpt.getDateEnd();
        // 根据id作为key查询现金流量树id
        this.cfItemIdMap = cfItemIdMap;
        this.outPutRowMeta = param.getRowMeta();
        this.opAmountIndex = outPutRowMeta.getFieldIndex("amount", false);
        this.opYearAmountIndex = outPutRowMeta.getFieldIndex("yearamount", false);
        this.opCFIndex = outPutRowMeta.getFieldIndex("cfitem", false);
        this.opOrgIndex = outPutRowMeta.getFieldIndex("orgid", false);
        this.opAssgrpIndex = outPutRowMeta.getFieldIndex("assgrp", false);
        // 输入的发生额信息
        this.accountIndex = inputRowMeta.getFieldIndex("account", false);
        this.bookeddateIndex = inputRowMeta.getFieldIndex("bookeddate", false);
        this.orgIdex = inputRowMeta.getFieldIndex("org", false);
        this.debitlocalIndex = inputRowMeta.getFieldIndex("debitlocal", false);
        this.creditlocalIndex = inputRowMeta.getFieldIndex("creditlocal", false);
        this.maincfitemIndex = inputRowMeta.getFieldIndex("maincfitem", false);
        this.maincfassgrpIndex = inputRowMeta.getFieldIndex("maincfassgrp", false);
        this.maincfamountIndex = inputRowMeta.getFieldIndex("maincfamount", false);
        this.suppcfitemIndex = inputRowMeta.getFieldIndex("suppcfitem", false);
        this.suppcfamountIndex = inputRowMeta.getFieldIndex("suppcfamount", false);

        opBBeginlocalIndex = outPutAccountRowMeta.getFieldIndex("beginlocal");
        opBEndlocalIndex = outPutAccountRowMeta.getFieldIndex("endlocal");
        opBYearlocalIndex = outPutAccountRowMeta.getFieldIndex("yearlocal");
        opBIscashIndex = outPutAccountRowMeta.getFieldIndex("iscash");
        opBIsbankIndex = outPutAccountRowMeta.getFieldIndex("isbank");
        opBIscasheqIndex = outPutAccountRowMeta.getFieldIndex("iscasheq");
        opAccCount = outPutAccountRowMeta.getFieldCount();
        // Every node in cfItemIdMap must carry a non-null "isprefit", since the cast unboxes it.
        for (TreeNode value : cfItemIdMap.values()) {
            if ((Boolean) value.getPropValue("isprefit")) {
                profitCF = value.getMasterId();
                break;
            }
        }
    }

    @Override
    public void output(Row row, ICollector collector) {
        Long maincf = row.getLong(this.maincfitemIndex);
        Long suppcf = row.getLong(this.suppcfitemIndex);
        Long org = orgIdex == -1 ? null : row.getLong(orgIdex);
        Date bookedDate = row.getDate(bookeddateIndex);
        // A non-zero main item id is swapped for its master id, so it must exist in cfItemIdMap.
        // Without an assgrp column the group is 0, and that 0 must then be in assgrpIds whenever a
        // filter is set.
        if (maincf != 0) {
            maincf = this.cfItemIdMap.get(maincf).getMasterId();
            Long assgrp = maincfassgrpIndex == -1 ? Long.valueOf(0L) : row.getLong(maincfassgrpIndex);
            if (assgrpIds == null || assgrpIds.contains(assgrp)) {
                outputData(row.getBigDecimal(maincfamountIndex), maincf, org, assgrp, bookedDate, collector);
            }
        }
        if (suppcf != 0) {
            suppcf = this.cfItemIdMap.get(suppcf).getMasterId();
            // Supplementary items bypass the assgrp filter and always emit group 0.
            outputData(row.getBigDecimal(suppcfamountIndex), suppcf, org, 0L,  bookedDate,collector);
        }

        CashFlowCollector cashFlowCollector = (CashFlowCollector) collector;
        Long accId = row.getLong(accountIndex);
        // The account comes from the collector's own map rather than a constructor argument. A
        // missing account is logged with the known keys and aborts with KDBizException.
        TreeNode accNode = cashFlowCollector.getAccIdMap().get(accId);
        if (accNode == null) {
            logger.error(String.format("科目数据异常!accountId=%s,ketSet not exist=%s", accId, CollectionUtils.isEmpty(cashFlowCollector.getAccIdMap()) ? null:cashFlowCollector.getAccIdMap().keySet()));
            throw  new KDBizException("accountid not exist: " + accId);
        }
        int plType = (int) accNode.getPropValue("pltype");
        // Debit minus credit: debit 0 and credit 80 give -80.
        BigDecimal accValue = row.getBigDecimal(debitlocalIndex).subtract(row.getBigDecimal(creditlocalIndex));
        // 不是资产负债类科目，成分到本期损益类，根据损益类科目的现金流量项目归集数据
        if (plType != 0) {
            // For profit-and-loss accounts the negated value is sent to the profit item, so -80
            // becomes +80 on profitCF, subject to the same date filtering in outputData.
            if (profitCF != 0L) {
                outputData(accValue.negate(), profitCF, org,0L,  bookedDate,collector);
            }
        }

        boolean isCash = (Boolean) accNode.getPropValue("iscash");
        boolean isBank = (Boolean)accNode.getPropValue("isbank");
        boolean isCashEq = (Boolean)accNode.getPropValue("iscasheq");

        // 只收集关心的几类科目
        if (isCash || isBank || isCashEq) {
            SumSchema accountSumSchema = cashFlowCollector.getAccountSumSchema();

            Object[] accResult = new Object[opAccCount];
            // With debit 100 and credit 0, an entry booked before dateBegin adds beginlocal 100.
            // One booked after dateEnd adds endlocal -100 and yearlocal -100. Entries dated from
            // dateBegin through dateEnd, both boundaries included, emit nothing.
            BigDecimal cashValue = accValue.negate();
            accResult[opBIscashIndex] = isCash;
            accResult[opBIsbankIndex] = isBank;
            accResult[opBIscasheqIndex] = isCashEq;
            if (bookedDate.compareTo(dateBegin) < 0) {
                accResult[opBBeginlocalIndex] = cashValue.negate();
                accResult[opBEndlocalIndex] = BigDecimal.ZERO;
                accResult[opBYearlocalIndex] = BigDecimal.ZERO;
                accountSumSchema.getLeafDataSchema().outPutData(accResult);
            } else if (bookedDate.compareTo(dateEnd) > 0) {
                accResult[opBBeginlocalIndex] = BigDecimal.ZERO;
                accResult[opBEndlocalIndex] = cashValue;
                accResult[opBYearlocalIndex] = cashValue;
                accountSumSchema.getLeafDataSchema().outPutData(accResult);
            }
        }
    }

    /**
     * Builds one item row for the generic collector. Org and assgrp are set only when the output
     * meta has those fields.
     */
    private void outputData(BigDecimal value, Long cfItem, Long org, Long assgrp, Date bookedDate, ICollector collector) {
        Object[] result = new Object[outPutRowMeta.getFieldCount()];
        result[this.opCFIndex] = cfItem;
        if (this.opOrgIndex != -1) {
            result[this.opOrgIndex] = org;
        }

        if (this.opAssgrpIndex != -1) {
            result[this.opAssgrpIndex] = assgrp;
        }
        // An amount of 50 booked before dateBegin emits amount -50 with year amount 0. Booked
        // after dateEnd, it emits -50 for both. A date inside the range, including either
        // boundary, emits no row.
        if(bookedDate.compareTo(dateBegin) < 0) {
            result[this.opAmountIndex] = value.negate();
            result[this.opYearAmountIndex] = BigDecimal.ZERO;
            collector.collect(result);
        } else if(bookedDate.compareTo(dateEnd) > 0) {
            result[this.opAmountIndex] = value.negate();
            result[this.opYearAmountIndex] = value.negate();
            collector.collect(result);
        }
    }
}
