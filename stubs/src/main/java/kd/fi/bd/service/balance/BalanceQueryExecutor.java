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
     * P&L carry-forward vouchers are taken out when the param says so.
     */
    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriod,
                              long endPeriod, QueryParam param) {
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
        if (param.isSubstractPL()) {
            rows = rows.union(queryCarryForwards(entity, keys, amounts, filters, endPeriod));
        }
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

    /**
     * The P&L carry-forward vouchers' entries (source type '1', submitted or audited) of the end
     * period's year up to the end period, negated and shaped as balance changes (see
     * {@link #queryLog}), so that adding them takes the carry-forwards out. The balance paths and
     * filters are read on the voucher entries: the account's master id for account, org on the
     * voucher, the rest under entries (plain and join filters; the account table is implied by
     * the accounts).
     */
    private static DataSet queryCarryForwards(MainEntityType balance, List<String> keys, List<String> amounts,
                                              List<QFilter> balanceFilters, long endPeriod) {
        MainEntityType voucher;
        try {
            voucher = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_voucher").clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : balance.getProperties()) {
            if (property instanceof kd.bos.entity.property.BasedataProp) {
                voucher.addProperty((kd.bos.entity.property.BasedataProp) property);
            }
        }
        List<String> select = new ArrayList<>();
        for (String key : keys) {
            String[] parts = key.split("\\s+");
            select.add(entryPath(parts[0]) + " " + parts[parts.length - 1]);
        }
        select.add("period kd_period");
        select.add(MAX_PERIOD + " kd_endperiod");
        for (String amount : amounts) {
            String base = amount.replaceAll("(for|local|qty)$", "");
            String suffix = amount.substring(base.length());
            String debit = "qty".equals(suffix) ? "case when entries.debitlocal <> 0 then entries.quantity else 0 end"
                    : "entries.debit" + ("for".equals(suffix) ? "ori" : "local");
            String credit = "qty".equals(suffix) ? "case when entries.creditlocal <> 0 then entries.quantity else 0 end"
                    : "entries.credit" + ("for".equals(suffix) ? "ori" : "local");
            String value = "begin".equals(base) ? "0.0" : base.endsWith("debit") ? "0 - " + debit
                    : base.endsWith("credit") ? "0 - " + credit : "(" + credit + ") - (" + debit + ")";
            select.add(value + " " + amount);
        }
        List<QFilter> filters = new ArrayList<>();
        for (QFilter filter : balanceFilters) {
            String property = filter.getJoinProperty() != null ? filter.getJoinProperty() : filter.getProperty();
            if ("endperiod".equals(property) || "accounttable".equals(property)) {
                continue;
            }
            filters.add(onEntries(filter));
        }
        filters.add(new QFilter("period", ">", endPeriod / 10000 * 10000));
        filters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        filters.add(new QFilter("sourcetype", "=", "1"));
        return QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName() + ".carryforward", voucher,
                String.join(",", select), filters.toArray(new QFilter[0]), null, -1);
    }

    private static String entryPath(String path) {
        if ("org".equals(path) || "period".equals(path) || "booktype".equals(path)) {
            return path;
        }
        return "account".equals(path) ? "entries.account.masterid" : "entries." + path;
    }

    private static QFilter onEntries(QFilter filter) {
        if (filter.getJoinProperty() != null) {
            QFilter condition = (QFilter) filter.getValue();
            return QFilter.join(entryPath(filter.getJoinProperty()), entryPath(filter.getJoinKey()),
                    condition == null ? null : onEntries(condition), filter.getJoinHint(), false);
        }
        return new QFilter(entryPath(filter.getProperty()), filter.getCP(), filter.getValue());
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
