package kd.fi.gl.report.accbalance.treelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;

/**
 * Reshapes the account balance rows for the org tree view, and prints rows for logs.
 */
public final class TreeReportHelper {

    /** The fields that make a row's key in the balance rows. */
    private static final String[] KEY_FIELDS = {"account", "currency", "org", "assgrp", "measureunit", "period"};

    private TreeReportHelper() {
    }

    /**
     * One line per row with the listed fields ("field=value, ..."); reads the DataSet.
     */
    public static List<String> printDataSet(DataSet ds, List<String> fields) {
        List<String> lines = new ArrayList<>();
        RowMeta meta = ds.getRowMeta();
        for (Row row : ds) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                // A field the DataSet does not have is skipped instead of failing, so a row with
                // none of the listed fields gives an empty line.
                if (meta.getFieldIndex(field, false) >= 0) {
                    line.append(line.length() == 0 ? "" : ", ").append(field).append('=').append(row.get(field));
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * One line per row with every field.
     */
    public static List<String> printDataSet(DataSet ds) {
        return printDataSet(ds, Arrays.asList(ds.getRowMeta().getFieldNames()));
    }

    /**
     * An expression giving each row an id of its key fields ("account_currency_org_...").
     */
    public static String getRowidExpr(DataSet ds) {
        List<String> parts = new ArrayList<>();
        for (String field : KEY_FIELDS) {
            if (ds.getRowMeta().getFieldIndex(field, false) >= 0) {
                // Only the key fields the DataSet has take part, in KEY_FIELDS order. With
                // account, currency and period present this gives concat(account, '_', currency,
                // '_', period).
                parts.add(parts.isEmpty() ? field : "'_', " + field);
            }
        }
        return "concat(" + String.join(", ", parts) + ")";
    }

    /**
     * The rows as an org tree: each row stays as a leaf under its org; every org above it up to
     * the queried org gets a group row (isgroupnode true) per key that sums its children's
     * amounts. Adds rowid, pid (the parent row's rowid, '0' at the top), porgid (the parent org),
     * isgroupnode, orgname and forgname (the parent org's name); a group row comes before its
     * children.
     */
    public static DataSet rebuildDataBySumUpView(DataSet ds, MulOrgQPRpt qpRpt) {
        RowMeta meta = ds.getRowMeta();
        int orgIndex = meta.getFieldIndex("org");
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("bos_org_structure", "org, parent",
                new QFilter[] {new QFilter("org", "in", qpRpt.getChildOrg())})) {
            // The queried org gets no parent entry, so the climb up the tree always stops there.
            if (link.getLong("org") != qpRpt.getPorg()) {
                parents.put(link.getLong("org"), link.getLong("parent"));
            }
        }
        Map<Long, String> orgNames = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name",
                new QFilter[] {new QFilter("id", "in", qpRpt.getChildOrg())})) {
            orgNames.put(org.getLong("id"), org.getString("name"));
        }
        // key (the row without org and amounts) -> org -> row, group rows included
        Map<List<Object>, Map<Long, Object[]>> groups = new LinkedHashMap<>();
        for (Row row : ds) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            // The key leaves out org and every amount, so rows that differ only by org and amounts
            // share one tree.
            Map<Long, Object[]> tree = groups.computeIfAbsent(key(meta, values), k -> new LinkedHashMap<>());
            Long org = (Long) values[orgIndex];
            tree.put(org, values);
            // Every ancestor gets this row's amounts, not only the direct parent, so each group
            // row sums all rows below it.
            for (Long parent = parents.get(org); parent != null; parent = parents.get(parent)) {
                Object[] group = tree.get(parent);
                if (group == null) {
                    // The first row to reach a group org becomes that group's start: it keeps its
                    // amounts and takes the group org. Later rows are added to it.
                    group = values.clone();
                    group[orgIndex] = parent;
                    tree.put(parent, group);
                } else {
                    for (int i = 0; i < values.length; i++) {
                        // Only BigDecimal columns are summed. A null child amount is skipped, and
                        // a null group amount takes the child's value; for example, 100 plus 50
                        // gives 150.
                        if (meta.getFields()[i].getDataType() == DataType.BigDecimalType && values[i] != null) {
                            group[i] = group[i] == null ? values[i] : ((BigDecimal) group[i]).add((BigDecimal) values[i]);
                        }
                    }
                }
            }
        }
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        fields.add(new Field("rowid", DataType.StringType));
        fields.add(new Field("pid", DataType.StringType));
        fields.add(new Field("porgid", DataType.LongType));
        fields.add(new Field("isgroupnode", DataType.BooleanType));
        fields.add(new Field("orgname", DataType.StringType));
        fields.add(new Field("forgname", DataType.StringType));
        DataSetBuilder builder = Algo.create(TreeReportHelper.class.getName())
                .createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        // The same org turns up in many keys' trees, so the key's number keeps rowids unique. For
        // example, org 1001 in the third key gets "3_1001".
        int groupNo = 0;
        for (Map<Long, Object[]> tree : groups.values()) {
            groupNo++;
            for (Long org : order(tree, parents)) {
                Long parent = parents.get(org);
                // A parent counts only if it is in this key's tree. Otherwise the row is a top row
                // with pid "0" and porgid 0.
                boolean hasParent = parent != null && tree.containsKey(parent);
                // Pads with nulls for the six added columns that are filled below.
                Object[] values = Arrays.copyOf(tree.get(org), fields.size());
                int i = meta.getFieldCount();
                values[i] = groupNo + "_" + org;
                values[i + 1] = hasParent ? groupNo + "_" + parent : "0";
                values[i + 2] = hasParent ? parent : 0L;
                // True when any org of this tree hangs under this one. A row that came from the
                // data can therefore also be a group node.
                values[i + 3] = tree.keySet().stream().anyMatch(child -> org.equals(parents.get(child)));
                values[i + 4] = orgNames.get(org);
                values[i + 5] = hasParent ? orgNames.get(parent) : null;
                builder.append(values);
            }
        }
        return builder.build();
    }

    private static List<Object> key(RowMeta meta, Object[] values) {
        List<Object> key = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            String name = meta.getFieldName(i);
            if (!"org".equalsIgnoreCase(name) && meta.getFields()[i].getDataType() != DataType.BigDecimalType) {
                key.add(values[i]);
            }
        }
        return key;
    }

    /**
     * The orgs of one key's tree, each group org before the orgs below it.
     */
    private static List<Long> order(Map<Long, Object[]> tree, Map<Long, Long> parents) {
        List<Long> ordered = new ArrayList<>();
        for (Long org : tree.keySet()) {
            Long parent = parents.get(org);
            // Roots are the orgs whose parent is not in this tree. Each root is followed depth
            // first by the orgs below it.
            if (parent == null || !tree.containsKey(parent)) {
                addWithChildren(org, tree, parents, ordered);
            }
        }
        return ordered;
    }

    private static void addWithChildren(Long org, Map<Long, Object[]> tree, Map<Long, Long> parents, List<Long> ordered) {
        ordered.add(org);
        for (Long child : tree.keySet()) {
            if (org.equals(parents.get(child))) {
                addWithChildren(child, tree, parents, ordered);
            }
        }
    }
}
