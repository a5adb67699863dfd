/*
 * Shared base of the subledger summary workers. At construction it takes the row meta, filter
 * flags and column indexes from the context bound to the thread. Before each summary row is
 * output, it fills unit prices from amounts and quantities and converts foreign amounts into
 * report-currency amounts. Subclasses use the dimension columns to decide whether two rows belong
 * to the same group, and use the copy fields.
 */
package kd.fi.gl.report.subledger.export;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;

/**
 * subledger summary worker
 */
public abstract class SubLedgerSummaryWorker extends AbstractSummaryWorker<SubLedgerRow, SubLedgerRow> {

	/**
	 * @return dimension fields of the enabled column managers
	 */
	protected final List<String> getDimensionColumns() {
		// Rebuilt on every call from the context's enabled column managers, in their order.
		List<String> dimensions = new LinkedList<>();
		for (SubLedgerColumnManager cm : SubLedgerQueryContext.getCurrent().getCms()) {
			cm.addDimensionFields(dimensions);
		}
		return dimensions;
	}

	/**
	 * -1 means not loaded yet; it is set once from the report currency's amtprecision.
	 */
	private int rptCurrencyScale = -1;

	@Override
	protected void beforeOutputCurrentProduct(SubLedgerRow current) {
		super.beforeOutputCurrentProduct(current);
		// Price is amount divided by quantity, at the unit's precision, using precisionaccount as
		// the rounding mode. For example, 100 / 3 at precision 2 with mode 4 (HALF_UP) gives
		// 33.33. A zero quantity leaves the price untouched, which avoids division by zero.
		if (isShowQtySum) {
			DynamicObject unit = context.getUnitFromCache(current.getLong("measureunit"));

			if (unit != null) {
				int precision = unit.getInt("precision"),
						precisionAccount = Integer.parseInt(unit.getString("precisionaccount"));
				BigDecimal debitQty = current.getBigDecimal(debitQtyIndex);
				if (debitQty.compareTo(BigDecimal.ZERO) != 0) {
					// Uses the foreign amount when foreign currency is queried, otherwise the
					// local amount.
					BigDecimal debitAmount = current.getBigDecimal(stateChart.queryForeignCurrency() ? debitForIndex : debitLocalIndex);
					current.setValue(debitPriceIndex, debitAmount.divide(debitQty, precision, precisionAccount));
				}
				BigDecimal creditQty = current.getBigDecimal(creditQtyIndex);
				if (creditQty.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal creditAmount = current.getBigDecimal(stateChart.queryForeignCurrency() ? creditForIndex : creditLocalIndex);
					current.setValue(creditPriceIndex, creditAmount.divide(creditQty, precision, precisionAccount));
				}
			}
		}
		if (isShowRpt) {
			if (rptCurrencyScale == -1) {
				// The filter's currencyrpt must resolve to a currency; otherwise the null result
				// throws here.
				rptCurrencyScale = context.getCurrencyFromCache(context.getFilterInfo().getLong("currencyrpt")).getInt("amtprecision");
			}
			Long forCurrency = current.getLong("currency");
			BigDecimal creditFor = current.getBigDecimal("creditfor"), debitFor = current.getBigDecimal("debitfor");
			// One cached rate per foreign currency converts both the credit and the debit amount
			// at the report-currency scale.
			ExchangeRate rate = context.rateCache.getUnchecked(forCurrency);
			BigDecimal creditRpt = rate.getRateType().getRateCalculator().calLocAmount(rate.getValue(), creditFor, rptCurrencyScale);
			BigDecimal debitRpt = rate.getRateType().getRateCalculator().calLocAmount(rate.getValue(), debitFor, rptCurrencyScale);
			RowMeta rowMeta = context.getRowMeta();
			current.setValue(rowMeta.getFieldIndex("creditrpt"), creditRpt);
			current.setValue(rowMeta.getFieldIndex("debitrpt"), debitRpt);
		}
	}

	protected final List<String> getCopyFields() {
		if (context.getStateChart().showReportCurrency()) {
			// currencyrptid is added only when report currency is shown.
			return Arrays.asList("orgname", "accountname", "basecurrency", "accountmasterid", "currencyrptid");
		} else {
			return Arrays.asList("orgname", "accountname", "basecurrency", "accountmasterid");
		}
	}

	protected boolean isBaseDimensionMatched(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
		// Rows match only if every dimension column is equal. currentProduct's values must not be
		// null, because equals is called on them.
		return getDimensionColumns().stream().allMatch(column -> currentProduct.get(column).equals(nextGoods.get(column)));
	}

	@Override
	public boolean isEnable() {
		return true;
	}

	/**
	 * Field initializers run in declaration order, so context must come before stateChart, rowMeta
	 * and the indexes that read from it. A context must therefore be bound to the thread before
	 * any worker is constructed.
	 */
	protected final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();

	protected final SubLedgerQueryContext.QueryStateChart stateChart = context.getStateChart();

	protected final RowMeta rowMeta = context.getRowMeta();

	/*
	 * indexes of columns in row
	 */
	protected final int dcIndex = rowMeta.getFieldIndex("dc");

	protected final int localRateIndex = rowMeta.getFieldIndex("localrate", false);

	protected final int rowTypeIndex = rowMeta.getFieldIndex("rowtype");
	/*
	 * local amt
	 */
	protected final int creditLocalIndex = rowMeta.getFieldIndex("creditlocal");
	protected final int debitLocalIndex = rowMeta.getFieldIndex("debitlocal");
	protected final int endLocalIndex = rowMeta.getFieldIndex("endlocal");

	/*
	 * for amt
	 */
	protected final int creditForIndex = rowMeta.getFieldIndex("creditfor", false);
	protected final int debitForIndex = rowMeta.getFieldIndex("debitfor", false);
	protected final int endForIndex = rowMeta.getFieldIndex("endfor", false);
	/**
	 * The three flags are read once at construction and do not follow later filter changes.
	 */
	protected final boolean isShowQty = context.getStateChart().showQty(),
			isShowQtySum = context.getStateChart().showQtySummary(), isShowRpt = context.getStateChart().showReportCurrency();
	/*
     * qty
     */
	protected final int creditQtyIndex = rowMeta.getFieldIndex("creditqty", false);
	protected final int debitQtyIndex = rowMeta.getFieldIndex("debitqty", false);
	protected final int endQtyIndex = rowMeta.getFieldIndex("endqty", false);
	protected final int creditPriceIndex = rowMeta.getFieldIndex("creditprice", false);
	protected final int debitPriceIndex = rowMeta.getFieldIndex("debitprice", false);
	protected final int endPriceIndex = rowMeta.getFieldIndex("endprice", false);

}
