package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Builds the sub-ledger from the rows its selectors' output functions hand over, laid out by the
 * report query's row meta.
 * <p>
 * A group is one set of values of the output index's group fields (account on export-all,
 * currency, measure unit when quantities are summed; org and assist values on the auxiliary
 * sub-ledger). Per group the result holds, in the output index's order:
 * <ul>
 * <li>the opening row (rowtype and rowindex "1", period 0, 期初余额): the opening rows of the
 * balance sources summed by the begin-period schema, less the P&amp;L carry-forward vouchers of the
 * year before the start period; a zero row when the group has no opening data;</li>
 * <li>the voucher rows (rowtype and rowindex "2"), whose end amounts become the running balance;
 * with opposite accounts shown, one row per opposite entry;</li>
 * <li>when daily totals are shown, a 本日合计 row per booked day (rowtype "3", rowindex "2");</li>
 * <li>for every period from the start to the end period, a 本期合计 row (rowtype "4") with the
 * period's debit and credit, and a 本年累计 row (rowtype "5") with the year-to-date debit and credit
 * (the opening row's counts in the start period's year); both have rowindex "3", the period's end
 * date as booked date and the balance at the end of the period.</li>
 * </ul>
 * Balances are debit minus credit. Every row of a group gets nozero "1" when any amount of the
 * group is not zero, else "0".
 */
public class SubLedgerCollector implements ICollector {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    protected final SubLedgerReportQuery reportQuery;
    protected final SubLedgerOutPutIndex opIndex;
    private final QueryParamRpt qpRpt;
    private final int fieldCount;
    private final String[] types;
    private final List<ISelector> selectors = new ArrayList<>(2);
    private final List<Object[]> vouRows = new ArrayList<>();

    public SubLedgerCollector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        this.opIndex = reportQuery.getOutPutIndex();
        this.qpRpt = reportQuery.getQueryParam();
        this.fieldCount = reportQuery.getRowMeta().getFieldCount();
        this.types = opIndex.getTypes().split(",");
    }

    /**
     * Adds a detail (voucher) source; it is read by {@link #finish()}.
     */
    public void addSelector(ISelector selector) {
        selectors.add(selector);
    }

    /**
     * Reads the opening-balance sources now; their functions hand each opening row to
     * {@link #collectBeginData(Object[])}.
     */
    public void initBeginValue(ISelector[] selectors) {
        for (ISelector selector : selectors) {
            read(selector);
        }
    }

    /**
     * Reads the P&amp;L carry-forward vouchers of the year before the start period now; their
     * function hands each entry to {@link #collectPLVoucher(Object[])}.
     */
    public void initPlValue(SubLedgerPLVouSelector selector) {
        read(selector);
    }

    private void read(ISelector selector) {
        OutPutFunction function = selector.getOutPutFunction();
        // try-with-resources closes the data set even when output throws, for example on the
        // detail limit.
        try (DataSet rows = selector.getDataSet(null)) {
            for (Row row : rows) {
                function.output(row, this);
            }
        }
    }

    /**
     * Takes a voucher row.
     *
     * @throws KDBizException when there are more voucher rows than the display limit
     */
    @Override
    public void collect(Object[] row) {
        // Up to voucherDisplayLimit rows are taken. With a limit of 5000, the 5001st row throws.
        if (vouRows.size() >= reportQuery.voucherDisplayLimit) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "明细数据超过%s行，请缩小查询范围后再查询。", "SubLedgerCollector_0", "fi-gl-report"),
                    reportQuery.voucherDisplayLimit));
        }
        vouRows.add(row);
    }

    /**
     * Takes an opening row; rows of one group are summed.
     */
    public void collectBeginData(Object[] row) {
        reportQuery.getBeginPeriodSchema().outPutData(row);
    }

    /**
     * Takes the row of a P&amp;L carry-forward entry booked before the start period and takes its
     * debit, credit and net amount off the opening row of its group.
     */
    public void collectPLVoucher(Object[] row) {
        Object[] begin = newRow(row);
        int[] debits = opIndex.getDebitIndexes();
        int[] credits = opIndex.getCreditIndexes();
        int[] ends = opIndex.getEndIndexesArr();
        for (int i = 0; i < types.length; i++) {
            // Each amount is subtracted from nothing, so when the row is summed into the opening
            // sum it takes the entry's debit, credit and net off.
            begin[debits[i]] = RptUtil.subtract(null, row[debits[i]]);
            begin[credits[i]] = RptUtil.subtract(null, row[credits[i]]);
            // Credit minus debit, the entry's net with the opposite sign.
            begin[ends[i]] = RptUtil.subtract(row[credits[i]], row[debits[i]]);
        }
        collectBeginData(markBegin(begin));
    }

    /**
     * Reads the detail sources and returns the report rows (see the class comment).
     */
    public DataSet finish() {
        for (ISelector selector : selectors) {
            read(selector);
        }
        // This is the count before the date range is applied and before the opposite-account
        // split.
        reportQuery.setVchDataSetSize(vouRows.size());
        // Must come before openingRows. Rows booked before the start date go into the begin-period
        // schema here, and openingRows reads that schema's rows.
        List<Object[]> details = qpRpt.getSearchType() == 2 ? keepDateRange(vouRows) : vouRows;
        if (qpRpt.isShowOpAccount()) {
            details = splitByOpAccount(details);
        }
        Map<List<Object>, Object[]> openings = openingRows(details);
        Map<Long, Date> periodEnds = periodEnds();
        List<Object[]> rows = new ArrayList<>(openings.values());
        rows.addAll(details);
        if (qpRpt.isShowDailySum()) {
            rows.addAll(dailyRows(details));
        }
        rows.addAll(periodRows(openings.values(), details, periodEnds));
        rows.addAll(yearRows(openings.values(), details, periodEnds));
        // List.sort is stable. Rows that tie on every order key keep the order they were added
        // above (opening, voucher, daily, period, year), so a total row follows the vouchers it
        // sums up.
        rows.sort(orderComparator());
        // Must run after the sort. A change of group key restarts the balance, so each group's
        // rows have to be contiguous, with the opening row first.
        runBalances(rows);
        RowMeta rowMeta = reportQuery.getRowMeta();
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * In a search by dates: vouchers booked before the start date go into the opening rows,
     * vouchers booked after the end date are left out.
     */
    private List<Object[]> keepDateRange(List<Object[]> rows) {
        // Without both dates, every row is kept and none goes to the opening rows.
        if (qpRpt.getStartDate() == null || qpRpt.getEndDate() == null) {
            return rows;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String from = format.format(qpRpt.getStartDate());
        String to = format.format(qpRpt.getEndDate());
        List<Object[]> kept = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            String day = (String) row[opIndex.getBookDateStrIndex()];
            // yyyy-MM-dd text compares in date order. A row on the start or end date is kept.
            if (day.compareTo(from) < 0) {
                Object[] begin = newRow(row);
                copyAmounts(row, begin);
                collectBeginData(markBegin(begin));
            } else if (day.compareTo(to) <= 0) {
                kept.add(row);
            }
        }
        return kept;
    }

    /**
     * Replaces every voucher row by one row per entry on the other side of its voucher (see
     * {@link VoucherEntity#getOpAccountList(VoucherEntry)}): opaccount and opassgrp of that entry,
     * the entry's share of the local amount, and the same share of the other amounts (the last
     * row takes what is left). A row whose voucher has no other side stays as it is.
     */
    private List<Object[]> splitByOpAccount(List<Object[]> rows) {
        Set<Object> voucherIds = new HashSet<>();
        for (Object[] row : rows) {
            voucherIds.add(row[opIndex.getVouIdIndex()]);
        }
        Map<Long, VoucherEntity> vouchers = new HashMap<>();
        Map<Long, VoucherEntry> entries = new HashMap<>();
        try (DataSet entrySet = QueryServiceHelper.queryDataSet(getClass().getName() + ".opaccount", "gl_voucher",
                "id, entries.id fentryid, entries.seq seq, entries.account.masterid account, entries.assgrp assgrp,"
                        + " entries.entrydc entrydc, entries.debitlocal debitlocal, entries.creditlocal creditlocal",
                new QFilter("id", "in", voucherIds).toArray(), null)) {
            for (Row row : entrySet) {
                Long voucherId = row.getLong("id");
                VoucherEntry entry = new VoucherEntry(row.getInteger("seq"), row.getLong("account"),
                        row.getLong("assgrp"), row.getString("entrydc"),
                        row.getBigDecimal("debitlocal").subtract(row.getBigDecimal("creditlocal")));
                vouchers.computeIfAbsent(voucherId, VoucherEntity::new).add(entry);
                entries.put(row.getLong("fentryid"), entry);
            }
        }
        int[] debits = opIndex.getDebitIndexes();
        int[] credits = opIndex.getCreditIndexes();
        int[] ends = opIndex.getEndIndexesArr();
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            VoucherEntity voucher = vouchers.get(row[opIndex.getVouIdIndex()]);
            VoucherEntry entry = entries.get(row[opIndex.getVouEntryIdIndex()]);
            // Rows whose voucher or entry was not found are kept unsplit.
            List<VoucherEntry> ops = voucher == null || entry == null ? Collections.emptyList()
                    : voucher.getOpAccountList(entry);
            if (ops.isEmpty()) {
                result.add(row);
                continue;
            }
            boolean debit = "1".equals(row[opIndex.getEntryDcIndex()]);
            int[] side = debit ? debits : credits;
            BigDecimal rowLocal = decimal(row[side[0]]);
            BigDecimal[] rest = new BigDecimal[types.length];
            for (int i = 0; i < types.length; i++) {
                rest[i] = decimal(row[side[i]]);
            }
            for (int k = 0; k < ops.size(); k++) {
                VoucherEntry op = ops.get(k);
                BigDecimal opLocal = debit ? op.getOpDebitLocal() : op.getOpCreditLocal();
                Object[] split = row.clone();
                split[opIndex.getOpAccountIndex()] = op.getAccountId();
                split[opIndex.getOpAssgrpIndex()] = op.getAssgrpId();
                for (int i = 0; i < types.length; i++) {
                    // Prices are not split; each split row keeps the row's price.
                    if ("price".equals(types[i])) {
                        continue;
                    }
                    BigDecimal part;
                    // The first amount type gets the opposite entry's own local amount. The other
                    // types are split in the same proportion, rounded half up at the amount's
                    // scale. For example, a row with local 100 and a second amount of 15.00,
                    // against opposite entries 60 and 40, gives 9.00 to the first part; the last
                    // part takes the remaining 6.00.
                    if (i == 0) {
                        part = opLocal;
                    } else if (k == ops.size() - 1) {
                        part = rest[i];
                    } else {
                        BigDecimal amount = decimal(row[side[i]]);
                        // A zero local amount gives no share. The earlier parts are 0 and the last
                        // part takes the whole amount.
                        part = rowLocal.signum() == 0 ? BigDecimal.ZERO
                                : amount.multiply(opLocal).divide(rowLocal, amount.scale(), RoundingMode.HALF_UP);
                    }
                    rest[i] = rest[i].subtract(part);
                    split[side[i]] = part;
                    // Only this side is replaced and the other side keeps the row's value, so the
                    // end amount is recomputed as debit minus credit.
                    split[ends[i]] = RptUtil.subtract(split[debits[i]], split[credits[i]]);
                }
                result.add(split);
            }
        }
        return result;
    }

    /**
     * The summed opening rows by group, plus a zero opening row for each group that only has
     * voucher rows.
     */
    private Map<List<Object>, Object[]> openingRows(List<Object[]> details) {
        Map<List<Object>, Object[]> openings = new LinkedHashMap<>();
        for (Object[] row : reportQuery.getBeginPeriodSchema().getRows()) {
            row[opIndex.getAccountIndex()] = accountOf(row);
            row[opIndex.getDescIndex()] = ResManager.loadKDString("期初余额", "SubLedgerCollector_1", "fi-gl-report");
            for (int i = 0; i < types.length; i++) {
                row[opIndex.getDebitIndexes()[i]] = decimal(row[opIndex.getDebitIndexes()[i]]);
                row[opIndex.getCreditIndexes()[i]] = decimal(row[opIndex.getCreditIndexes()[i]]);
                row[opIndex.getEndIndexesArr()[i]] = decimal(row[opIndex.getEndIndexesArr()[i]]);
            }
            // Schema rows are changed in place: shown account, description, and amounts as
            // BigDecimal. The LinkedHashMap keeps schema order, and a later row with the same key
            // replaces an earlier one.
            openings.put(groupKey(row), row);
        }
        for (Object[] row : details) {
            // Adds a zero opening row only for groups without one. Every group therefore has an
            // opening row, and through it its period and year rows.
            openings.computeIfAbsent(groupKey(row), key -> {
                Object[] begin = markBegin(newRow(row));
                zeroAmounts(begin);
                return begin;
            });
        }
        return openings;
    }

    /**
     * The end date of every period from the start to the end period, in period order.
     */
    private Map<Long, Date> periodEnds() {
        Map<Long, Date> ends = new LinkedHashMap<>();
        List<Long> ids = GLUtil.getPeriodIds(qpRpt.getStartPeriod(), qpRpt.getEndPeriod());
        Map<Long, Date> dates = new HashMap<>();
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id, enddate",
                new QFilter("id", "in", ids).toArray())) {
            dates.put(period.getLong("id"), period.getDate("enddate"));
        }
        for (Long id : ids) {
            // A period missing from bd_period maps to null, and its total rows then get an empty
            // date text.
            ends.put(id, dates.get(id));
        }
        return ends;
    }

    private List<Object[]> dailyRows(List<Object[]> details) {
        DataSchema schema = reportQuery.getDailySchema();
        String desc = ResManager.loadKDString("本日合计", "SubLedgerCollector_2", "fi-gl-report");
        for (Object[] row : details) {
            Object[] total = totalRow(row, (Long) row[opIndex.getPeriodIndex()],
                    (Date) row[opIndex.getBookDateIndex()], "3", "2", desc);
            // Each voucher row feeds its day's total through the daily schema.
            copyAmounts(row, total);
            schema.outPutData(total);
        }
        return schema.getRows();
    }

    private List<Object[]> periodRows(Iterable<Object[]> openings, List<Object[]> details, Map<Long, Date> periodEnds) {
        DataSchema schema = reportQuery.getPeriodSchema();
        String desc = ResManager.loadKDString("本期合计", "SubLedgerCollector_3", "fi-gl-report");
        for (Object[] opening : openings) {
            // A zero total per group and period comes first, so every period in range gets a 本期合计
            // row even when it has no vouchers.
            for (Map.Entry<Long, Date> period : periodEnds.entrySet()) {
                Object[] total = totalRow(opening, period.getKey(), period.getValue(), "4", "3", desc);
                zeroAmounts(total);
                schema.outPutData(total);
            }
        }
        for (Object[] row : details) {
            Long period = (Long) row[opIndex.getPeriodIndex()];
            // Vouchers of periods outside the start-to-end range add to no period total.
            if (periodEnds.containsKey(period)) {
                Object[] total = totalRow(row, period, periodEnds.get(period), "4", "3", desc);
                copyAmounts(row, total);
                schema.outPutData(total);
            }
        }
        return schema.getRows();
    }

    /**
     * A voucher of period q counts in the year-to-date rows of q and the later periods of q's
     * year; the opening row counts in the periods of the start period's year.
     */
    private List<Object[]> yearRows(Iterable<Object[]> openings, List<Object[]> details, Map<Long, Date> periodEnds) {
        DataSchema schema = reportQuery.getYearSchema();
        String desc = ResManager.loadKDString("本年累计", "SubLedgerCollector_4", "fi-gl-report");
        // A period id divided by YEAR_PERIOD_L gives its year. The opening amounts count only in
        // the periods of the start period's year; periods of later years start from zero.
        long startYear = qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L;
        for (Object[] opening : openings) {
            for (Map.Entry<Long, Date> period : periodEnds.entrySet()) {
                Object[] total = totalRow(opening, period.getKey(), period.getValue(), "5", "3", desc);
                zeroAmounts(total);
                if (period.getKey() / GLUtil.YEAR_PERIOD_L == startYear) {
                    // copyAmounts sets the end amount to debit minus credit; runBalances later
                    // replaces it with the running balance.
                    copyAmounts(opening, total);
                }
                schema.outPutData(total);
            }
        }
        for (Object[] row : details) {
            long voucherPeriod = (Long) row[opIndex.getPeriodIndex()];
            for (Map.Entry<Long, Date> period : periodEnds.entrySet()) {
                long id = period.getKey();
                // A voucher adds to its own period and to every later period of the same year
                // within the range.
                if (id >= voucherPeriod && id / GLUtil.YEAR_PERIOD_L == voucherPeriod / GLUtil.YEAR_PERIOD_L) {
                    Object[] total = totalRow(row, id, period.getValue(), "5", "3", desc);
                    copyAmounts(row, total);
                    schema.outPutData(total);
                }
            }
        }
        return schema.getRows();
    }

    /**
     * Orders the rows by the output index's order list: entries "index|1" ascending, "index|-1"
     * descending, "index|dc" debit ("1") before credit; empty values first.
     */
    private Comparator<Object[]> orderComparator() {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String order : opIndex.getOrderIndexes()) {
            String[] parts = order.split("\\|");
            int index = Integer.parseInt(parts[0]);
            // A negative index means the field is not in the layout, so this order entry is
            // skipped.
            if (index < 0) {
                continue;
            }
            Comparator<Object[]> one;
            if ("dc".equals(parts[1])) {
                one = Comparator.comparingInt(row -> "1".equals(row[index]) ? 0 : 1);
            } else {
                int sign = "-1".equals(parts[1]) ? -1 : 1;
                one = (a, b) -> sign * compareValues(a[index], b[index]);
            }
            comparator = comparator.thenComparing(one);
        }
        return comparator;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        // Nulls sort first.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers of different classes, such as Long against BigDecimal, compare by value
            // through their text.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        // Values of mixed non-numeric classes fall back to comparing their text.
        return a.toString().compareTo(b.toString());
    }

    /**
     * Walks the ordered rows of each group: the opening row starts the balance, each voucher row
     * adds its debit minus credit and shows the balance, each total row shows the balance reached.
     * Prices are not balanced.
     */
    private void runBalances(List<Object[]> rows) {
        int[] debits = opIndex.getDebitIndexes();
        int[] credits = opIndex.getCreditIndexes();
        int[] ends = opIndex.getEndIndexesArr();
        BigDecimal[] balance = new BigDecimal[types.length];
        List<Object> groupKey = null;
        List<Object[]> group = new ArrayList<>();
        boolean nonZero = false;
        for (Object[] row : rows) {
            List<Object> key = groupKey(row);
            if (!key.equals(groupKey)) {
                // Marks the previous group's rows. On the first row the list is empty and nothing
                // is marked.
                markNoZero(group, nonZero);
                group.clear();
                nonZero = false;
                groupKey = key;
                Arrays.fill(balance, BigDecimal.ZERO);
            }
            group.add(row);
            Object rowType = row[opIndex.getRowTypeIndex()];
            for (int i = 0; i < types.length; i++) {
                // Price end amounts stay as set on the row and do not count toward nozero.
                if ("price".equals(types[i])) {
                    continue;
                }
                // The opening row (type "1") sets the balance from its end amount, and voucher
                // rows (type "2") move it. Rows of types "3", "4" and "5" only show the balance
                // reached so far, so their own end amounts are overwritten.
                if ("1".equals(rowType)) {
                    balance[i] = decimal(row[ends[i]]);
                } else if ("2".equals(rowType)) {
                    balance[i] = balance[i].add(decimal(row[debits[i]])).subtract(decimal(row[credits[i]]));
                }
                row[ends[i]] = balance[i];
                nonZero |= decimal(row[debits[i]]).signum() != 0 || decimal(row[credits[i]]).signum() != 0
                        || balance[i].signum() != 0;
            }
        }
        // The last group is marked after the loop.
        markNoZero(group, nonZero);
    }

    private void markNoZero(List<Object[]> group, boolean nonZero) {
        int index = opIndex.getNozeroIndex();
        // Without a nozero field in the layout, nothing is marked.
        if (index < 0) {
            return;
        }
        for (Object[] row : group) {
            row[index] = nonZero ? "1" : "0";
        }
    }

    /**
     * A total row of the template's group for the period: booked date and its text, row type,
     * row index and description; no amounts.
     */
    private Object[] totalRow(Object[] template, Long period, Date bookedDate, String rowType, String rowIndex,
                              String desc) {
        Object[] total = newRow(template);
        total[opIndex.getPeriodIndex()] = period;
        total[opIndex.getBookDateIndex()] = bookedDate;
        // A period without an end date gets an empty date text.
        total[opIndex.getBookDateStrIndex()] = bookedDate == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(bookedDate);
        total[opIndex.getRowTypeIndex()] = rowType;
        total[opIndex.getRowIndex()] = rowIndex;
        total[opIndex.getDescIndex()] = desc;
        return total;
    }

    /**
     * A new row holding the template's group values and account.
     */
    private Object[] newRow(Object[] template) {
        Object[] row = new Object[fieldCount];
        for (int index : opIndex.getGrpIndexes()) {
            // Group fields not in the layout have index -1 and are skipped. Every other field
            // stays null.
            if (index >= 0) {
                row[index] = template[index];
            }
        }
        row[opIndex.getAccountIndex()] = accountOf(template);
        return row;
    }

    private Object[] markBegin(Object[] row) {
        row[opIndex.getRowTypeIndex()] = "1";
        row[opIndex.getRowIndex()] = "1";
        row[opIndex.getPeriodIndex()] = 0L;
        // Empty date text sorts before any yyyy-MM-dd text, which keeps the opening row ahead of
        // the dated rows.
        row[opIndex.getBookDateStrIndex()] = "";
        return row;
    }

    /**
     * The account shown on the rows the collector makes: the account picked in the left tree
     * when one account is queried (its sub-accounts are summed into one ledger), else the row's.
     */
    private Object accountOf(Object[] template) {
        DynamicObject selObj = reportQuery.getSelObj();
        // On export-all the row's own account is kept, so each account keeps its own ledger.
        if (!qpRpt.isExportAll() && selObj != null) {
            return selObj.getLong("masterid");
        }
        return template[opIndex.getAccountIndex()];
    }

    private void copyAmounts(Object[] from, Object[] to) {
        for (int i = 0; i < types.length; i++) {
            to[opIndex.getDebitIndexes()[i]] = decimal(from[opIndex.getDebitIndexes()[i]]);
            to[opIndex.getCreditIndexes()[i]] = decimal(from[opIndex.getCreditIndexes()[i]]);
            to[opIndex.getEndIndexesArr()[i]] = RptUtil.subtract(from[opIndex.getDebitIndexes()[i]],
                    from[opIndex.getCreditIndexes()[i]]);
        }
    }

    private void zeroAmounts(Object[] row) {
        for (int i = 0; i < types.length; i++) {
            row[opIndex.getDebitIndexes()[i]] = BigDecimal.ZERO;
            row[opIndex.getCreditIndexes()[i]] = BigDecimal.ZERO;
            row[opIndex.getEndIndexesArr()[i]] = BigDecimal.ZERO;
        }
    }

    private List<Object> groupKey(Object[] row) {
        List<Object> key = new ArrayList<>();
        for (int index : opIndex.getGrpIndexes()) {
            // A group field not in the layout counts as null, so all keys have the same length.
            key.add(index >= 0 ? row[index] : null);
        }
        return key;
    }

    private static BigDecimal decimal(Object value) {
        return (BigDecimal) RptUtil.subtract(value, null);
    }

    /**
     * The entries of one voucher, to find the opposite entries of each.
     */
    public static class VoucherEntity {

        private final Long voucherId;
        private final List<VoucherEntry> entries = new ArrayList<>();

        public VoucherEntity(Long voucherId) {
            this.voucherId = voucherId;
        }

        public void add(VoucherEntry entry) {
            entries.add(entry);
        }

        /**
         * The entries on the other side (other dc) of the entry, by seq, in a new list. When they
         * add up to more than the entry (several entries on each side), each is cut to its share
         * of the entry, the last taking what is left; so their local values always add up to the
         * entry's. For example, for Dr A 100, Dr B 50, Cr C 90, Cr D 60, the opposite entries of A
         * are C 60 and D 40. Empty when the voucher has no other side.
         */
        public List<VoucherEntry> getOpAccountList(VoucherEntry entry) {
            List<VoucherEntry> ops = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (VoucherEntry other : entries) {
                // Objects.equals also handles a null dc. The entry itself has its own dc and never
                // lands in the list.
                if (!Objects.equals(other.dc, entry.dc)) {
                    ops.add(other);
                    total = total.add(other.value);
                }
            }
            ops.sort(Comparator.comparingInt(VoucherEntry::getSeq));
            // Opposite values carry the other sign: a debit entry of 100 is matched against credit
            // values adding up to -100.
            BigDecimal target = entry.value.negate();
            // No cutting is needed when the opposite side adds up to zero or already equals the
            // entry.
            if (total.signum() == 0 || total.compareTo(target) == 0) {
                return ops;
            }
            List<VoucherEntry> shares = new ArrayList<>(ops.size());
            BigDecimal rest = target;
            for (int i = 0; i < ops.size(); i++) {
                VoucherEntry op = ops.get(i);
                BigDecimal share = i == ops.size() - 1 ? rest
                        : op.value.multiply(target).divide(total, op.value.scale(), RoundingMode.HALF_UP);
                rest = rest.subtract(share);
                shares.add(new VoucherEntry(op.seq, op.accountId, op.assgrpId, op.dc, share));
            }
            return shares;
        }

        @Override
        public String toString() {
            return "VoucherEntity[" + voucherId + ", " + entries + "]";
        }
    }

    /**
     * One voucher entry: seq, account master id, assist group, direction ("1" debit) and local
     * value as debit minus credit.
     */
    public static class VoucherEntry {

        private final int seq;
        private final Long accountId;
        private final Long assgrpId;
        private final String dc;
        private final BigDecimal value;

        public VoucherEntry(Integer seq, Long accountMasterId, Long assgrpId, String dc, BigDecimal value) {
            // A null seq counts as 0 and a null value as zero.
            this.seq = seq == null ? 0 : seq;
            this.accountId = accountMasterId;
            this.assgrpId = assgrpId;
            this.dc = dc;
            this.value = value == null ? BigDecimal.ZERO : value;
        }

        public int getSeq() {
            return seq;
        }

        /** The account's master id. */
        public Long getAccountId() {
            return accountId;
        }

        public Long getAssgrpId() {
            return assgrpId;
        }

        /**
         * The debit a debit row gets from this opposite (credit) entry: its credit amount; 0 for a
         * debit entry.
         */
        public BigDecimal getOpDebitLocal() {
            // A credit entry's value is negative (debit minus credit), so negating it gives the
            // credit amount: -60 gives 60.
            return "1".equals(dc) ? BigDecimal.ZERO : value.negate();
        }

        /**
         * The credit a credit row gets from this opposite (debit) entry: its debit amount; 0 for a
         * credit entry.
         */
        public BigDecimal getOpCreditLocal() {
            return "1".equals(dc) ? value : BigDecimal.ZERO;
        }

        @Override
        public String toString() {
            return "VoucherEntry[" + seq + ", " + accountId + ", " + assgrpId + ", " + dc + ", " + value + "]";
        }
    }
}
