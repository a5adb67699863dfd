/*
 * Builds the ordered list of column definitions that turns each AssistBalanceSubtotal into one
 * flat dataset row; each ColumnMeta pairs a field name and DataType with a lambda that pulls that
 * field's value from the subtotal. The constructor first adds the identifying columns: row type,
 * one column per assist dimension, account, currencies, org, measure unit and assist tree
 * category. It then calls five builders in a fixed order, and each builder appends eight amount
 * columns for its balance phase. Construction reads the account index from
 * AssistBalanceContext.get(), so that context must already be populated. build() returns the list
 * that was filled here.
 */
package kd.fi.gl.report.assistbalance;

import static java.math.BigDecimal.ZERO;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.ColumnMeta;
import kd.fi.gl.util.IDataSetMeta;

/**
 * Column definitions are fixed once the constructor finishes; rows are converted later by applying
 * each column's lambda in list order.
 */
public class AssistBalanceDSMeta implements IDataSetMeta<AssistBalanceSubtotal> {

    /**
     * The first assist column is named "assval" with no suffix; later ones append their index,
     * giving "assval1", "assval2" and so on.
     */
    private static final String ASSIST_FIELD_PREFIX = "assval";

    /**
     * List order is the dataset column order. The initial capacity of 8 is only a hint, since far
     * more than eight columns are appended.
     */
    private List<ColumnMeta<AssistBalanceSubtotal>> rowConverter = new ArrayList<>(8);

    /**
     * assistLength sets how many assist value columns exist. A localCurrency of 0 blanks the local
     * amounts. rptCurrency adds a report currency column only when present. isShowCurrencyColumn
     * decides which row types carry a currency id.
     */
    public AssistBalanceDSMeta(int assistLength, long localCurrency,
                               Optional<Long> rptCurrency, boolean isShowCurrencyColumn) {

        // Fetched once and captured by the "number" lambda, so every later row lookup uses this
        // instance of the index.
        AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();

        // Lets consumers tell detail rows from the various subtotal and total rows by the
        // SubtotalType name.
        rowConverter.add(new ColumnMeta<>("_rowtype", DataType.StringType, (x) -> x.getType().toString()));

        for (int i = 0; i < assistLength; ++i) {
            // The loop variable is copied into an effectively final local so that each lambda
            // captures its own index rather than the changing counter.
            final int index = i;
            // Example: with assistLength 3 the columns are assval, assval1 and assval2, reading
            // assist values 0, 1 and 2. Total rows get "" for each; other rows need at least
            // assistLength assist values in their sample key.
            rowConverter.add(new ColumnMeta<>(String.format("%s%s", ASSIST_FIELD_PREFIX, i == 0 ? "" : i),
                    DataType.StringType, (x) -> x.getType() == SubtotalType.Total
                    ? "" : x.getSampleBalanceKey().getAssistValues().get(index)));
        }

        // Total rows have no single account, so the number is blank and the account id is 0; other
        // rows resolve the number through the captured accountIndex.
        rowConverter.add(new ColumnMeta<>("number", DataType.StringType,
                (x) -> x.getType() == SubtotalType.Total ? "" : accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).getNumber()));
        rowConverter.add(new ColumnMeta<>("account", DataType.LongType,
                (x) -> x.getType() == SubtotalType.Total ? 0L : x.getSampleBalanceKey().getAccountId()));
        rowConverter.add(
                new ColumnMeta<>(
                        "currencyid",
                        DataType.LongType,
                        (x) -> {
                            // Because && binds tighter than ||, this is true whenever the currency
                            // column is hidden, for any row type, or when it is shown and the row
                            // is a Currency, Org or MeasureUnit subtotal. Example: shown with a
                            // Total row gives 0L; hidden with a Total row gives the sample key's
                            // currency id.
                            boolean isSetOriginCurrency = (isShowCurrencyColumn &&
                                    (SubtotalType.Currency == x.getType() 
                                            || SubtotalType.Org == x.getType()
                                            || SubtotalType.MeasureUnit == x.getType())
                                    || !isShowCurrencyColumn);
                            if (isSetOriginCurrency) {
                                return x.getSampleBalanceKey().getCurrencyId();
                            }
                            return 0L;
                        }));
        // Org and measure unit ids are filled only on their own subtotal type; every other row
        // gets 0 or "".
        rowConverter.add(new ColumnMeta<>("orgid", DataType.LongType, (x) -> x.getType() != SubtotalType.Org ? Long.valueOf(0L) : x.getSampleBalanceKey().getOrgId()));
        rowConverter.add(new ColumnMeta<>("measureunit", DataType.LongType, (x) -> x.getType() != SubtotalType.MeasureUnit ? Long.valueOf(0L) : x.getSampleBalanceKey().getMeasureUnitId()));
        rowConverter.add(new ColumnMeta<>("measureunitname", DataType.StringType, (x) -> x.getType() != SubtotalType.MeasureUnit ? "" : x.getSampleBalanceKey().getMeasureUnitName()));
        // Every row carries the same local currency id passed to the constructor, including 0 when
        // there is no local currency.
        rowConverter.add(
                new ColumnMeta<>(
                        "currencylocalid",
                        DataType.LongType,
                        (x) -> localCurrency));
        // Total rows get the localized total label. Other rows look up the name through
        // AssistBalanceContext.getAccountVOById, not the captured accountIndex that the number
        // column uses.
        rowConverter.add(new ColumnMeta<>("name", DataType.StringType,
                (x) -> x.getType() == SubtotalType.Total ? ReportMulLang.getHeJi() : AssistBalanceContext.getAccountVOById(x.getSampleBalanceKey().getAccountId()).getName()));

        // With no report currency the column is left out altogether, not filled with 0, so every
        // column after it moves up one position.
        if (rptCurrency.isPresent()) {
            rowConverter.add(new ColumnMeta<>("currencyrptid", DataType.LongType, (x) -> rptCurrency.get()));
        }

        // The tree columns are null when the row has no assist tree category, so nulls here mean
        // "no category" rather than 0.
        rowConverter.add(new ColumnMeta<>("treeid", DataType.LongType, (x) -> null == x.getAssistTreeCategoryVO() ? null : x.getAssistTreeCategoryVO().getId()));
        // Uses the parent point's category id, so a parent point is expected to carry a non-null
        // category.
        rowConverter.add(new ColumnMeta<>("treeparent", DataType.LongType, (x) -> {
            if (null != x.getParentPoint()) {
                return x.getParentPoint().getAssistTreeCategoryVO().getId();
            }

            return null;
        }));
        rowConverter.add(new ColumnMeta<>("treename", DataType.StringType, (x) -> null == x.getAssistTreeCategoryVO() ? null : x.getAssistTreeCategoryVO().getName()));
        rowConverter.add(new ColumnMeta<>("treenumber", DataType.StringType, (x) -> null == x.getAssistTreeCategoryVO() ? null : x.getAssistTreeCategoryVO().getNumber()));
        rowConverter.add(new ColumnMeta<>("longnumber", DataType.StringType, (x) -> null == x.getAssistTreeCategoryVO() ? null : x.getAssistTreeCategoryVO().getLongNumber()));
        rowConverter.add(new ColumnMeta<>("treelevel", DataType.IntegerType, (x) -> null == x.getAssistTreeCategoryVO() ? null : x.getAssistTreeCategoryVO().getLevel()));
        // The boolean leaf flag is stored as an integer, 1 for a leaf and 0 otherwise, to fit the
        // IntegerType column.
        rowConverter.add(new ColumnMeta<>("treeleaf", DataType.IntegerType, (x) -> null == x.getAssistTreeCategoryVO() ? null : x.getAssistTreeCategoryVO().getIsLeaf() ? 1 : 0));

        // A local currency of 0 means there is no local currency, so every local amount column
        // returns ZERO instead of reading getLocal().
        boolean isHideLocalAmount = (localCurrency == 0L);

        // The call order fixes the column order: year begin, period begin, current period, year
        // accumulated, then period end.
        buildYearBegin(isHideLocalAmount);
        buildPeriodBegin(isHideLocalAmount);
        buildPeriod(isHideLocalAmount);
        buildYearAccumulated(isHideLocalAmount);
        buildPeriodEnd(isHideLocalAmount);

    }

    /**
     * Appends the year-begin debit and credit pairs for origin, local, quantity and report
     * amounts, in that order; the later builders repeat this layout with other BalanceUnitVO
     * getters.
     */
    private void buildYearBegin(boolean isHideLocalAmount) {
        // 年初
        rowConverter.add(new ColumnMeta<>("yearbegindebitfor", DataType.BigDecimalType,
                (x) -> {
                    // The origin amount is optional, so an empty Optional yields ZERO rather than
                    // a null cell.
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getYearBeginDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("yearbegincreditfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getYearBeginCredit() : ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("yearbegindebitlocal", DataType.BigDecimalType,
                (x) -> {
                    // The flag is checked before getLocal(), so hidden local amounts never touch
                    // the local balance.
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getYearBeginDebit();
                }));
        rowConverter.add(new ColumnMeta<>("yearbegincreditlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getYearBeginCredit();
                }));
        rowConverter.add(new ColumnMeta<>("yearbegindebitqty", DataType.BigDecimalType,
                (x) -> {
                    // Quantities are emitted only on MeasureUnit subtotal rows; other rows give
                    // ZERO even if a quantity balance is present.
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getYearBeginDebit() : ZERO;
                    }
                    return ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("yearbegincreditqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getYearBeginCredit() : ZERO;
                    }
                    return ZERO;
                }));

        // The report amount is optional and falls back to ZERO when absent, whether or not the
        // currencyrptid column was added.
        rowConverter.add(new ColumnMeta<>("yearbegindebitrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getYearBeginDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("yearbegincreditrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getYearBeginCredit() : ZERO;
                }));
    }

    /**
     * Same eight-column layout as the year-begin builder, reading getBeginDebit and
     * getBeginCredit.
     */
    private void buildPeriodBegin(boolean isHideLocalAmount) {
        // 期初
        rowConverter.add(new ColumnMeta<>("begindebitfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getBeginDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("begincreditfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getBeginCredit() : ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("begindebitlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getBeginDebit();
                }));
        rowConverter.add(new ColumnMeta<>("begincreditlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getBeginCredit();
                }));
        rowConverter.add(new ColumnMeta<>("begindebitqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getBeginDebit() : ZERO;
                    }
                    return ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("begincreditqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getBeginCredit() : ZERO;
                    }
                    return ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("begindebitrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getBeginDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("begincreditrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getBeginCredit() : ZERO;
                }));
    }


    /**
     * Current-period movement, reading getDebit and getCredit for each amount kind.
     */
    private void buildPeriod(boolean isHideLocalAmount) {
        // 本期
        rowConverter.add(new ColumnMeta<>("debitfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("creditfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getCredit() : ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("debitlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getDebit();
                }));
        rowConverter.add(new ColumnMeta<>("creditlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getCredit();
                }));
        rowConverter.add(new ColumnMeta<>("debitqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getDebit() : ZERO;
                    }
                    return ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("creditqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getCredit() : ZERO;
                    }
                    return ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("debitrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("creditrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getCredit() : ZERO;
                }));
    }

    /**
     * Year-to-date movement, reading getYearDebit and getYearCredit.
     */
    private void buildYearAccumulated(boolean isHideLocalAmount) {
        // 本年累计
        rowConverter.add(new ColumnMeta<>("yeardebitfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getYearDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("yearcreditfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getYearCredit() : ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("yeardebitlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getYearDebit();
                }));
        rowConverter.add(new ColumnMeta<>("yearcreditlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getYearCredit();
                }));

        rowConverter.add(new ColumnMeta<>("yeardebitqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getYearDebit() : ZERO;
                    }
                    return ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("yearcreditqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getYearCredit() : ZERO;
                    }
                    return ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("yeardebitrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getYearDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("yearcreditrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getYearCredit() : ZERO;
                }));
    }

    /**
     * Closing balances, reading getEndDebit and getEndCredit; this is the last group, so these are
     * the final columns.
     */
    private void buildPeriodEnd(boolean isHideLocalAmount) {
        // 期末
        rowConverter.add(new ColumnMeta<>("enddebitfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getEndDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("endcreditfor", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getOrigin().isPresent() ? x.getAmount().getOrigin().get().getEndCredit() : ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("enddebitlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getEndDebit();
                }));
        rowConverter.add(new ColumnMeta<>("endcreditlocal", DataType.BigDecimalType,
                (x) -> {
                    if (isHideLocalAmount) {
                        return ZERO;
                    }
                    BalanceUnitVO local = x.getAmount().getLocal();
                    return local.getEndCredit();
                }));

        rowConverter.add(new ColumnMeta<>("enddebitqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getEndDebit() : ZERO;
                    }
                    return ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("endcreditqty", DataType.BigDecimalType,
                (x) -> {
                    if (x.getType() == SubtotalType.MeasureUnit) {
                        return x.getAmount().getQty().isPresent() ? x.getAmount().getQty().get().getEndCredit() : ZERO;
                    }
                    return ZERO;
                }));

        rowConverter.add(new ColumnMeta<>("enddebitrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getEndDebit() : ZERO;
                }));
        rowConverter.add(new ColumnMeta<>("endcreditrpt", DataType.BigDecimalType,
                (x) -> {
                    return x.getAmount().getRpt().isPresent() ? x.getAmount().getRpt().get().getEndCredit() : ZERO;
                }));
    }

    /**
     * Returns the field itself, not a copy, so changes the caller makes to the list alter this
     * instance's columns.
     */
    public List<ColumnMeta<AssistBalanceSubtotal>> build() {
        return rowConverter;
    }
}
