/*
 * Keeps running balances over ordered subledger rows and writes them into each row. Because
 * createNextProduct returns null, no product row is ever built; the current product stays null,
 * and every row goes through consumeGoods with null as its first argument. Row type 1 opens a
 * balance from its end columns, type 2 adds an entry signed by account and entry direction, and
 * types 3 to 5 copy the running values. When the report currency is shown, each row also gets
 * endrpt converted from its endfor.
 */
package kd.fi.gl.report.subledger.export;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.ExchangeRate;

public class BalanceAccumulator extends SubLedgerSummaryWorker {
    /**
     * Set by each type 1 row and used for every later row until the next type 1 row.
     */
    private int accountDC;

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        return null;
    }

    /**
     * Running totals carried across rows and batches; type 1 rows reset them (endFor only when
     * foreign columns exist).
     */
    private BigDecimal endLocal = BigDecimal.ZERO;
    private BigDecimal endFor = BigDecimal.ZERO;
    private BigDecimal endQty = BigDecimal.ZERO;
    private BigDecimal endPrice = BigDecimal.ZERO;

    @Override
    public void consumeGoods(SubLedgerRow ignored, SubLedgerRow goods) {

        String rowType = goods.getString("rowtype");
        switch (rowType) {
            case "1": {
                Long org = goods.getLong("org");
                Long acctMID = goods.getLong("accountmasterid");
                // The cached direction text is parsed as an integer; for example, an endlocal of
                // 100 with accountDC -1 stores -100.
                accountDC = Integer.parseInt(context.getAccountDcFromCache(org, acctMID));

                endLocal = goods.getBigDecimal("endlocal").multiply(new BigDecimal(accountDC));
                goods.setValue(endLocalIndex, endLocal);
                // Foreign amounts are tracked only when both debit and credit foreign columns were
                // selected.
                if (debitForIndex != -1 && creditForIndex != -1) {
                    endFor = goods.getBigDecimal("endfor").multiply(new BigDecimal(accountDC));
                    goods.setValue(endForIndex, endFor);
                }
                endQty = BigDecimal.ZERO;
                endPrice = BigDecimal.ZERO;

                //若显示数量&单价
                if (isShowQty) {
                    //获取精度
                    DynamicObject unit = context.getUnitFromCache(goods.getLong("measureunit"));
                    // When the unit is not cached, endQty stays zero and the price column is not
                    // written.
                    if (unit != null) {
                        int precision = unit.getInt("precision");
                        int precisionAccount = Integer.parseInt(unit.getString("precisionaccount"));

                        endQty = Optional.ofNullable(goods.getBigDecimal("endqty")).orElse(BigDecimal.ZERO);
                        //期末单价 = 期末原币（无原币列时用本位币）/ 期末数量
                        if (BigDecimal.ZERO.compareTo(endQty) != 0) {
                            if (debitForIndex != -1 && creditForIndex != -1) {
                                // precisionAccount is passed as BigDecimal's rounding mode
                                // argument; endFor 90 over endQty 3 at precision 2 gives 30.00.
                                endPrice = endFor.divide(endQty, precision, precisionAccount);
                            } else {
                                endPrice = endLocal.divide(endQty, precision, precisionAccount);
                            }
                        } else {
                            endPrice = BigDecimal.ZERO;
                        }
                        goods.setValue(endPriceIndex, endPrice);
                    }
                }
                // The direction column is 0 for a zero balance, otherwise the account direction.
                goods.setValue(dcIndex, BigDecimal.ZERO.compareTo(endLocal) == 0 ? 0 : accountDC);
                break;
            }
            case "2": {
                String entryDC = goods.getString("dc");
                if (debitForIndex != -1 && creditForIndex != -1) {
                    // Direction "1" reads the debit column, any other value the credit column.
                    BigDecimal amountFor = goods.getBigDecimal("1".equals(entryDC) ? "debitfor" : "creditfor");
                    endFor = endFor.add(amountFor.multiply(BigDecimal.valueOf((long)accountDC * Integer.parseInt(entryDC))));
                    goods.setValue(endForIndex, endFor);
                }
                BigDecimal amountLocal = goods.getBigDecimal("1".equals(entryDC) ? "debitlocal" : "creditlocal");
                // The amount is multiplied by accountDC times the parsed entry direction; with
                // both at 1, debitlocal 50 on a balance of 200 gives 250.
                endLocal = endLocal.add(amountLocal.multiply(BigDecimal.valueOf((long)accountDC * Integer.parseInt(entryDC))));
                goods.setValue(endLocalIndex, endLocal);

                if (isShowQty) {
                    DynamicObject unit = context.getUnitFromCache(goods.getLong("measureunit"));
                    if (unit != null) {
                        int precision = unit.getInt("precision");
                        int precisionAccount = Integer.parseInt(unit.getString("precisionaccount"));
                        BigDecimal qty = goods.getBigDecimal("1".equals(entryDC) ? "debitqty" : "creditqty");
                        // Quantity follows the same sign rule as the amounts.
                        endQty = endQty.add(qty.multiply(BigDecimal.valueOf((long)accountDC * Integer.parseInt(entryDC))));
                        goods.setValue(endQtyIndex, endQty);
                        if (debitForIndex != -1 && creditForIndex != -1) {
                            // 期末单价 = 结余金额 / 结余数量
                            endPrice = endQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                                    : endFor.divide(endQty, precision, precisionAccount);
                        } else {
                            endPrice = endQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                                    : endLocal.divide(endQty, precision, precisionAccount);
                        }
                        goods.setValue(endPriceIndex, endPrice);
                    }
                }
                goods.setValue(dcIndex, BigDecimal.ZERO.compareTo(endLocal) == 0 ? 0 : accountDC);
                break;
            }
            case "3":
            case "4":
            case "5":
                // These row types do not change the balance; they only receive the current running
                // values.
                goods.setValue(endLocalIndex, endLocal);
                if (debitForIndex != -1 && creditForIndex != -1) {
                    goods.setValue(endForIndex, endFor);
                }
                if (isShowQty) {
                    goods.setValue(endQtyIndex, endQty);
                    goods.setValue(endPriceIndex, endPrice);
                }
                goods.setValue(dcIndex, BigDecimal.ZERO.compareTo(endLocal) == 0 ? 0 : accountDC);
                break;
            default:
                break;
        }
        if (isShowRpt) {
            if (rptCurrencyScale == -1) {
                // The report currency's amount precision is loaded once, on the first row, while
                // -1 marks it as not loaded.
                rptCurrencyScale = context.getCurrencyFromCache(context.getFilterInfo().getLong("currencyrpt")).getInt("amtprecision");
            }
            // Converts the row's endfor with the cached rate for the row's currency, using the
            // rate type's own calculator.
            ExchangeRate rate = context.rateCache.getUnchecked(goods.getLong("currency"));
            BigDecimal endRpt = rate.getRateType().getRateCalculator()
                    .calLocAmount(rate.getValue(), goods.getBigDecimal("endfor"), rptCurrencyScale);
            goods.setValue(context.getRowMeta().getFieldIndex("endrpt"), endRpt);
        }
    }

    /**
     * -1 until the first row that shows the report currency loads it.
     */
    private int rptCurrencyScale = -1;

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        return true;
    }
}
