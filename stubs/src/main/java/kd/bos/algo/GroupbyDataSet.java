// Stand-in for the platform's grouped DataSet (kd.bos.algo).
package kd.bos.algo;

public interface GroupbyDataSet {

    /**
     * Sums a field, keeping its name.
     */
    GroupbyDataSet sum(String field);

    /**
     * Sums an expression under an alias.
     */
    GroupbyDataSet sum(String expr, String alias);

    /**
     * Per group, the value of {@code valueField} on the row with the largest {@code maxField}.
     */
    GroupbyDataSet maxP(String maxField, String valueField);

    DataSet finish();
}
