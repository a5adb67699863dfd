// Stand-in for the platform's DataSet field type TimestampType (kd.bos.algo.datatype).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {

    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("TIMESTAMP");
    }
}
