// Stand-in for the platform's DataSet join builder (kd.bos.algo).
package kd.bos.algo;

public interface JoinDataSet {

    /**
     * Adds a pair of equal fields, left side and right side; may be called more than once.
     */
    JoinDataSet on(String leftField, String rightField);

    /**
     * Fields (expressions with optional alias) taken from the left side only.
     */
    JoinDataSet select(String[] leftFields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
