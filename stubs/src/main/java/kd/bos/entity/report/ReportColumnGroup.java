// Stand-in for the platform's report column group (kd.bos.entity.report): a caption over child columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * The child columns (the live list; callers add to it).
     */
    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return fieldKey + "(" + getCaption() + ")" + children;
    }
}
