// Stand-in for the platform's DataSet field type LongType (kd.bos.algo.datatype).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {

    private static final long serialVersionUID = 1L;

    public LongType() {
        super("BIGINT");
    }
}
