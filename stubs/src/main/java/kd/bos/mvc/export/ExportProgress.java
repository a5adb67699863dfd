// Stand-in for the platform's export progress contract (kd.bos.mvc.export).
package kd.bos.mvc.export;

import java.util.Map;

/**
 * Where a background export reports how far it is and what it produced.
 */
public interface ExportProgress {

    /**
     * {@code current} of {@code total} rows are done.
     */
    void feedbackProgress(int total, int current);

    /**
     * Results for the caller, e.g. "downloadurl" or "failReason".
     */
    void feedbackCustData(Map<String, Object> data);

    /**
     * The export has ended (successfully or not).
     */
    void complete();
}
