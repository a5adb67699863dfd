// Stand-in for the platform's DataSet field type IntegerType (kd.bos.algo.datatype).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {

    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("INT");
    }
}
