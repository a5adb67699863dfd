/*
 * Checks the columns that GeneralLedgerHelperRpt.addColumns appends to a list that already holds
 * one report column, for the base-currency and all-currency modes with the quantity switch on or
 * off. Each test gets a filter for org 100 and book type 10 from the set-up, adds the currency
 * mode and showqty through columns(), and compares the flattened text from layout() with an
 * expected string. The column put in before the call is checked for the hyperlink flag and then
 * left out of the layout, so the expected strings hold only what addColumns appends.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * The general ledger's column layout per currency mode and quantity switch.
 */
class GeneralLedgerHelperRptTest {

    /**
     * Rebuilt before every test, so the currency and showqty items that columns() adds never carry
     * over from one test to the next.
     */
    private FilterInfo filter;

    @BeforeEach
    void load() {
        DB.load("data.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
    }

    /**
     * Adds its items to the shared filter, so each test calls it once; the QueryParamRpt is built
     * from the filter after those items are in.
     */
    private List<AbstractReportColumn> columns(String currency, boolean showQty) {
        filter.addFilterItem("currency", currency);
        filter.addFilterItem("showqty", showQty);
        List<AbstractReportColumn> columns = new ArrayList<>();
        columns.add(new ReportColumn());
        GeneralLedgerHelperRpt.addColumns(columns, new QueryParamRpt(filter));
        // The column that was in the list before the call must come out marked as a hyperlink.
        assertTrue(((ReportColumn) columns.get(0)).isHyperlink());
        return columns;
    }

    /**
     * Skips the first column and writes each plain column as its key, with "(hidden)" when hidden,
     * and each group as key{child child }; group children are cast to ReportColumn and their
     * hidden flags are not shown. The trim drops the trailing space.
     */
    private static String layout(List<AbstractReportColumn> columns) {
        StringBuilder text = new StringBuilder();
        for (AbstractReportColumn column : columns.subList(1, columns.size())) {
            if (column instanceof ReportColumnGroup) {
                text.append(((ReportColumnGroup) column).getFieldKey()).append('{');
                for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
                    text.append(((ReportColumn) child).getFieldKey()).append(' ');
                }
                text.append("} ");
            } else {
                ReportColumn c = (ReportColumn) column;
                text.append(c.getFieldKey()).append(c.isHide() ? "(hidden) " : " ");
            }
        }
        return text.toString().trim();
    }

    @Test
    void baseCurrencyWithoutQuantity() {
        assertEquals("currencyid(hidden) period description debitlocal creditlocal balanceGroup{direction endlocal }",
                layout(columns("basecurrency", false)));
    }

    @Test
    void allCurrenciesWithQuantity() {
        List<AbstractReportColumn> columns = columns("allcurrency", true);
        assertEquals("currencyid(hidden) currencyname period description measureunitname debitGroup{debitqty debitfor "
                + "debitlocal } creditGroup{creditqty creditfor creditlocal } balanceGroup{endqty direction endfor "
                + "endlocal }", layout(columns));
        // Index 6 follows from the layout: after the first column come currencyid, currencyname,
        // period, description and measureunitname at 1 to 5. Inside each group the quantity is
        // tied to the measure unit field, the foreign amount to currencyid and the local amount to
        // currencylocalid.
        ReportColumnGroup debit = (ReportColumnGroup) columns.get(6);
        assertEquals("measureunit", ((ReportColumn) debit.getChildren().get(0)).getMeasureUnitField());
        assertEquals("currencyid", ((ReportColumn) debit.getChildren().get(1)).getCurrencyField());
        assertEquals("currencylocalid", ((ReportColumn) debit.getChildren().get(2)).getCurrencyField());
    }

    @Test
    void baseCurrencyWithQuantityShowsQuantityAndBaseAmounts() {
        // With the base currency and quantities on, currencyname and the foreign amount columns
        // are absent, while the quantity columns and measureunitname remain.
        assertEquals("currencyid(hidden) period description measureunitname debitGroup{debitqty debitlocal } "
                + "creditGroup{creditqty creditlocal } balanceGroup{endqty direction endlocal }",
                layout(columns("basecurrency", true)));
    }
}
