// Stand-in for the platform's row-by-row DataSet builder (kd.bos.algo).
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] values);

    DataSetBuilder append(AbstractRow row);

    DataSet build();
}
