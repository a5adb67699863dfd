package kd.fi.gl.util;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;

/**
 * Helpers of the assist reconciliation report.
 */
public class ACAccountCheckHelper {

    /**
     * Static helpers only.
     */
    private ACAccountCheckHelper() {
    }

    /**
     * Appends the left list's columns: one per assist dimension of the filter, keyed by its flex
     * field, as the rows of {@link SubsiDiaryHelper#createRows} hold them.
     */
    public static void createAccountancyTypeColumns(List<AbstractReportColumn> columns, FilterInfo filter) {
        // Delegates so the columns match the rows of SubsiDiaryHelper key for key.
        SubsiDiaryHelper.createAccountancyTypeColumns(columns, filter);
    }
}
