// Stand-in for the platform's DataSet field type BooleanType (kd.bos.algo.datatype).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("BOOLEAN");
    }
}
