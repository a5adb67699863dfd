// Stand-in for the platform's light-analysis meta (kd.bos.entity.qing): a serialisable column list.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QingMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    /**
     * The columns in the order they were added (the live list).
     */
    public List<Field> getColumns() {
        return columns;
    }
}
