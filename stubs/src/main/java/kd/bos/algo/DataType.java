// Stand-in for the platform's DataSet field types (kd.bos.algo): one singleton per type.
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

/**
 * Type of a DataSet field. Each constant is an instance of its own class in
 * {@code kd.bos.algo.datatype}, so callers may test it with {@code instanceof}.
 */
public abstract class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new LongType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType StringType = new StringType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType DateType = new TimestampType();

    private final String sqlType;

    protected DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * The H2 column type that holds values of this type.
     */
    public String getSqlType() {
        return sqlType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
