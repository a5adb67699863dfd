// Stand-in for the platform's DataSet field type StringType (kd.bos.algo.datatype).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    private static final long serialVersionUID = 1L;

    public StringType() {
        super("VARCHAR");
    }
}
