// Stand-in for the finance base module's balance query engine (kd.fi.bd.service.balance), computed from gl_balance.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The balances of a period range from {@code gl_balance}. A balance row holds from its
 * {@code period} up to (not including) its {@code endperiod}: its begin amounts open its own
 * period, its debit/credit amounts are that period's, its year amounts run from the start of
 * that period's year, and its end amounts close every period it holds. For start S and end E,
 * one row per org, account, currency, measure unit and assist group gives:
 * <ul>
 * <li>begin*: the opening of S (begin of the row starting at S, or end of the row holding S);</li>
 * <li>debit*, credit*, count: the sums of the rows starting in S..E;</li>
 * <li>yeardebit*, yearcredit*: of the row holding E, when it starts in E's year (else 0);</li>
 * <li>end*: the end of the row holding E.</li>
 * </ul>
 * (* = local, for, qty.) Period ids are year * 10000 + number. The select list names balance
 * fields and paths ({@code account.number}); an amount field may be renamed
 * ({@code beginfor endfor}). Rows the selected fields do not tell apart (e.g. of two assist groups
 * when assgrp is not selected) come summed into one.
 */
public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();
    private static final List<String> KEYS = Arrays.asList("org", "account", "currency", "measureunit", "assgrp");
    private static final List<String> AMOUNTS = new ArrayList<>();

    static {
        for (String kind : new String[] {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"}) {
            for (String type : new String[] {"local", "for", "qty"}) {
                AMOUNTS.add(kind + type);
            }
        }
        AMOUNTS.add("count");
    }

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId,
                              long startPeriod, long endPeriod, QueryParam param) {
        List<String> select = new ArrayList<>();
        for (String key : KEYS) {
            select.add(key + " kd_" + key);
        }
        select.add("period kd_period");
        select.add("endperiod kd_endperiod");
        for (String amount : AMOUNTS) {
            select.add(Expr.quote(amount) + " kd_" + amount);
        }
        List<String> dims = new ArrayList<>();
        List<String[]> items = new ArrayList<>();
        for (String item : Expr.splitList(selectFields)) {
            String[] parts = Expr.item(item);
            String field = parts[0].trim().toLowerCase();
            if (AMOUNTS.contains(field)) {
                items.add(new String[] {field, parts[1]});
            } else {
                String dim = "kd_d" + dims.size();
                dims.add(dim);
                select.add(parts[0] + " " + dim);
                items.add(new String[] {dim, parts[1]});
            }
        }
        OrmQuery balances = param.getBalEntityType() == null ? new OrmQuery("gl_balance")
                : new OrmQuery(param.getBalEntityType());
        DataSet rows = balances.dataSet(String.join(",", select),
                filters(orgIds, bookTypeId, accountTableId, startPeriod, endPeriod, param), null, -1);

        long yearStart = endPeriod / 10000 * 10000;
        List<String> amounts = new ArrayList<>();
        for (String kind : new String[] {"begin", "debit", "credit", "yeardebit", "yearcredit", "end", "count"}) {
            for (String type : "count".equals(kind) ? new String[] {""} : new String[] {"local", "for", "qty"}) {
                String raw = "kd_" + kind + type;
                String value;
                if ("begin".equals(kind)) {
                    value = "case when kd_period == " + startPeriod + " then " + raw + " when kd_period < " + startPeriod
                            + " then kd_end" + type + " else 0 end";
                } else if ("end".equals(kind)) {
                    value = "case when kd_endperiod > " + endPeriod + " then " + raw + " else 0 end";
                } else if (kind.startsWith("year")) {
                    value = "case when kd_endperiod > " + endPeriod + " and kd_period > " + yearStart + " then " + raw
                            + " else 0 end";
                } else {
                    value = "case when kd_period >= " + startPeriod + " then " + raw + " else 0 end";
                }
                amounts.add(value + " " + kind + type);
            }
        }
        List<String> contributions = new ArrayList<>();
        for (String key : KEYS) {
            contributions.add("kd_" + key);
        }
        contributions.addAll(dims);
        List<String> group = new ArrayList<>(contributions);
        contributions.addAll(amounts);
        GroupbyDataSet grouping = rows.select(contributions.toArray(new String[0])).groupBy(group.toArray(new String[0]));
        for (String amount : AMOUNTS) {
            grouping.sum(amount);
        }
        DataSet balance = grouping.finish();
        if (param.isSubstractPL()) {
            balance = subtractPL(balance, orgIds, bookTypeId, startPeriod, endPeriod);
        }
        if (param.isZeroAmtNoDisplay()) {
            balance = balance.filter("beginlocal != 0 or debitlocal != 0 or creditlocal != 0 or endlocal != 0");
        }
        if (param.isZeroBalNoDisplay()) {
            balance = balance.filter("endlocal != 0");
        }
        if (param.isAddAmountFilter()) {
            balance = balance.filter(String.join(" != 0 or ", AMOUNTS) + " != 0");
        }
        List<String> result = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        List<String> selectedDims = new ArrayList<>();
        for (String[] item : items) {
            result.add(Expr.quote(item[0]) + " " + item[1]);
            aliases.add(Expr.quote(item[1]));
            if (dims.contains(item[0])) {
                selectedDims.add(Expr.quote(item[1]));
            }
        }
        DataSet selected = balance.select(result.toArray(new String[0]));
        if (selectedDims.isEmpty() || selectedDims.size() == items.size()) {
            return selected;
        }
        // Rows the select list does not tell apart (e.g. of two assist groups when assgrp is not
        // selected) are summed into one.
        GroupbyDataSet regrouping = selected.groupBy(selectedDims.toArray(new String[0]));
        for (String[] item : items) {
            if (!dims.contains(item[0])) {
                regrouping.sum(Expr.quote(item[1]));
            }
        }
        return regrouping.finish().select(aliases.toArray(new String[0]));
    }

    /**
     * Takes the entries of P&L carry-forward vouchers (sourcetype '1', status B or C) out of the
     * debit and credit amounts (entries in S..E) and the year amounts (entries of E's year up to E)
     * of their org, account, currency, measure unit and assist group.
     */
    private DataSet subtractPL(DataSet balance, Long[] orgIds, long bookTypeId, long startPeriod, long endPeriod) {
        QFilter[] filters = new QFilter[] {new QFilter("sourcetype", "=", "1"),
            new QFilter("billstatus", "in", new String[] {"B", "C"}), new QFilter("org", "in", orgIds),
            new QFilter("booktype", "=", bookTypeId), new QFilter("period", ">", endPeriod / 10000 * 10000),
            new QFilter("period", "<=", endPeriod)};
        DataSet entries = new OrmQuery("gl_voucher").dataSet("org kd_org, entries.account.masterid kd_account,"
                + " entries.currency kd_currency, entries.measureunit kd_measureunit, entries.assgrp kd_assgrp,"
                + " period kd_vperiod, entries.debitlocal debitlocal, entries.creditlocal creditlocal,"
                + " entries.debitori debitfor, entries.creditori creditfor, entries.entrydc kd_dc,"
                + " entries.quantity kd_quantity", filters, null, -1)
                .addFields(new String[] {"case when kd_dc == '1' then kd_quantity else 0 end",
                    "case when kd_dc == '-1' then kd_quantity else 0 end"}, new String[] {"debitqty", "creditqty"});
        List<String> keys = new ArrayList<>();
        for (String key : KEYS) {
            keys.add("kd_" + key);
        }
        GroupbyDataSet grouping = entries.groupBy(keys.toArray(new String[0]));
        List<String> fields = new ArrayList<>();
        for (String field : balance.getRowMeta().getFieldNames()) {
            fields.add(field);
        }
        for (String side : new String[] {"debit", "credit"}) {
            for (String type : new String[] {"local", "for", "qty"}) {
                String amount = side + type;
                grouping.sum("case when kd_vperiod >= " + startPeriod + " then " + amount + " else 0 end", "pl_" + amount);
                grouping.sum(amount, "pl_year" + amount);
                fields.set(fields.indexOf(amount), amount + " - case when pl_" + amount + " == null then 0 else pl_"
                        + amount + " end " + amount);
                fields.set(fields.indexOf("year" + amount), "year" + amount + " - case when pl_year" + amount
                        + " == null then 0 else pl_year" + amount + " end year" + amount);
            }
        }
        JoinDataSet join = balance.leftJoin(grouping.finish());
        for (String key : keys) {
            join = join.on(key, key);
        }
        return join.select(fields.toArray(new String[0])).finish();
    }

    private QFilter[] filters(Long[] orgIds, long bookTypeId, long accountTableId, long startPeriod, long endPeriod,
                              QueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("period", "<=", endPeriod));
        filters.add(new QFilter("endperiod", ">", startPeriod));
        if (param.getAccountFilter() != null || param.isOnlyLeafAcctBal()) {
            filters.add(new QFilter("account", "in", accountMasterIds(accountTableId, param)));
        }
        if (param.getMeasureUnitIds() != null) {
            filters.add(new QFilter("measureunit", "in", param.getMeasureUnitIds()));
        }
        if (param.getCurrencyIds() != null) {
            filters.add(new QFilter("currency", "in", param.getCurrencyIds()));
        }
        if (param.getAssGrpIds() != null) {
            filters.add(new QFilter("assgrp", "in", param.getAssGrpIds()));
        }
        if (param.getCustomFilter() != null) {
            filters.addAll(param.getCustomFilter());
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The master ids of the accounts of the table passing the account filter (leaves only when
     * asked), in the versions valid at the end of the account version period when one is set.
     */
    private Set<Long> accountMasterIds(long accountTableId, QueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", accountTableId));
        if (param.getAccountFilter() != null) {
            filters.add(param.getAccountFilter());
        }
        if (param.isOnlyLeafAcctBal()) {
            filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        DynamicObject period = param.getAccountVersionPeriodId() == 0 ? null
                : BusinessDataServiceHelper.loadSingleFromCache(param.getAccountVersionPeriodId(), "bd_period");
        if (period != null) {
            Date date = period.getDate("enddate");
            filters.add(new QFilter("startdate", "<=", date));
            filters.add(new QFilter("enddate", ">=", date));
        }
        Set<Long> ids = new HashSet<>();
        try (DataSet accounts = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "masterid",
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : accounts) {
                ids.add(row.getLong("masterid"));
            }
        }
        return ids;
    }
}
