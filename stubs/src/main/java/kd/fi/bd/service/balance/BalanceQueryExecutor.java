// Stand-in for the finance base module's balance query engine (kd.fi.bd.service.balance), computed from the stand-in database.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Balances of a period range from gl_balance, whose rows hold from their period up to (not
 * including) their end period: the begin balance is the begin of the row starting at the start
 * period or the end of the row running through it; debit and credit add up the rows starting in
 * the range; the year's debit and credit and the end balance come from the row running through
 * the end period (the year's only when that row starts in the end period's year). Balance changes
 * not yet folded into gl_balance count as well.
 */
public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();
    private static final long MAX_PERIOD = 99999999L;
    private static final List<String> AMOUNTS = Arrays.asList("begin", "debit", "credit", "yeardebit", "yearcredit", "end");

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * The balances of the orgs, book type and account table from startPeriod to endPeriod, one row
     * per distinct value of the selected non-amount fields (paths with aliases, e.g.
     * {@code account.number number}); the selected amount fields ({@code beginlocal},
     * {@code debitfor}, {@code endqty} ...) are the range's amounts. Rows whose amounts are all zero
     * or whose base-currency end balance is zero are left out when the param says so.
     *
     * @throws UnsupportedOperationException when the param asks to take out P&L carry-forwards,
     *                                       which this stand-in does not do
     */
    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriod,
                              long endPeriod, QueryParam param) {
        if (param.isSubstractPL()) {
            throw new UnsupportedOperationException("taking out P&L carry-forwards");
        }
        List<String> keys = new ArrayList<>();
        List<String> amounts = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String field = item.trim();
            if (field.isEmpty()) {
                continue;
            }
            String base = field.replaceAll("(for|local|qty)$", "");
            if (!field.contains(" ") && !field.contains(".") && AMOUNTS.contains(base) && !base.equals(field)) {
                amounts.add(field);
            } else {
                keys.add(field);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("period", "<=", endPeriod));
        filters.add(new QFilter("endperiod", ">", startPeriod));
        if (param.getAccountFilter() != null || param.isOnlyLeafAcctBal()) {
            filters.add(new QFilter("account", "in", accountMasterIds(param)));
        }
        if (param.getCurrencyIds() != null && param.getCurrencyIds().length > 0) {
            filters.add(new QFilter("currency", "in", param.getCurrencyIds()));
        }
        if (param.getMeasureUnitIds() != null && param.getMeasureUnitIds().length > 0) {
            filters.add(new QFilter("measureunit", "in", param.getMeasureUnitIds()));
        }
        if (param.getAssGrpIds() != null) {
            filters.add(new QFilter("assgrp", "in", param.getAssGrpIds()));
        }
        if (param.getCustomFilter() != null) {
            filters.addAll(param.getCustomFilter());
        }
        List<String> select = new ArrayList<>(keys);
        select.add("period kd_period");
        select.add("endperiod kd_endperiod");
        select.addAll(amounts);
        MainEntityType entity = param.getBalEntityType() != null ? param.getBalEntityType()
                : EntityMetadataCache.getDataEntityType("gl_balance");
        DataSet rows = QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName(), entity,
                String.join(",", select), filters.toArray(new QFilter[0]), null, -1)
                .union(queryLog(entity, keys, amounts, filters, endPeriod));
        List<String> groups = new ArrayList<>();
        for (String key : keys) {
            String[] parts = key.split("\\s+");
            groups.add(parts[parts.length - 1]);
        }
        GroupbyDataSet grouped = rows.groupBy(groups.toArray(new String[0]));
        long yearStart = endPeriod / 10000 * 10000;
        for (String amount : amounts) {
            String base = amount.replaceAll("(for|local|qty)$", "");
            String suffix = amount.substring(base.length());
            String expr;
            switch (base) {
                case "begin":
                    expr = "case when kd_period = " + startPeriod + " then begin" + suffix + " when kd_period < " + startPeriod
                            + " then end" + suffix + " else 0 end";
                    break;
                case "debit":
                case "credit":
                    expr = "case when kd_period >= " + startPeriod + " then " + amount + " else 0 end";
                    break;
                case "yeardebit":
                case "yearcredit":
                    expr = "case when kd_endperiod > " + endPeriod + " and kd_period > " + yearStart + " then " + amount
                            + " else 0 end";
                    break;
                default:
                    expr = "case when kd_endperiod > " + endPeriod + " then " + amount + " else 0 end";
            }
            grouped.sum(expr, amount);
        }
        DataSet result = grouped.finish();
        if (param.isZeroAmtNoDisplay() && !amounts.isEmpty()) {
            result = result.filter(String.join(" or ", amounts.stream().map(x -> x + " <> 0").toArray(String[]::new)));
        }
        if (param.isZeroBalNoDisplay() && amounts.contains("endlocal")) {
            result = result.filter("endlocal <> 0");
        }
        return result;
    }

    /**
     * The balance changes not yet folded into the balances (gl_balance_log, calculated '0') up to
     * the end period, shaped as balance rows that start in their period and stay open: begin 0,
     * debit, credit and the year's the change's, end its net; a change undoing an earlier one
     * (operation other than submit or enable) counts negated.
     */
    private static DataSet queryLog(MainEntityType balance, List<String> keys, List<String> amounts,
                                    List<QFilter> balanceFilters, long endPeriod) {
        MainEntityType log;
        try {
            log = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance_log").clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : balance.getProperties()) {
            if (property instanceof kd.bos.entity.property.BasedataProp) {
                log.addProperty((kd.bos.entity.property.BasedataProp) property);
            }
        }
        List<String> select = new ArrayList<>(keys);
        select.add("period kd_period");
        select.add(MAX_PERIOD + " kd_endperiod");
        String sign = "case when operation = 'submit' or operation = 'enable' then 1 else -1 end * ";
        for (String amount : amounts) {
            String base = amount.replaceAll("(for|local|qty)$", "");
            String suffix = amount.substring(base.length());
            String debit = sign + "debit" + suffix;
            String credit = sign + "credit" + suffix;
            String value = "begin".equals(base) ? "0.0" : base.endsWith("debit") ? debit : base.endsWith("credit") ? credit
                    : sign + "(debit" + suffix + " - credit" + suffix + ")";
            select.add(value + " " + amount);
        }
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : balanceFilters) {
            if (!"endperiod".equals(filter.getProperty())) {
                filters.add(filter);
            }
        }
        filters.add(new QFilter("calculated", "=", "0"));
        return QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName() + ".log", log,
                String.join(",", select), filters.toArray(new QFilter[0]), null, -1);
    }

    private static Set<Long> accountMasterIds(QueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getAccountFilter() != null) {
            filters.add(param.getAccountFilter());
        }
        if (param.isOnlyLeafAcctBal()) {
            filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        Set<Long> ids = new HashSet<>();
        try (DataSet accounts = QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName(), "bd_accountview",
                "masterid", filters.toArray(new QFilter[0]), null)) {
            for (Row row : accounts) {
                ids.add(row.getLong("masterid"));
            }
        }
        return ids;
    }
}
