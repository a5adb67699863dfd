package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Columns of the account balance report: the form's columns, then the amount groups year begin,
 * period begin, current period, year to date and period end.
 */
public class AccBalanceHelper extends ReportHelper {

    public AccBalanceHelper(MulOrgQPRpt qParam) {
        super(qParam);
    }

    /**
     * Appends the amount groups to the form's columns and returns the same list.
     */
    @Override
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        columns.add(group(ResManager.loadKDString("年初余额", "AccBalanceHelper_0", "fi-gl-report"), "yearBeginGroup", "yearb"));
        columns.add(group(ResManager.loadKDString("期初余额", "AccBalanceHelper_1", "fi-gl-report"), "beginGroup", "begin"));
        columns.add(group(ResManager.loadKDString("本期发生", "AccBalanceHelper_2", "fi-gl-report"), "amountGroup", ""));
        columns.add(group(ResManager.loadKDString("本年累计", "AccBalanceHelper_3", "fi-gl-report"), "yearGroup", "year"));
        columns.add(group(ResManager.loadKDString("期末余额", "AccBalanceHelper_4", "fi-gl-report"), "endGroup", "end"));
        return columns;
    }

    private AbstractReportColumn group(String caption, String key, String prefix) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(new LocaleString(caption));
        group.setFieldKey(key);
        return getColumnGroup(group, prefix);
    }
}
