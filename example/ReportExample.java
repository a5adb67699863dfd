/*
 * Runs one report plug-in from the command line the way the platform host would call it. main
 * first reads the options, then loads the data script, then turns each remaining argument into a
 * selection, an assist-dimension filter item, a special filter part or a plain filter item, with
 * value giving each text its type. Total-calculating plug-ins then go through runBatches; every
 * other plug-in goes through run, which picks a calling pattern by the plug-in's kind. Output goes
 * through printColumns, print and text, so numbers and dates always print in one fixed form.
 */
package example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.report.GeneralLedgerHelperRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.TotalCalculateReportPlugin;

/**
 * Does the host's part for one report plug-in: loads a data script into the stand-in database,
 * builds the report filter from key=value arguments, calls the plug-in as the platform does for
 * its kind and prints what it returns.
 *
 * <pre>
 * args: plug-in class [--data file.sql] [--selected entity:id] [--total-only] [key=value ...]
 *       [flex.f0001=9001,9002 ...] [{f0001:9001} or {f0001:bd_customer:9001}]
 * flex.f0001=9001,9002 an assist-dimension filter item (empty: any value); customsortentry=billno:desc,bookdate
 * the sub-ledger's custom sort entries
 * value: [] an empty collection, 123 a Long, true/false a Boolean, 2023-01-31 a Date, bos_org:100 the loaded object,
 *        bd_accountview:1001,1122 (or bd_accountview:1001, with a trailing comma) a collection,
 *        [30,60] or {...} parsed JSON, anything else a String
 * </pre>
 */
public final class ReportExample {

    private ReportExample() {
    }

    /**
     * args[0] is the plug-in's class name, so option parsing starts at index 1. Options are read
     * in a first pass and key=value arguments only after DB.load, because value may load objects
     * from the data, as in bos_org:100.
     */
    public static void main(String[] args) throws Throwable {
        String data = "example/data.sql";
        // Stays null unless an argument sets it; each setting argument overwrites it, so the last
        // one wins.
        Object selected = null;
        boolean totalOnly = false;
        FilterInfo filter = new FilterInfo();
        List<String> rest = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if ("--total-only".equals(args[i])) {
                totalOnly = true;
            } else if ("--data".equals(args[i])) {
                // --data and --selected both take the following argument as their operand and skip
                // past it.
                data = args[++i];
            } else if ("--selected".equals(args[i])) {
                // The operand of --selected is only queued, so the second pass treats it like any
                // bare or braced argument: --selected bos_org:100 makes selected the loaded org.
                rest.add(args[++i]);
            } else {
                rest.add(args[i]);
            }
        }
        // Falls back to data.sql in the working directory when the chosen script path does not
        // exist.
        DB.load(new java.io.File(data).exists() ? data : "data.sql");
        for (String arg : rest) {
            // eq is -1 for an argument without '='. The braced and bare branches do not use it,
            // while the flex and key=value branches split at it.
            int eq = arg.indexOf('=');
            if (arg.startsWith("{")) {
                selected = selection(arg);
            } else if (arg.startsWith("flex.")) {
                // flex.f0001=9001,9002 gives the item key f0001 and the id set {9001, 9002};
                // flex.f0001= gives an empty set.
                filter.getFlexFilterItems().add(new FilterItemInfo(arg.substring(5, eq), ids(arg.substring(eq + 1))));
            } else if (eq < 0) {
                // A bare argument becomes the selected object, typed by value: 100 becomes a Long,
                // and bos_org:100 becomes the loaded org.
                selected = value(arg);
            } else if (!otherFilter(filter, arg.substring(0, eq), arg.substring(eq + 1))) {
                filter.addFilterItem(arg.substring(0, eq), value(arg.substring(eq + 1)));
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // Total-calculating plug-ins need the batch protocol, so they are sent to runBatches
        // before run's checks by kind.
        if (TotalCalculateReportPlugin.class.isAssignableFrom(Class.forName(args[0]))) {
            runBatches((TotalCalculateReportPlugin<?>) Class.forName(args[0]).getDeclaredConstructor().newInstance(),
                    param, selected, totalOnly);
        } else {
            run(Class.forName(args[0]), param, selected);
        }
    }

    /**
     * Calls the plug-in as the platform does for its kind, and prints the result.
     */
    static void run(Class<?> type, ReportQueryParam param, Object selected) throws Throwable {
        // The checks run in order: the exact class first, then the provider, tree and task kinds.
        // Any type matching none of them is treated as a list plug-in.
        if (type == GeneralLedgerHelperRpt.class) {
            // The general ledger report lays out its columns through the helper, account number first.
            List<AbstractReportColumn> columns = new ArrayList<>();
            ReportColumn number = new ReportColumn();
            number.setFieldKey("accountnumber");
            columns.add(number);
            // The helper adds its columns after the account-number column, reading its options
            // from a QueryParamRpt built on the same filter.
            GeneralLedgerHelperRpt.addColumns(columns, new QueryParamRpt(param.getFilter()));
            printColumns(columns, "");
        } else if (IQingDataProvider.class.isAssignableFrom(type)) {
            // The light-analysis host hands over the filter, asks for the meta, then pages the data.
            AbstractFormPlugin provider = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
            // The same page id, page1, is used for every provider call below.
            provider.setPageId("page1");
            // setFilterParameter is called by reflection because the IQingDataProvider type used
            // here does not declare it. The whole query parameter goes over as a Base64 string,
            // and it is set before getMeta.
            type.getMethod("setFilterParameter", String.class).invoke(provider, SerializationUtils.serializeToBase64(param));
            QingMeta meta = ((IQingDataProvider) provider).getMeta("page1");
            List<String> keys = new ArrayList<>();
            for (kd.bos.entity.qing.Field field : meta.getColumns()) {
                keys.add(field.getKey() + (field.isHide() ? "(hidden)" : ""));
            }
            System.out.println(String.join("\t", keys));
            // Only the first page is fetched, page 1 with at most 100 rows, so the printed count
            // covers that page only.
            List<Object[]> rows = ((IQingDataProvider) provider).getData("page1", 1, 100).getRows();
            for (Object[] row : rows) {
                StringBuilder line = new StringBuilder();
                for (Object value : row) {
                    line.append(line.length() == 0 ? "" : "\t").append(text(value));
                }
                System.out.println(line);
            }
            System.out.println(rows.size() + " rows");
        } else if (AbstractReportTreeDataPlugin.class.isAssignableFrom(type)) {
            AbstractReportTreeDataPlugin plugin = (AbstractReportTreeDataPlugin) type.getDeclaredConstructor().newInstance();
            // The selection, as text, is passed to the tree query as the node id; with no
            // selection, null is passed.
            for (TreeNode node : plugin.query(param, selected == null ? null : String.valueOf(selected))) {
                System.out.println(node.getId() + "\tparent " + node.getParentid() + "\t" + node.getText()
                        + (node.getIsOpened() ? "\t(open)" : ""));
            }
        } else if (kd.bos.schedule.executor.AbstractTask.class.isAssignableFrom(type)) {
            runTask((kd.bos.schedule.executor.AbstractTask) type.getDeclaredConstructor().newInstance(), param, selected);
        } else {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) type.getDeclaredConstructor().newInstance();
            // The parameter and selection are set on the plug-in and also passed to query, so both
            // ways of reading them see the same values.
            plugin.setQueryParam(param);
            plugin.setSelectedObj(selected);
            DataSet result = plugin.query(param, selected);
            // getColumns runs after query and starts from the form's designed columns.
            printColumns(plugin.getColumns(formColumns(type)), "");
            print(result);
        }
    }

    /**
     * The columns the report's form designs, from the resource forms/&lt;plug-in&gt;.columns
     * (lines "fieldKey type caption"), or none.
     */
    public static List<AbstractReportColumn> formColumns(Class<?> type) throws java.io.IOException {
        List<AbstractReportColumn> columns = new ArrayList<>();
        // The resource is looked up through the plug-in's class loader by simple class name. A
        // missing resource gives an empty list rather than an error.
        java.io.InputStream in = type.getClassLoader().getResourceAsStream("forms/" + type.getSimpleName() + ".columns");
        if (in == null) {
            return columns;
        }
        for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
            // Each line is split at its first two spaces, so the caption may hold spaces: "billno
            // text Bill no" gives key billno, type text and caption "Bill no". Lines with fewer
            // than three parts are skipped.
            String[] parts = line.trim().split(" ", 3);
            if (parts.length == 3) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(parts[0]);
                column.setFieldType(parts[1]);
                column.setCaption(new LocaleString(parts[2]));
                // Only the first column read gets a hyperlink, because the list is empty at that
                // moment.
                column.setHyperlink(columns.isEmpty());
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * The forms are tried in a fixed order and the first match wins. So 123 becomes a Long before
     * the JSON or entity checks, and "true" becomes a Boolean, never a String.
     */
    static Object value(String text) throws Exception {
        if ("[]".equals(text)) {
            return new DynamicObjectCollection();
        }
        // Only whole integers with an optional minus sign match; 1.5 or 1e3 fall through and end
        // up as String.
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // The date is parsed at midnight in the JVM's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        }
        if (text.startsWith("[") || text.startsWith("{")) {
            return JSON.parse(text);
        }
        int colon = text.indexOf(':');
        // colon > 0 demands a non-empty entity name, and the part after the colon may hold only
        // digits and commas. If DB.columns gives null for the name, the text stays a String.
        if (colon > 0 && text.substring(colon + 1).matches("[\\d,]+") && DB.columns(text.substring(0, colon)) != null) {
            String entity = text.substring(0, colon);
            String ids = text.substring(colon + 1);
            // A single id loads one object. "bd_accountview:1001," takes the collection branch,
            // where split drops the trailing empty piece and leaves one id.
            if (!ids.contains(",")) {
                return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(ids), entity);
            }
            List<Long> pks = new ArrayList<>();
            for (String id : ids.split(",")) {
                pks.add(Long.valueOf(id));
            }
            Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity,
                    new QFilter("id", "in", pks).toArray());
            // Elements come in the iteration order of the returned map, not necessarily the order
            // of the ids given.
            return new DynamicObjectCollection(objects.values());
        }
        return text;
    }

    /**
     * Recurses into column groups and adds two spaces of indent per level. Columns that are
     * neither groups nor ReportColumn are not printed.
     */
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
        // A column without a caption prints an empty caption between the quotes.
        return column.getCaption() == null ? "" : column.getCaption().getLocaleValue();
    }

    static void print(DataSet result) {
        RowMeta meta = result.getRowMeta();
        System.out.println(String.join("\t", meta.getFieldNames()));
        int count = 0;
        for (Row row : result) {
            StringBuilder line = new StringBuilder();
            // Values are read by position, 0 to getFieldCount() - 1, matching the order of the
            // header names.
            for (int i = 0; i < meta.getFieldCount(); i++) {
                line.append(i == 0 ? "" : "\t").append(text(row.get(i)));
            }
            System.out.println(line);
            count++;
        }
        System.out.println(count + " rows");
    }

    static String text(Object value) {
        // Trailing zeros are dropped and exponent form is never used: 100.00 and 1E+2 both print
        // 100, whereas stripTrailingZeros alone would print 1E+2.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            // Dates print as yyyy-MM-dd in the default zone, so any time part is dropped; null
            // prints as "null".
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * The filter parts that are not filter items: {@code customsortentry=field[:asc|desc],...} and
     * {@code assisttree=flex:entity[:standard[:level]]}; false for any other key.
     */
    static boolean otherFilter(FilterInfo filter, String key, String text) throws Exception {
        if ("assisttree".equals(key)) {
            // The assist balance report's tree style, flex:entity[:standard[:level]], kept in the report
            // cache as its filter form keeps it: by the entity's tree or the groups of a standard, down to a level.
            String[] parts = text.split(":");
            kd.fi.gl.vo.AssistTreeStyleVO style = new kd.fi.gl.vo.AssistTreeStyleVO();
            style.setAssistProp(parts[0]);
            style.setEntityId(parts[1]);
            // Only the first two parts are required. "f0001:bd_customer" leaves the category null.
            // "f0001:bd_customer::3" also keeps the category null, because the empty third part is
            // skipped, but still shows down to level 3.
            style.setCategory(parts.length > 2 && !parts[2].isEmpty() ? Long.valueOf(parts[2]) : null);
            if (parts.length > 3) {
                style.setShowType(kd.fi.gl.enums.AssistShowType.SpecificLevel.getValue());
                style.setSpecificLevel(Integer.parseInt(parts[3]));
            }
            // The style goes into the report module's shared cache under a fixed key rather than
            // into the filter. Every reader of that module's cache sees it, and each later
            // assisttree argument overwrites it.
            kd.fi.gl.cache.CacheHelper.getDistributeCache(kd.fi.gl.cache.CacheModule.report).put(
                    "AssistRptTxtFilterPlugin_param", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(style));
            return true;
        }
        if ("customsortentry".equals(key)) {
            List<Object> entries = new ArrayList<>();
            for (String item : text.split(",")) {
                String[] parts = item.split(":");
                Map<String, Object> values = new java.util.HashMap<>();
                values.put("fieldcombo", parts[0]);
                // The sort direction defaults to asc, so billno:desc,bookdate gives the entries
                // (billno, desc) and (bookdate, asc).
                values.put("sortcombo", parts.length > 1 ? parts[1] : "asc");
                entries.add(new DynamicObject(null, values));
            }
            // put replaces any list stored earlier under customsortentry, so only the last such
            // argument counts.
            filter.getOtherEntryFilter().put(key, entries);
            return true;
        }
        return false;
    }

    /**
     * A batched report: the batch keys from queryBatchBy, then query per batch of keys. With
     * totalOnly the host's batch cache is new (the one of the detail batch is gone) and only the
     * last batch (the total) is queried.
     */
    static void runBatches(TotalCalculateReportPlugin<?> plugin, ReportQueryParam param, Object selected,
                           boolean totalOnly) throws Throwable {
        plugin.setQueryParam(param);
        plugin.setSelectedObj(selected);
        // The parameter and selection are set before queryBatchBy. The batch keys are cached and
        // stored in the parameter's batch info before any batch is queried.
        CachedDataSet batches = plugin.queryBatchBy(param).cache(CacheHint.getDefault());
        param.byBatchInfo().setBatchBy(batches);
        // A batch size of 0 or less is raised to 1, so start always advances.
        int size = Math.max(1, param.byBatchInfo().getCountPerBatch());
        // With totalOnly the loop starts one batch short of the end and runs once: with 7 keys and
        // size 3, start is 4, covering keys 4 to 6. Without it, start takes 0, 3 and 6.
        for (int start = totalOnly ? batches.getRowCount() - size : 0; start < batches.getRowCount(); start += size) {
            // getList is called twice: the copy goes into the parameter, and the second call is
            // only printed.
            param.byBatchInfo().setCurrentBatchRows(new ArrayList<>(batches.getList(start, size)));
            System.out.println("batch " + batches.getList(start, size));
            print(plugin.query(param, selected));
        }
        // Columns are printed once, after every batch has been queried.
        printColumns(plugin.getColumns(formColumns(plugin.getClass())), "");
    }

    /**
     * The selected assist values: {f0001:9001,9002;f0002:...} a map of flex field to a set of
     * ids (-1 = no value), {f0001:bd_customer:9001} a row (DynamicObject) holding the loaded value.
     */
    static Object selection(String text) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        boolean row = false;
        // Strips the outer braces, splits entries on ';' and splits each entry at its first colon.
        // {f0001:9001,9002} gives a map of f0001 to {9001, 9002}; {f0001:bd_customer:9001} gives a
        // row whose f0001 holds the loaded customer.
        for (String entry : text.substring(1, text.length() - 1).split(";")) {
            int colon = entry.indexOf(':');
            String value = entry.substring(colon + 1);
            // row is reassigned for each entry, so the last entry alone decides whether a row or a
            // map is returned.
            row = value.contains(":");
            values.put(entry.substring(0, colon), row ? value(value) : ids(value));
        }
        return row ? new DynamicObject(null, values) : values;
    }

    static HashSet<Object> ids(String text) {
        HashSet<Object> ids = new HashSet<>();
        for (String id : text.split(",")) {
            // Empty pieces are skipped, so empty text gives an empty set. Integer pieces become
            // Long and others stay String: "-1,abc" gives {-1L, "abc"}.
            if (!id.isEmpty()) {
                ids.add(id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id);
            }
        }
        return ids;
    }

    /**
     * The sub-ledger's export-all task, started from the report page: the page's list control
     * ("reportlistap") shows the sub-ledger list's columns, the export dialog opened from the page is
     * "parentpageid"; the task gets the chosen orgs (the selected bos_org objects) and the query
     * parameter. Prints the task's progress payload, then each workbook written and its lines.
     */
    @SuppressWarnings("unchecked")
    static void runTask(kd.bos.schedule.executor.AbstractTask task, ReportQueryParam param, Object selected)
            throws Throwable {
        kd.bos.report.ReportList list = new kd.bos.report.ReportList();
        list.setColumns(formColumns(kd.fi.gl.report.subledger.SubLedgerQueryRpt.class));
        kd.bos.mvc.report.ReportView page = new kd.bos.mvc.report.ReportView();
        page.putControl("reportlistap", list);
        kd.bos.mvc.report.ReportView dialog = new kd.bos.mvc.report.ReportView();
        dialog.setParentView(page);
        // The dialog is registered in the session before execute; the task receives only its view
        // name, exportdialog, through parentpageid.
        kd.bos.mvc.SessionManager.getCurrent().addView("exportdialog", dialog);
        // The page's filter always holds its sort entry, empty when no sort is chosen.
        param.getFilter().getOtherEntryFilter().putIfAbsent("customsortentry", new ArrayList<>());
        List<Long> orgIds = new ArrayList<>();
        // selected must be either one DynamicObject or a List of them, each with a Long primary
        // key.
        for (DynamicObject org : selected instanceof DynamicObject ? java.util.Collections.singletonList((DynamicObject) selected)
                : (List<DynamicObject>) selected) {
            orgIds.add((Long) org.getPkValue());
        }
        Map<String, Object> selectObj = new java.util.HashMap<>();
        selectObj.put("orgIdList", orgIds);
        Map<String, Object> params = new java.util.HashMap<>();
        // Every parameter value is a String: the selection and the query parameter go
        // Base64-serialised, and the dialog goes by its view name.
        params.put("selectobj", SerializationUtils.serializeToBase64(selectObj));
        params.put("parentpageid", "exportdialog");
        params.put("queryparam", SerializationUtils.serializeToBase64(param));
        task.setTaskId("task1");
        task.execute(new kd.bos.context.RequestContext(), params);
        // Progress is read back under the same task id set before execute.
        kd.fi.bd.model.JsonObjectAdapter progress = kd.fi.gl.report.subledger.export.ExportAllProgressImpl.getProgress("task1");
        System.out.println("progress " + progress.toJsonStr());
        List<String> urls = progress.query("downloadurl");
        // A null list of download urls prints no workbooks.
        for (String url : urls == null ? new ArrayList<String>() : urls) {
            System.out.println("workbook " + url);
            // XSSFWorkbook opens each url as a file path, and try-with-resources closes it; only
            // the first sheet is printed.
            try (org.apache.poi.ss.usermodel.Workbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook(url)) {
                for (org.apache.poi.ss.usermodel.Row line : workbook.getSheetAt(0)) {
                    StringBuilder text = new StringBuilder();
                    // getLastCellNum is one past the last cell index, so i covers every cell of
                    // the row. Missing cells print empty, which keeps the columns aligned.
                    for (int i = 0; i < line.getLastCellNum(); i++) {
                        org.apache.poi.ss.usermodel.Cell cell = line.getCell(i);
                        text.append(i == 0 ? "" : "\t").append(cell == null ? "" : cellText(cell));
                    }
                    System.out.println(text);
                }
            }
        }
    }

    private static String cellText(org.apache.poi.ss.usermodel.Cell cell) {
        // Numeric cells formatted as dates print as yyyy-MM-dd. Other numbers go through
        // BigDecimal, so 3.0 prints 3.
        if (cell.getCellType() != org.apache.poi.ss.usermodel.CellType.NUMERIC) {
            return cell.getStringCellValue();
        }
        return org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell) ? text(cell.getDateCellValue())
                : text(BigDecimal.valueOf(cell.getNumericCellValue()));
    }
}
