/*
 * Adapts the general subsidiary ledger query to auxiliary dimensions. It puts org and one column
 * per dimension in front of the inherited row meta, installs an output index for those columns,
 * and uses a single grouping schema for period, year and opening-period data. The constructor runs
 * these steps in order from the given assistValCols and assistMap. Both must list the dimensions
 * in the same order, since column i takes its type from the i-th assistMap entry.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.subledger.SubLedgerReportQuery;

public class AuxSubLedgerReportQuery extends SubLedgerReportQuery {
    private List<String> assistValCols;
    private LinkedHashMap<String, Tuple2<String, Set<Object>>> assistMap;

    public AuxSubLedgerReportQuery(QueryParamRpt qpRpt, List<String> assistValCols,
            LinkedHashMap<String, Tuple2<String, Set<Object>>> assistMap) {
        super(qpRpt, null);
        this.assistValCols = assistValCols;
        this.assistMap = assistMap;

        this.initRowMeta();
        this.initOpIndex();
        this.initSchema();
    }

    private void initSchema() {
        super.setPeriodSchema(this.getSchema());
        super.setYearSchema(this.getSchema());
        super.setBeginPeriodSchema(this.getSchema());
    }

    /**
     * Group keys that follow org and the assist columns; e.g. with two dimensions the group-by is
     * org, assval, assval1, account, currency, period, bookeddatestr, rowtype, summed over the
     * inherited sum fields.
     */
    private static final String[] grp = new String[] { "account", "currency", "period", "bookeddatestr", "rowtype" };

    private DataSchema getSchema() {
        List<String> grpList = new ArrayList<>(10);
        grpList.add("org");
        grpList.addAll(this.assistValCols);
        grpList.addAll(Arrays.asList(grp));

        String[] groupBy = grpList.toArray(new String[0]);
        String[] sumBy = super.getSumBy();
        return super.getDataSchema(groupBy, sumBy);
    }

    private void initOpIndex() {
        AuxSubLedgerOutPutIndex opIndex = new AuxSubLedgerOutPutIndex(this, this.assistValCols);
        super.setOpIndex(opIndex);
    }

    private void initRowMeta() {
        // The LinkedHashSet puts org and the assist columns first and the inherited fields after
        // them in their order, dropping an inherited field only when it equals one already added.
        Set<Field> list = new LinkedHashSet<>();
        this.addDefaultField(list);

        RowMeta rowMeta = super.getRowMeta();
        Field[] fields = rowMeta.getFields();
        list.addAll(Arrays.asList(fields));
        RowMeta newRowMeta = new RowMeta(list.toArray(new Field[0]));
        this.setRowMeta(newRowMeta);
    }

    /**
     * 添加核算维度
     */
    private void addDefaultField(Set<Field> fieldList) {
        fieldList.add(new Field("org", DataType.LongType));
        List<String> typeList = this.assistMap.values().stream().map(x -> x.t1).collect(Collectors.toList());
        for (int i = 0; i < this.assistValCols.size(); i++) {
            String type = typeList.get(i);
            // Only numeric-key base data yields a Long column; text and varchar-key base data
            // yield strings.
            if (AuxSubLedgerQueryRpt.TYPE_BASE_LONG.equals(type)) {

                fieldList.add(new Field(this.assistValCols.get(i), DataType.LongType));
            } else {
                fieldList.add(new Field(this.assistValCols.get(i), DataType.StringType));
            }
        }
    }
}
