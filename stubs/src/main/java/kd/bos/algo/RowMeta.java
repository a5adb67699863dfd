// Stand-in for the platform's DataSet row layout (kd.bos.algo).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The fields of a DataSet. Field names are looked up without regard to case, as the database
 * behind the stand-in compares identifiers.
 */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public String getFieldAlias(int index) {
        return fields[index].getAlias();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /**
     * Index of the named field; a field that is not there is an error.
     */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /**
     * Index of the named field; -1 when it is not there and {@code mustExist} is false.
     */
    public int getFieldIndex(String name, boolean mustExist) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (mustExist) {
            throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
