// Stand-in for the platform's light-analysis data page (kd.bos.entity.qing): a plain serialisable bean.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A page of rows; {@code dataindex} maps each column key to its position in the row arrays.
 */
public class QingData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Integer> dataindex;
    private List<Object[]> rows;

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
