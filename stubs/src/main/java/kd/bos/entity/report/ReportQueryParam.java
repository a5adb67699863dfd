// Stand-in for the platform's report query parameter (kd.bos.entity.report): a serialisable bean.
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * What a report is queried with: the filter, and for a batched report the current batch. The
 * batch is not serialised (it holds live rows); after deserialisation it starts empty.
 */
public class ReportQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private FilterInfo filter = new FilterInfo();
    private transient ByBatchInfo byBatchInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    /**
     * The batch state of a batched report (created empty on first use); the host fills it before
     * each batch's query.
     */
    public ByBatchInfo byBatchInfo() {
        if (byBatchInfo == null) {
            byBatchInfo = new ByBatchInfo();
        }
        return byBatchInfo;
    }
}
