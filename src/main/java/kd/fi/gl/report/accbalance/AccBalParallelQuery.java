package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.AbstractReportQuery;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.OutPutIndex;
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.GLUtil;

/**
 * The account balance engine. For each queried range (the period range, or each period when
 * rows are split by period) it reads the balance records of the queried orgs, book type, account
 * table and accounts, takes from each record what it gives to the range (a record holds from its
 * period up to, not including, its end period: the opening balance of the start period, the
 * activity of the periods in the range, the closing and year-to-date figures of the end period),
 * sums them through the report query's schemas per account (and per currency, org, assist group,
 * measure unit, period as the switches say), sums leaf accounts up into their parents, and turns
 * the signed balances into debit and credit sides.
 */
public class AccBalParallelQuery {

    /** The signed figures summed per record; '#' is the amount kind (local, for, qty). */
    private static final String AMOUNTS = "yearbegin#,begin#,debit#,credit#,yeardebit#,yearcredit#,end#";

    /** The output amounts per kind, from the summed figures. */
    private static final String[] OUTPUTS = {"yearbdebit", "yearbcredit", "begindebit", "begincredit", "debit",
        "credit", "yeardebit", "yearcredit", "enddebit", "endcredit"};

    /**
     * This order sets both the key columns of the output and the sort text. The period column
     * exists only when rows are split by period.
     */
    private static final String[] KEYS = {"currency", "org", "assgrp", "measureunit", "period"};

    private final MulOrgQPRpt qpRpt;

    public AccBalParallelQuery(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
    }

    /**
     * The report rows: account, accountnumber, number, name, currency, org, assgrp, measureunit,
     * [period], then the ten amounts of each kind (local; for when a currency is queried; qty
     * when quantities are shown; rpt when the report currency is shown), parent accounts after
     * their children's sums, and, unless only detail rows are asked for, a total row ("合计").
     */
    public DataSet execute() {
        BalanceReportQuery query = new BalanceReportQuery(qpRpt);
        // Base currency always comes first, and the order of kinds sets the order of the amount
        // column groups.
        List<String> kinds = new ArrayList<>(Collections.singletonList("local"));
        if (qpRpt.isQueryCurrency()) {
            kinds.add("for");
        }
        if (qpRpt.isShowQty()) {
            kinds.add("qty");
        }
        Map<Long, String> names = accountNames(query);
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> totals = new ArrayList<>();
        SumSchema schemas = query.getSumSchema();
        // Every pass reuses the same schemas, which are cleared at the end of each pass. Without
        // the clear, one period's sums would carry into the next.
        for (Long period : periods()) {
            long start = period == null ? qpRpt.getStartPeriod() : period;
            long end = period == null ? qpRpt.getEndPeriod() : period;
            sum(query, kinds, start, end, period);
            // A new Output is created per pass, so the report rate is taken at that pass's end
            // period.
            Output output = new Output(query, kinds, names, end);
            output.add(schemas.getLeafDataSchema(), rows, false);
            // Parent rows are skipped when only leaves are shown, because isShown would drop every
            // non-leaf row anyway.
            if (!qpRpt.isShowLeafAccount()) {
                output.add(schemas.getParentDataSchema(), rows, false);
            }
            // Totals are kept apart and appended after sorting, so total rows always come last.
            if (!qpRpt.isOnlyShowDetailData() && !qpRpt.isShowOrgTree()) {
                output.add(schemas.getTotalDataSchema(), totals, true);
            }
            schemas.getLeafDataSchema().clear();
            schemas.getParentDataSchema().clear();
            schemas.getTotalDataSchema().clear();
        }
        RowMeta meta = outputMeta(kinds);
        // Rows sort by the account number in index 2, then by the key text.
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[2]).thenComparing(row -> keyText(row, meta)));
        rows.addAll(totals);
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(meta);
        rows.forEach(builder::append);
        return builder.build();
    }

    private static String keyText(Object[] row, RowMeta meta) {
        StringBuilder text = new StringBuilder();
        for (String key : KEYS) {
            int index = meta.getFieldIndex(key, false);
            if (index >= 0) {
                // Each key is right-aligned to 20 characters, so ids of up to 20 digits sort as
                // text in numeric order. A null key becomes blanks and sorts before any id.
                text.append(String.format("%20s|", row[index] == null ? "" : row[index]));
            }
        }
        return text.toString();
    }

    /**
     * The periods to compute one by one: each period of the range when rows are split by period,
     * else one pass (null) over the whole range.
     */
    private List<Long> periods() {
        if (!qpRpt.isShowPeriod()) {
            // A single null entry stands for one pass over the whole range.
            return Collections.singletonList(null);
        }
        Set<Long> chosen = qpRpt.getPeriods();
        // Chosen periods are copied into a new list, so the sort below never touches the filter's
        // set.
        List<Long> periods = chosen == null ? GLUtil.getPeriodIds(qpRpt.getStartPeriod(), qpRpt.getEndPeriod())
                : new ArrayList<>(chosen);
        Collections.sort(periods);
        return periods;
    }

    /**
     * Feeds what each balance record gives to the range [start, end] into the leaf, parent and
     * total schemas.
     */
    private void sum(BalanceReportQuery query, List<String> kinds, long start, long end, Long period) {
        RowMeta meta = query.getRowMeta();
        SumSchema schemas = query.getSumSchema();
        Map<Object, TreeNode> accounts = query.getMasterIdMap();
        int accountIndex = meta.getFieldIndex("account");
        // Every record's account must be a key of the master id map, because its parent chain is
        // looked up there without a null check.
        try (DataSet balances = balances(accounts.keySet(), kinds, start, end)) {
            RowMeta source = balances.getRowMeta();
            for (Row row : balances) {
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    // Fields are copied by name into the summed layout. A name the record lacks
                    // becomes null, except period, which takes the pass's period (null in a single
                    // pass).
                    int index = source.getFieldIndex(meta.getFieldName(i), false);
                    values[i] = index >= 0 ? row.get(index) : "period".equals(meta.getFieldName(i)) ? period : null;
                }
                // Each record is summed once into the leaf and total schemas. It goes into the
                // parent schema once per ancestor, with the account replaced by that ancestor's
                // master id.
                schemas.getLeafDataSchema().outPutData(values);
                schemas.getTotalDataSchema().outPutData(values);
                for (TreeNode parent = accounts.get(values[accountIndex]).getParent(); parent != null;
                     parent = parent.getParent()) {
                    // The clone gives each ancestor its own array and keeps the leaf account in
                    // values.
                    Object[] parentValues = values.clone();
                    parentValues[accountIndex] = parent.getMasterId();
                    schemas.getParentDataSchema().outPutData(parentValues);
                }
            }
        }
    }

    /**
     * The balance records that give something to [start, end], with their share of it as signed
     * figures named after {@link #AMOUNTS}.
     */
    private DataSet balances(Set<Object> accounts, List<String> kinds, long start, long end) {
        // A record covers the periods from period up to, not including, endperiod. It touches
        // [start, end] exactly when period <= end and endperiod > start.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org", "in", qpRpt.getFilteredChildOrg()),
                new QFilter("booktype", "=", qpRpt.getBookType()),
                new QFilter("accounttable", "=", qpRpt.getAccountTable()), new QFilter("account", "in", accounts),
                new QFilter("period", "<=", end), new QFilter("endperiod", ">", start)));
        // When one foreign currency is asked for, only that currency's records are read. Otherwise
        // all currencies are read.
        if (qpRpt.getCurType() == CurType.FOREIGN) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        StringBuilder fields = new StringBuilder("account, currency, org, assgrp, measureunit, period, endperiod, count");
        // The count belongs only to records that start inside the range. A record carried in from
        // before start gives 0.
        List<String> select = new ArrayList<>(Arrays.asList("account", "currency", "org", "assgrp", "measureunit",
                "case when period >= " + start + " and period <= " + end + " then count else 0 end as count"));
        // Integer division gives the largest multiple of YEAR_PERIOD_L not above end. Records
        // whose period is above it fall in end's year.
        long yearFlag = end / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L;
        for (String kind : kinds) {
            for (String amount : new String[] {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"}) {
                fields.append(", ").append(amount).append(kind);
            }
            // Only a record still open after end holds the closing figures of end. This makes each
            // account and key combination count its closing balance once.
            String closing = "endperiod > " + end;
            // Year-to-date activity counts only for records that start in end's year. A record
            // carried over from an earlier year gives none.
            String yearChange = "case when period > " + yearFlag + " then yeardebit" + kind + " - yearcredit" + kind
                    + " else 0 end";
            // The year-opening balance is the closing balance minus this year's net activity. For
            // example, end 500, yeardebit 300 and yearcredit 100 give 300.
            select.add("case when " + closing + " then end" + kind + " - " + yearChange + " else 0 end as yearbegin"
                    + kind);
            // For the opening of start, a record starting at start gives its begin. A record
            // starting earlier and still open gives its end, which is the balance it carries in.
            select.add("case when period = " + start + " then begin" + kind + " when period < " + start + " then end"
                    + kind + " else 0 end as begin" + kind);
            for (String side : new String[] {"debit", "credit"}) {
                // Period activity comes only from records starting inside the range. An earlier
                // record's activity belongs to its own period.
                select.add("case when period >= " + start + " then " + side + kind + " else 0 end as " + side + kind);
                select.add("case when " + closing + " and period > " + yearFlag + " then year" + side + kind
                        + " else 0 end as year" + side + kind);
            }
            select.add("case when " + closing + " then end" + kind + " else 0 end as end" + kind);
        }
        // The select renames each case expression to the names in AMOUNTS, which the summed layout
        // reads. The caller must close the result.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance", fields.toString(),
                filters.toArray(new QFilter[0]), null).select(select.toArray(new String[0]));
    }

    /**
     * Names of the queried accounts by master id: full names or names, as the filter or the org's
     * parameter says.
     */
    private Map<Long, String> accountNames(BalanceReportQuery query) {
        // Names are keyed by master id, so when several versions share a master id, the last one
        // read wins.
        String nameField = qpRpt.isShowAccountFullName() ? "fullname" : GLUtil.getAcctNameBySysParam(qpRpt.getPorg());
        List<Object> ids = new ArrayList<>();
        query.getMasterIdMap().values().forEach(node -> ids.add(node.getId()));
        query.getAllMasterIdMap().values().forEach(node -> ids.add(node.getId()));
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query(getClass().getName(), "bd_accountview",
                "masterid, " + nameField + " name", new QFilter[] {new QFilter("id", "in", ids)}, null)) {
            names.put(account.getLong("masterid"), account.getString("name"));
        }
        return names;
    }

    private RowMeta outputMeta(List<String> kinds) {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("account", DataType.LongType));
        fields.add(new Field("accountnumber", DataType.StringType));
        fields.add(new Field("number", DataType.StringType));
        fields.add(new Field("name", DataType.StringType));
        for (String key : KEYS) {
            if (!"period".equals(key) || qpRpt.isShowPeriod()) {
                fields.add(new Field(key, DataType.LongType));
            }
        }
        List<String> allKinds = new ArrayList<>(kinds);
        if (qpRpt.isShowRpt()) {
            allKinds.add("rpt");
        }
        for (String kind : allKinds) {
            for (String amount : OUTPUTS) {
                fields.add(new Field(amount + kind, DataType.BigDecimalType));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Turns summed rows into report rows.
     */
    private final class Output {

        private final BalanceReportQuery query;
        private final List<String> kinds;
        private final Map<Long, String> names;
        private final RowMeta out;
        private final ExchangeRate rate;

        Output(BalanceReportQuery query, List<String> kinds, Map<Long, String> names, long end) {
            this.query = query;
            this.kinds = kinds;
            this.names = names;
            this.out = outputMeta(kinds);
            // A null rate means no report-currency amounts are filled.
            this.rate = qpRpt.isShowRpt() ? reportRate(end) : null;
        }

        private ExchangeRate reportRate(long end) {
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", end).toArray());
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "exratetable", new QFilter[] {
                new QFilter("org", "in", qpRpt.getAllEntityOrgs()), new QFilter("booktype", "=", qpRpt.getBookType())});
            // Without the period the current date is used. Without a book or report currency, 0 is
            // passed, and a missing rate falls back to the default one.
            Date date = period == null ? new Date() : period.getDate("enddate");
            ExchangeRate found = RateServiceHelper.getExchangeRate(qpRpt.getCurLocal(), qpRpt.getCurRpt() == null ? 0L
                    : qpRpt.getCurRpt(), book == null ? 0L : book.getLong("exratetable"), date);
            return found == null ? RateServiceHelper.getDefaultOne() : found;
        }

        /**
         * Adds the report rows of the schema's summed rows: shown accounts only, zero rows hidden
         * as the filter says.
         */
        void add(DataSchema schema, List<Object[]> result, boolean total) {
            RowMeta in = query.getRowMeta();
            for (Object[] summed : schema.getRows()) {
                Object[] row = new Object[out.getFieldCount()];
                if (total) {
                    // Total rows carry account 0 and empty numbers, which keeps them apart from
                    // account rows.
                    row[0] = 0L;
                    row[1] = "";
                    row[2] = "";
                    row[3] = ResManager.loadKDString("合计", "AccBalParallelQuery_0", "fi-gl-report");
                } else {
                    // Parent rows hold ancestor master ids, which may be found only in the map of
                    // all accounts.
                    TreeNode node = node(summed[in.getFieldIndex("account")]);
                    if (!isShown(node)) {
                        continue;
                    }
                    row[0] = node.getId();
                    row[1] = node.getPropValue("number");
                    row[2] = node.getPropValue("number");
                    row[3] = names.get(node.getMasterId());
                }
                for (String key : KEYS) {
                    int index = out.getFieldIndex(key, false);
                    int from = in.getFieldIndex(key, false);
                    if (index >= 0) {
                        // A key the schema does not sum by takes its default instead of the value
                        // left over from the first record.
                        row[index] = from >= 0 && schema.covers(from) ? summed[from] : defaultKey(key);
                    }
                }
                boolean zeroAmount = true;
                for (String kind : kinds) {
                    // The non-short-circuit &= calls split for every kind, so each kind's columns
                    // are filled even after a non-zero kind is found.
                    zeroAmount &= split(schema, in, summed, row, kind);
                }
                Object endLocal = summed[in.getFieldIndex("endlocal")];
                // A zero balance is judged by the base-currency closing balance alone.
                boolean zeroBalance = endLocal == null || new BigDecimal(endLocal.toString()).signum() == 0;
                // Total rows are never hidden. A detail row is hidden when the filter drops
                // all-zero rows and every amount is zero, or drops zero balances and its closing
                // balance is zero.
                if (!total && (qpRpt.isNoZeroAmount() && zeroAmount || qpRpt.isNoZeroBalance() && zeroBalance)) {
                    continue;
                }
                // enddebitlocal is null only when the schema does not sum the local kind. In that
                // case report amounts stay empty.
                if (rate != null && row[out.getFieldIndex("enddebitlocal")] != null) {
                    for (String amount : OUTPUTS) {
                        row[out.getFieldIndex(amount + "rpt")] = rate.getRateType().getRateCalculator()
                                .calLocAmount(rate.getValue(), (BigDecimal) row[out.getFieldIndex(amount + "local")], 2);
                    }
                }
                result.add(row);
            }
        }

        private TreeNode node(Object masterId) {
            TreeNode node = query.getMasterIdMap().get(masterId);
            return node == null ? query.getAllMasterIdMap().get(masterId) : node;
        }

        /**
         * Leaf accounts only, or accounts down to the chosen level (0: all levels).
         */
        private boolean isShown(TreeNode node) {
            if (qpRpt.isShowLeafAccount()) {
                // With leaf accounts only, a missing isleaf counts as not a leaf and hides the
                // row.
                return Boolean.TRUE.equals(node.getPropValue("isleaf"));
            }
            Integer level = (Integer) node.getPropValue("level");
            // An account level of 0 or below shows every level. An account with no level is always
            // shown.
            return qpRpt.getAccountLevel() <= 0 || level == null || level <= qpRpt.getAccountLevel();
        }

        /**
         * The value of a key the rows are not split by: the base currency, the filter's org, else
         * none.
         */
        private Object defaultKey(String key) {
            if ("currency".equals(key)) {
                // Without currency sync, the currency is left empty.
                return qpRpt.isSynCurrency() ? qpRpt.getCurLocal() : null;
            }
            return "org".equals(key) && !qpRpt.isShowOrg() && !qpRpt.isShowOrgTree() ? qpRpt.getPorg() : null;
        }

        /**
         * Sets the debit and credit sides of one amount kind; a balance goes to the debit side when
         * positive and to the credit side when negative, or, when shown by account direction, to
         * the account's side with its sign. A kind the level does not sum stays empty.
         *
         * @return whether every amount of the kind is zero
         */
        private boolean split(DataSchema schema, RowMeta in, Object[] summed, Object[] row, String kind) {
            // A kind the schema does not sum counts as zero, so it never keeps a row visible on
            // its own.
            if (!schema.covers(in.getFieldIndex("end" + kind))) {
                return true;
            }
            // Only dc "-1" means a credit account. An account whose node is not found counts as
            // debit.
            boolean debitAccount = !"-1".equals(String.valueOf(dcOf(row)));
            boolean zero = true;
            String[][] balances = {{"yearbegin", "yearbdebit", "yearbcredit"}, {"begin", "begindebit", "begincredit"},
                {"end", "enddebit", "endcredit"}};
            for (String[] balance : balances) {
                BigDecimal value = amount(summed[in.getFieldIndex(balance[0] + kind)]);
                // By sign, a zero balance goes to the debit side. By account side, a credit
                // account's -80 shows as credit 80, and a positive balance shows as a negative
                // credit.
                boolean debitSide = qpRpt.isShowDataByDC() ? debitAccount : value.signum() >= 0;
                row[out.getFieldIndex(balance[1] + kind)] = debitSide ? value : BigDecimal.ZERO;
                row[out.getFieldIndex(balance[2] + kind)] = debitSide ? BigDecimal.ZERO : value.negate();
                zero &= value.signum() == 0;
            }
            // Activity figures are copied as summed and never move between sides.
            for (String flow : new String[] {"debit", "credit", "yeardebit", "yearcredit"}) {
                BigDecimal value = amount(summed[in.getFieldIndex(flow + kind)]);
                row[out.getFieldIndex(flow + kind)] = value;
                zero &= value.signum() == 0;
            }
            return zero;
        }

        private Object dcOf(Object[] row) {
            TreeNode node = query.getIdMap().get(row[0]);
            if (node == null) {
                node = query.getAllMasterIdMap().get(row[0]);
            }
            return node == null ? null : node.getPropValue("dc");
        }

        private BigDecimal amount(Object value) {
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
    }

    /**
     * The report query of the account balance: the queried accounts, the summed row layout
     * (account, currency, org, assist group, measure unit, period as the switches say; the count;
     * the signed figures of each amount kind) and the summing schemas.
     */
    private static final class BalanceReportQuery extends AbstractReportQuery {

        BalanceReportQuery(MulOrgQPRpt qpRpt) {
            super(qpRpt);
        }

        @Override
        protected String getAmountField() {
            return AMOUNTS;
        }

        @Override
        protected String getCountField() {
            return "count";
        }

        @Override
        protected boolean isQueryCount() {
            return true;
        }

        @Override
        public OutPutIndex getOutPutIndex() {
            return new OutPutIndex() {
                @Override
                public int getAccountIndex() {
                    // The lenient lookup returns a negative index when the switches leave the
                    // column out of the layout.
                    return getRowMeta().getFieldIndex("account", false);
                }

                @Override
                public int getCurrencyIndex() {
                    return getRowMeta().getFieldIndex("currency", false);
                }

                @Override
                public int getAssgrpIndex() {
                    return getRowMeta().getFieldIndex("assgrp", false);
                }

                @Override
                public int getMeasureunitIndex() {
                    return getRowMeta().getFieldIndex("measureunit", false);
                }

                @Override
                public int getOrgIndex() {
                    return getRowMeta().getFieldIndex("org", false);
                }
            };
        }
    }
}
