package kd.fi.gl.report.common;

/**
 * Positions of the key fields in a report's output rows; -1 when a field is not there.
 */
public interface OutPutIndex {

    /**
     * Each index points into the output row meta; a -1 must be checked before reading a row.
     */
    int getAccountIndex();

    int getCurrencyIndex();

    int getAssgrpIndex();

    int getMeasureunitIndex();

    /**
     * The org's position; the ledgers of one org have none.
     */
    default int getOrgIndex() {
        return -1;
    }
}
