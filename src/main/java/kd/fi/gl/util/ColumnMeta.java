package kd.fi.gl.util;

import java.util.function.Function;

import kd.bos.algo.DataType;

/**
 * One column of a DataSet built from objects: its name, type and how a row's value is read.
 */
public class ColumnMeta<T> {

    private final String name;
    private final DataType type;
    private final Function<T, Object> getter;

    public ColumnMeta(String name, DataType type, Function<T, Object> getter) {
        this.name = name;
        this.type = type;
        this.getter = getter;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    /** The column's value for the object. */
    public Object getValue(T row) {
        // A getter may return null. buildDataSet keeps null as null, even in text columns.
        return getter.apply(row);
    }
}
