/*
 * Adds report-currency columns to export rows: ending, credit and debit amounts, and the report
 * currency id. The report currency id and its amount precision are fixed when the object is built,
 * from the filter's currencyrpt. Every fill method stamps that id. Voucher rows also convert their
 * foreign debit and credit amounts with the exchange rate the context caches for the row's foreign
 * currency, at that precision. The column is enabled only by showReportCurrency.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class ReportCurrencyColumn extends SubLedgerColumnManager {

	/**
	 * context is inherited, and the filter value is read once at construction.
	 */
	private final Long currencyRpt = context.getFilterInfo().getLong("currencyrpt");
	/**
	 * The scale is -1 unless the filter gives a positive report currency id, in which case it is
	 * that currency's amtprecision.
	 */
	private final int rptCurrencyScale = (currencyRpt > 0L) ? (context.getCurrencyFromCache(currencyRpt).getInt("amtprecision")) : -1;
	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		res.add(new Field("endrpt", DataType.BigDecimalType));
		res.add(new Field("creditrpt", DataType.BigDecimalType));
		res.add(new Field("debitrpt", DataType.BigDecimalType));
		res.add(new Field("currencyrptid", DataType.LongType));
		return res;
	}


	@Override
	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillBeginBalanceRow(sourceRow, newRowToFill);
		newRowToFill.setValue(context.getRowMeta().getFieldIndex("currencyrptid"), currencyRpt);

	}

	@Override
	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillYearBalanceRow(sourceRow, newRowToFill);
		newRowToFill.setValue(context.getRowMeta().getFieldIndex("currencyrptid"), currencyRpt);

	}


	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillVoucherRow(sourceRow, newRowToFill);

		Long forCurrency = sourceRow.getLong("currency");

		BigDecimal creditFor = sourceRow.getBigDecimal("creditfor");
		BigDecimal debitFor = sourceRow.getBigDecimal("debitfor");


		// The rate is looked up by the row's foreign currency, and its rate type's calculator
		// converts each foreign amount at the report scale.
		ExchangeRate rate = context.rateCache.getUnchecked(forCurrency);
		BigDecimal creditRpt = rate.getRateType().getRateCalculator().calLocAmount(rate.getValue(),creditFor,rptCurrencyScale);
        BigDecimal debitRpt =  rate.getRateType().getRateCalculator().calLocAmount(rate.getValue(),debitFor,rptCurrencyScale);
		RowMeta rowMeta = context.getRowMeta();
        newRowToFill.setValue(rowMeta.getFieldIndex("creditrpt"), creditRpt);
        newRowToFill.setValue(rowMeta.getFieldIndex("debitrpt"), debitRpt);
		newRowToFill.setValue(context.getRowMeta().getFieldIndex("currencyrptid"), currencyRpt);

	}

	@Override
	public void addDimensionFields(List<String> dimensions) {

	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		// The assert is checked only when assertions are enabled. Otherwise only
		// showReportCurrency decides.
		assert SubLedgerQueryContext.getCurrent().getStateChart().queryForeignCurrency();
		return SubLedgerQueryContext.getCurrent().getStateChart().showReportCurrency();
	}

}
