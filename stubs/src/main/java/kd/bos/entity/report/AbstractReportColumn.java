// Stand-in for the platform's report column base (kd.bos.entity.report): a caption.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A column of a report list: a {@link ReportColumn} or a {@link ReportColumnGroup} of columns.
 */
public abstract class AbstractReportColumn {

    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
