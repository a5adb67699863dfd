package example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.report.GeneralLedgerHelperRpt;
import kd.fi.gl.report.QueryParamRpt;

/**
 * Does the host's part for one report plug-in: loads a data script into the stand-in database,
 * builds the report filter from key=value arguments, calls the plug-in as the platform does for
 * its kind and prints what it returns.
 *
 * <pre>
 * args: plug-in class [--data file.sql] [--selected entity:id] [key=value ...]
 * value: 123 a Long, true/false a Boolean, 2023-01-31 a Date, bos_org:100 the loaded object,
 *        bd_accountview:1001,1122 (or bd_accountview:1001, with a trailing comma) a collection,
 *        anything else a String
 * </pre>
 */
public final class ReportExample {

    private ReportExample() {
    }

    public static void main(String[] args) throws Throwable {
        String data = "example/data.sql";
        Object selected = null;
        FilterInfo filter = new FilterInfo();
        List<String> rest = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if ("--data".equals(args[i])) {
                data = args[++i];
            } else if ("--selected".equals(args[i])) {
                rest.add(args[++i]);
            } else {
                rest.add(args[i]);
            }
        }
        DB.load(new java.io.File(data).exists() ? data : "data.sql");
        for (String arg : rest) {
            int eq = arg.indexOf('=');
            if (eq < 0) {
                selected = value(arg);
            } else if (arg.startsWith("assisttree=")) {
                // The assist balance report's tree style, flex:entity[:standard[:level]], kept in the report
                // cache as its filter form keeps it: by the entity's tree or the groups of a standard, down to a level.
                String[] parts = arg.substring(eq + 1).split(":");
                kd.fi.gl.vo.AssistTreeStyleVO style = new kd.fi.gl.vo.AssistTreeStyleVO();
                style.setAssistProp(parts[0]);
                style.setEntityId(parts[1]);
                style.setCategory(parts.length > 2 && !parts[2].isEmpty() ? Long.valueOf(parts[2]) : null);
                if (parts.length > 3) {
                    style.setShowType(kd.fi.gl.enums.AssistShowType.SpecificLevel.getValue());
                    style.setSpecificLevel(Integer.parseInt(parts[3]));
                }
                kd.fi.gl.cache.CacheHelper.getDistributeCache(kd.fi.gl.cache.CacheModule.report).put(
                        "AssistRptTxtFilterPlugin_param", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(style));
            } else if (arg.startsWith("flex.")) {
                // An assist dimension: flex.f0001= (any value) or flex.f0001=9001,9002 (the chosen values).
                java.util.Set<Object> values = new java.util.HashSet<>();
                for (String v : arg.substring(eq + 1).split(",")) {
                    if (!v.isEmpty()) {
                        values.add(v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v);
                    }
                }
                filter.getFlexFilterItems().add(new kd.bos.entity.report.FilterItemInfo(arg.substring(5, eq), values));
            } else {
                filter.addFilterItem(arg.substring(0, eq), value(arg.substring(eq + 1)));
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        run(Class.forName(args[0]), param, selected);
    }

    /**
     * Calls the plug-in as the platform does for its kind, and prints the result.
     */
    static void run(Class<?> type, ReportQueryParam param, Object selected) throws Throwable {
        if (type == GeneralLedgerHelperRpt.class) {
            // The general ledger report lays out its columns through the helper, account number first.
            List<AbstractReportColumn> columns = new ArrayList<>();
            ReportColumn number = new ReportColumn();
            number.setFieldKey("accountnumber");
            columns.add(number);
            GeneralLedgerHelperRpt.addColumns(columns, new QueryParamRpt(param.getFilter()));
            printColumns(columns, "");
        } else if (AbstractReportTreeDataPlugin.class.isAssignableFrom(type)) {
            AbstractReportTreeDataPlugin plugin = (AbstractReportTreeDataPlugin) type.getDeclaredConstructor().newInstance();
            for (TreeNode node : plugin.query(param, selected == null ? null : String.valueOf(selected))) {
                System.out.println(node.getId() + "\tparent " + node.getParentid() + "\t" + node.getText()
                        + (node.getIsOpened() ? "\t(open)" : ""));
            }
        } else {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) type.getDeclaredConstructor().newInstance();
            plugin.setQueryParam(param);
            plugin.setSelectedObj(selected);
            DataSet result = plugin.query(param, selected);
            printColumns(plugin.getColumns(new ArrayList<>()), "");
            print(result);
        }
    }

    static Object value(String text) throws Exception {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        int colon = text.indexOf(':');
        if (colon > 0 && text.substring(colon + 1).matches("[\\d,]+") && DB.columns(text.substring(0, colon)) != null) {
            String entity = text.substring(0, colon);
            String ids = text.substring(colon + 1);
            if (!ids.contains(",")) {
                return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(ids), entity);
            }
            List<Long> pks = new ArrayList<>();
            for (String id : ids.split(",")) {
                pks.add(Long.valueOf(id));
            }
            Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity,
                    new QFilter("id", "in", pks).toArray());
            return new DynamicObjectCollection(objects.values());
        }
        return text;
    }

    static void printColumns(List<AbstractReportColumn> columns, String indent) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                System.out.println(indent + "group " + group.getFieldKey() + " \"" + caption(group) + "\"");
                printColumns(group.getChildren(), indent + "  ");
            } else if (column instanceof ReportColumn) {
                ReportColumn c = (ReportColumn) column;
                System.out.println(indent + "column " + c.getFieldKey() + " \"" + caption(c) + "\" " + c.getFieldType()
                        + (c.isHide() ? " hidden" : ""));
            }
        }
    }

    private static String caption(AbstractReportColumn column) {
        return column.getCaption() == null ? "" : column.getCaption().getLocaleValue();
    }

    static void print(DataSet result) {
        RowMeta meta = result.getRowMeta();
        System.out.println(String.join("\t", meta.getFieldNames()));
        int count = 0;
        for (Row row : result) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                line.append(i == 0 ? "" : "\t").append(text(row.get(i)));
            }
            System.out.println(line);
            count++;
        }
        System.out.println(count + " rows");
    }

    static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
