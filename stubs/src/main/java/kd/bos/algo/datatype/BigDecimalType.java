// Stand-in for the platform's DataSet field type BigDecimalType (kd.bos.algo.datatype).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("NUMERIC(38,10)");
    }
}
