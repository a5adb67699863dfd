package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Builds the columns of the balance-type reports: the amount groups hold a debit and a credit
 * column for each amount kind the query shows (quantity, original currency, base currency, report
 * currency).
 */
public class ReportHelper {

    protected MulOrgQPRpt qParam;

    public ReportHelper(MulOrgQPRpt qParam) {
        this.qParam = qParam;
    }

    /**
     * A column with the caption, field key and field type ("text", "basedata", "amount" ...).
     */
    public static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        return column;
    }

    /**
     * The report's columns; the plain balance report keeps the form's columns as they are.
     */
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        // This returns the list it was given, not a copy, so changes to the result also change the
        // caller's list.
        return columns;
    }

    /**
     * Fills the group with prefix + debit/credit + qty/for/local/rpt columns, for the kinds the
     * query shows: quantity when shown, original currency when queried, base currency always,
     * report currency when shown.
     */
    protected AbstractReportColumn getColumnGroup(ReportColumnGroup group, String prefix) {
        // All debit columns come before all credit columns. Within each side the order is
        // quantity, original, base, report. Field keys are prefix + side + kind, so the prefix
        // "begin" gives "begindebitlocal" and "begincreditlocal".
        String[][] sides = {{"debit", ResManager.loadKDString("借方", "ReportHelper_0", "fi-gl-report")},
            {"credit", ResManager.loadKDString("贷方", "ReportHelper_1", "fi-gl-report")}};
        for (String[] side : sides) {
            if (qParam.isShowQty()) {
                group.getChildren().add(amountColumn(side, ResManager.loadKDString("数量", "ReportHelper_2",
                        "fi-gl-report"), prefix + side[0] + "qty", "qty"));
            }
            if (qParam.isQueryCurrency()) {
                ReportColumn column = amountColumn(side, ResManager.loadKDString("原币", "ReportHelper_3",
                        "fi-gl-report"), prefix + side[0] + "for", "amount");
                // Original-currency amounts take their currency from the row's "currency" field.
                // Base and report amounts use their own currency id fields.
                column.setCurrencyField("currency");
                group.getChildren().add(column);
            }
            // The base currency is added for every side, so a group always holds at least a debit
            // and a credit base-currency column.
            ReportColumn local = amountColumn(side, ResManager.loadKDString("本位币", "ReportHelper_4", "fi-gl-report"),
                    prefix + side[0] + "local", "amount");
            local.setCurrencyField("currencylocalid");
            group.getChildren().add(local);
            if (qParam.isShowRpt()) {
                ReportColumn column = amountColumn(side, ResManager.loadKDString("报告币", "ReportHelper_5",
                        "fi-gl-report"), prefix + side[0] + "rpt", "amount");
                column.setCurrencyField("currencyrptid");
                group.getChildren().add(column);
            }
        }
        return group;
    }

    /**
     * The caption is the side text followed by the kind text, such as debit followed by quantity.
     */
    private static ReportColumn amountColumn(String[] side, String kind, String fieldKey, String fieldType) {
        return createColumn(new LocaleString(side[1] + kind), fieldKey, fieldType);
    }
}
