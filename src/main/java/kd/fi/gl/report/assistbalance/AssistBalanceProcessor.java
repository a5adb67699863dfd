package kd.fi.gl.report.assistbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.RateVO;
import kd.fi.gl.report.assistbalance.model.AccountVO;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistTreeCategoryVO;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.FastKey;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.AssistTreeStyleVO;

/**
 * Computes the assist balance report from its raw rows. The balance rows are merged by key in an
 * {@link AssistBalanceAggregateCache} and then put, with the balance changes not yet folded in
 * and less the P&L carry-forward vouchers, into one account tree per org
 * ({@link AccIDSumUpTree}), grouped by assist values, currency and measure unit. The trees sum
 * every account into its parents; {@link SubTotalCalculator} then makes the account subtotals
 * (with the currency, org and measure-unit subtotals nested in them) and the totals.
 */
public class AssistBalanceProcessor {

    private static final Log LOG = LogFactory.getLog(AssistBalanceProcessor.class);
    private static final String TREE_ASSIST_FIELD = "_tree_assist_field";

    private final int maxRowLimit;
    private final MulOrgQPRpt qParam;
    private final boolean isShowByDC;
    private final boolean isShowOrigin;
    private final List<Tuple<String, String>> assistFieldAndProps;
    private final AccountIndex accountIndex;
    private final Map<Long, AccIDSumUpTree> orgTrees = new HashMap<>();
    private final Map<Long, Set<Long>> orgAccounts = new HashMap<>();
    private final AssistBalanceAggregateCache aggregateCache = new AssistBalanceAggregateCache();
    private final RateVO rptRate;

    /**
     * Sets up the query's accounts in the thread's {@link AssistBalanceContext} and one account
     * tree per org of the account tree model.
     *
     * @param maxRowLimit         the most detail rows the report shows (logged; the caller cuts)
     * @param isShowByDC          balances stay on their account's side instead of their sign's
     * @param isShowOrigin        original-currency amounts are computed
     * @param assistFieldAndProps the assist columns (assval, assval1 ...) and their flex fields
     */
    public AssistBalanceProcessor(int maxRowLimit, MulOrgQPRpt qParam, Boolean isShowByDC, boolean isShowOrigin,
                                  List<Tuple<String, String>> assistFieldAndProps, AccountTreeModel accTreeModel) {
        this.maxRowLimit = maxRowLimit;
        this.qParam = qParam;
        this.isShowByDC = Boolean.TRUE.equals(isShowByDC);
        this.isShowOrigin = isShowOrigin;
        this.assistFieldAndProps = assistFieldAndProps;
        this.accountIndex = new AccountIndex(accTreeModel, qParam.isShowAccountFullName());
        AssistBalanceContext.get().setAccountIndex(accountIndex);
        Map<Long, Map<Long, BiTreeNode.TreeNodeRelation<Long>>> relations = new LinkedHashMap<>();
        for (Object[] account : accTreeModel.getAccountTreeData()) {
            long orgId = (Long) account[3];
            long masterId = (Long) account[1];
            long parent = (Long) account[2];
            relations.computeIfAbsent(orgId, x -> new LinkedHashMap<>())
                    .put(masterId, new BiTreeNode.TreeNodeRelation<>(masterId, parent == 0L ? -999L : parent));
            // inQuery checks this map, so only accounts of an org's tree are let in for that org.
            orgAccounts.computeIfAbsent(orgId, x -> new HashSet<>()).add(masterId);
        }
        relations.forEach((orgId, orgRelations) -> orgTrees.put(orgId, new AccIDSumUpTree(new ArrayList<>(orgRelations.values()))));
        // Report-currency amounts need a rate; the only one known here is 1 for the base currency.
        Long curRpt = qParam.isShowRpt() ? qParam.getCurRpt() : null;
        // The rate is 1 only when the report currency is the base currency. In every other case no
        // rate is set and a warning is logged.
        this.rptRate = curRpt != null && curRpt == qParam.getCurLocal() ? new RateVO(RateType.DIRECT_RATE, BigDecimal.ONE) : null;
        if (curRpt != null && rptRate == null) {
            LOG.warn("no exchange rate from the base currency to report currency " + curRpt);
        }
    }

    /**
     * Takes a balance row (already prepared for the queried periods); rows of the same key are
     * merged. Rows the cache cannot hold any more go to the account trees at once.
     */
    public void processBalance(RawBalanceRow row) {
        // A refused row goes straight into the trees. The trees sum it with the rest, so the
        // totals are the same either way.
        if (!aggregateCache.push(row)) {
            toTree(row.orgId, row.accMid, row.currencyId, row.measureUnitId, row.assistValues, amountOf(row));
        }
    }

    /**
     * Puts the merged balance rows into the account trees.
     */
    public void computeAggregateCache() {
        // The cache is emptied here, so a second call adds nothing twice.
        for (RawBalanceRow row : aggregateCache.listRowsAndClear()) {
            toTree(row.orgId, row.accMid, row.currencyId, row.measureUnitId, row.assistValues, amountOf(row));
        }
        LOG.info("aggregate cache merged {} rows, refused {}", aggregateCache.getMergeTimes(),
                aggregateCache.getOutLimitTimes());
    }

    /**
     * Adds a balance change not yet folded into the balances: its debit and credit count in the
     * queried periods when its period is among them, and in the year when its period lies in the
     * end period's year; its net amount changes the end balance, and the begin balance when its
     * period is before the start. Changes of orgs or accounts outside the query are skipped.
     */
    public void processBalanceLog(RawBalanceRow logRow, boolean isShowOrigin) {
        // This check is also needed because toTree only has trees for the orgs of the account tree
        // model.
        if (!inQuery(logRow.orgId, logRow.accMid)) {
            return;
        }
        long period = logRow.period;
        boolean inRange = period >= qParam.getStartPeriod() && period <= qParam.getEndPeriod();
        // Integer division by GLUtil.YEAR_PERIOD_L compares years. Periods of the end period's
        // year count only up to the end period.
        boolean inYear = period / GLUtil.YEAR_PERIOD_L == qParam.getEndPeriod() / GLUtil.YEAR_PERIOD_L
                && period <= qParam.getEndPeriod();
        boolean beforeStart = period < qParam.getStartPeriod();
        int dc = accountIndex.getAccountVO(logRow.accMid).getDc();
        BalanceUnitVO origin = isShowOrigin ? change(CurrencyType.Origin, dc, logRow.debitfor, logRow.creditfor,
                inRange, inYear, beforeStart) : null;
        BalanceUnitVO local = change(CurrencyType.Local, dc, logRow.debitlocal, logRow.creditlocal, inRange, inYear,
                beforeStart);
        BalanceUnitVO qty = qParam.isShowQty() ? change(CurrencyType.Qty, dc, logRow.debitqty, logRow.creditqty,
                inRange, inYear, beforeStart) : null;
        toTree(logRow.orgId, logRow.accMid, logRow.currencyId, logRow.measureUnitId, logRow.assistValues,
                new AssistBalanceAmountRow(origin, local, qty, rptRate, inRange ? logRow.ventryCount : 0));
    }

    private BalanceUnitVO change(CurrencyType type, int dc, BigDecimal debit, BigDecimal credit, boolean inRange,
                                 boolean inYear, boolean beforeStart) {
        BigDecimal d = debit == null ? BigDecimal.ZERO : debit;
        BigDecimal c = credit == null ? BigDecimal.ZERO : credit;
        // For example, debit 100 and credit 30 give a net of 70. Before the start this adds 70 to
        // the begin and end balances and nothing to debit or credit. Inside the range it adds 100
        // and 30 as well.
        BigDecimal net = d.subtract(c);
        return new BalanceUnitVO(type, isShowByDC, dc, inRange ? d : BigDecimal.ZERO, inRange ? c : BigDecimal.ZERO,
                beforeStart ? net : BigDecimal.ZERO, net, inYear ? d : BigDecimal.ZERO, inYear ? c : BigDecimal.ZERO);
    }

    /**
     * Takes out a P&L carry-forward: its debit and credit in the queried periods and in the year,
     * its net before the start from the begin balance and its net in the year from the end
     * balance. In base-currency mode the currency is left out of the key, as on the balances.
     */
    public void subtractPLVoucher(RawPLVoucherRow row) {
        if (!inQuery(row.orgId, row.accMid)) {
            return;
        }
        int dc = accountIndex.getAccountVO(row.accMid).getDc();
        BalanceUnitVO origin = isShowOrigin ? carryForward(CurrencyType.Origin, dc, row.vdebitfor, row.vcreditfor,
                row.vbeginfor, row.yearvdebitfor, row.yearvcreditfor) : null;
        BalanceUnitVO local = carryForward(CurrencyType.Local, dc, row.vdebitlocal, row.vcreditlocal, row.vbeginlocal,
                row.yearvdebitlocal, row.yearvcreditlocal);
        BalanceUnitVO qty = qParam.isShowQty() ? carryForward(CurrencyType.Qty, dc, row.vdebitqty, row.vcreditqty,
                row.vbeginqty, row.yearvdebitqty, row.yearvcreditqty) : null;
        // The amounts are negated, so adding them to the trees takes them out. The carry-forward
        // adds no entries.
        AssistBalanceAmountRow amount = new AssistBalanceAmountRow(origin, local, qty, rptRate, 0).negate();
        // The key must match the balance rows' key, or the subtraction would land in a row of its
        // own.
        toTree(row.orgId, row.accMid, qParam.isSynCurrency() ? null : row.currencyId, row.measureUnitId,
                row.assistValues, amount);
    }

    private BalanceUnitVO carryForward(CurrencyType type, int dc, BigDecimal debit, BigDecimal credit, BigDecimal begin,
                                       BigDecimal yearDebit, BigDecimal yearCredit) {
        // Only the year amounts are turned from null to zero. Debit, credit and begin are passed
        // as they come.
        BigDecimal yd = yearDebit == null ? BigDecimal.ZERO : yearDebit;
        BigDecimal yc = yearCredit == null ? BigDecimal.ZERO : yearCredit;
        // The end balance change is the year net. For example, a year debit of 500 and a year
        // credit of 200 take 300 from the end balance.
        return new BalanceUnitVO(type, isShowByDC, dc, debit, credit, begin, yd.subtract(yc), yd, yc);
    }

    /**
     * Sums every account into its parents and makes the account subtotals (with their nested
     * subtotals) and the totals. Balances are put on the side of their sign unless shown by the
     * account's side; with isZeroAmtNoDisplay rows without any amount or entry are left out.
     *
     * @return (the subtotals to show, the totals)
     */
    public Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> computeSubTotalAndTotal(
            boolean isZeroAmtNoDisplay) {
        List<BalanceRow> rows = new ArrayList<>();
        for (AccIDSumUpTree tree : orgTrees.values()) {
            // Parents must be summed before collecting, or group accounts would miss their
            // children's amounts.
            tree.sumUpAll();
            for (BalanceRow row : tree.collectAll()) {
                if (!isShowByDC) {
                    // The side is set after summing, so it follows the summed balance's sign.
                    row.getAmount().autoAdjustByAmountDc();
                }
                // A row is kept if it has any non-zero balance or at least one entry.
                if (isZeroAmtNoDisplay && !row.getAmount().isBalanceNotEqZero() && row.getAmount().getVentryCount() == 0) {
                    continue;
                }
                rows.add(row);
            }
        }
        SubTotalCalculator calculator = new SubTotalCalculator(qParam);
        List<AssistBalanceSubtotal> subtotals = calculator.calculateSubtotal(rows);
        List<AssistBalanceSubtotal> totals = new ArrayList<>(calculator.calculateTotalFromSubtotal(subtotals));
        LOG.info("assist balance rows: {}, subtotals: {}, totals: {}, row limit: {}", rows.size(), subtotals.size(),
                totals.size(), maxRowLimit);
        return Tuple.create(subtotals, totals);
    }

    /**
     * The report's rows in order: each subtotal followed by its nested subtotals, then the totals.
     * With a tree style, the values of its dimension are placed in their tree (the dimension's
     * entity, or the groups of a grouping standard): each tree node above the values gets an
     * account row summing the rows of the values under it (for the same other dimensions, account
     * and, when grouped, currency; balances on the side of their sign unless shown by the account's
     * side); rows go in tree order (by long number) within the other
     * dimensions, and in the specific-level mode nodes below that level are left out. The tree's
     * assist column is kept in the thread cache ("_tree_assist_field") for the report's columns.
     */
    public List<AssistBalanceSubtotal> calculateByAssist(List<AssistBalanceSubtotal> sortedSubtotals,
                                                         List<AssistBalanceSubtotal> totals,
                                                         Optional<AssistTreeStyleVO> treeStyle,
                                                         BalanceSubtotalSorter sorter) {
        // Cleared first, so a call without a tree style leaves no tree column from an earlier
        // query on this thread.
        ThreadCache.put(TREE_ASSIST_FIELD, null);
        List<AssistBalanceSubtotal> details = sortedSubtotals;
        int index = -1;
        // There is no break, so when several assist columns match the tree style, the last one is
        // used.
        for (int i = 0; treeStyle.isPresent() && i < assistFieldAndProps.size(); i++) {
            if (assistFieldAndProps.get(i).item2.equals(treeStyle.get().getAssistProp())) {
                index = i;
            }
        }
        if (index >= 0) {
            ThreadCache.put(TREE_ASSIST_FIELD, assistFieldAndProps.get(index).item1);
            details = placeInTree(sortedSubtotals, treeStyle.get(), index, sorter);
        }
        List<AssistBalanceSubtotal> rows = new ArrayList<>();
        for (AssistBalanceSubtotal subtotal : details) {
            rows.addAll(subtotal.collect());
        }
        for (AssistBalanceSubtotal total : totals) {
            rows.addAll(total.collect());
        }
        return rows;
    }

    private List<AssistBalanceSubtotal> placeInTree(List<AssistBalanceSubtotal> subtotals, AssistTreeStyleVO style,
                                                    int index, BalanceSubtotalSorter sorter) {
        Set<Object> values = new HashSet<>();
        subtotals.forEach(x -> values.add(x.getSampleBalanceKey().getAssistValues().get(index)));
        Map<Long, AssistTreeCategoryVO> nodes = new HashMap<>();
        Map<Object, AssistTreeCategoryVO> leaves = loadTree(style, values, nodes);
        boolean currencyGroup = AssistBalanceContext.get().getIsEnableCurrencyGroup();
        Map<FastKey, AssistBalanceSubtotal> parents = new LinkedHashMap<>();
        for (AssistBalanceSubtotal subtotal : subtotals) {
            AssistBalanceKey key = subtotal.getSampleBalanceKey();
            AssistTreeCategoryVO node = leaves.get(key.getAssistValues().get(index));
            subtotal.setAssistTreeCategoryVO(node);
            AssistBalanceSubtotal child = subtotal;
            // The climb stops at the top node, or at once for a value outside the tree (null
            // node).
            while (node != null && nodes.containsKey(node.getParentId())) {
                AssistTreeCategoryVO up = nodes.get(node.getParentId());
                List<Object> upValues = new ArrayList<>(key.getAssistValues());
                upValues.set(index, up.getId());
                // The other assist values stay, the tree column becomes the node id, and the
                // currency takes part only when amounts are grouped per currency. Without currency
                // grouping, the currencies of a node merge into one row.
                FastKey groupKey = new FastKey(upValues, key.getAccountId(), currencyGroup ? key.getCurrencyId() : null);
                AssistBalanceSubtotal parent = parents.get(groupKey);
                if (parent == null) {
                    parent = new AssistBalanceSubtotal(SubtotalType.Account, AssistBalanceKey.retrievalFromCacheOrBuild(
                            key.getOrgId(), key.getAccountId(), key.getMeasureUnitId(), key.getCurrencyId(), upValues), groupKey);
                    parent.setAssistTreeCategoryVO(up);
                    parents.put(groupKey, parent);
                }
                // Each ancestor takes the value's own amount, not its child node's sum, so every
                // value counts once in each node above it.
                parent.accept(new BalanceRow(key, subtotal.getAmount()), !currencyGroup);
                child.setParentPoint(parent);
                child = parent;
                node = up;
            }
        }
        if (!isShowByDC) {
            // Sides are set only after every value has been added, so they follow the final sums.
            parents.values().forEach(x -> x.getAmount().autoAdjustByAmountDc());
        }
        List<AssistBalanceSubtotal> all = new ArrayList<>(subtotals);
        all.addAll(parents.values());
        if (AssistShowType.SpecificLevel.getValue() == style.getShowType()) {
            // Only tree rows deeper than the level are dropped. Values outside the tree have no
            // node and always stay.
            all.removeIf(x -> x.getAssistTreeCategoryVO() != null && x.getAssistTreeCategoryVO().getLevel() > style.getSpecificLevel());
        }
        // The other assist columns sort first, by their sort text with nulls last. Within them,
        // long numbers put a node before its descendants (for example "01" before "01.02"). After
        // that, group rows come before leaves, then rows sort by account number and currency.
        Comparator<AssistBalanceSubtotal> order = (x, y) -> 0;
        for (int i = 0; i < assistFieldAndProps.size(); i++) {
            final int dimension = i;
            if (i != index) {
                order = order.thenComparing(x -> sorter.sortText(dimension, x.getSampleBalanceKey()),
                        Comparator.nullsLast(Comparator.naturalOrder()));
            }
        }
        order = order.thenComparing(x -> x.getAssistTreeCategoryVO() == null ? null : x.getAssistTreeCategoryVO().getLongNumber(),
                Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(x -> x.getAssistTreeCategoryVO() != null && x.getAssistTreeCategoryVO().getIsLeaf())
                .thenComparing(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).getNumber())
                .thenComparing(x -> x.getSampleBalanceKey().getCurrencyId(), Comparator.nullsLast(Comparator.naturalOrder()));
        all.sort(order);
        return all;
    }

    /**
     * The tree of the style's entity: fills nodes (id to node) with the nodes above the values and
     * returns each value's own node (a leaf). Without a grouping standard the entity's rows form
     * the tree (id, parent, name, number, longnumber, level); with one, the groups of
     * {@code <entity>group} do, and a value hangs under its group of that standard in
     * {@code <entity>groupdetail} (the first one, when it is in several), one level deeper, its
     * long number the group's followed by its own number. Values outside the tree get no node.
     */
    private Map<Object, AssistTreeCategoryVO> loadTree(AssistTreeStyleVO style, Set<Object> values,
                                                       Map<Long, AssistTreeCategoryVO> nodes) {
        String entity = style.getEntityId();
        boolean grouped = style.getCategory() != null;
        // With no filter, the whole entity or group table is read.
        try (DataSet rows = QueryServiceHelper.queryDataSet(AssistBalanceProcessor.class.getName(),
                grouped ? entity + "group" : entity, "id, parent, name, number, longnumber, level", null, null)) {
            for (Row row : rows) {
                nodes.put(row.getLong("id"), new AssistTreeCategoryVO(row.getLong("id"), row.getLong("parent"),
                        row.getString("name"), row.getString("number"), row.getString("longnumber"),
                        row.getInteger("level"), false));
            }
        }
        Map<Object, AssistTreeCategoryVO> leaves = new HashMap<>();
        if (!grouped) {
            for (Object value : values) {
                AssistTreeCategoryVO node = nodes.get(value);
                if (node != null) {
                    leaves.put(value, new AssistTreeCategoryVO(node.getId(), node.getParentId(), node.getName(),
                            node.getNumber(), node.getLongNumber(), node.getLevel(), true));
                }
            }
            return leaves;
        }
        // The entity id must contain "_". Its second part names the detail field; for example, an
        // entity "ab_cd" reads the field "cd" from "ab_cdgroupdetail".
        String detail = entity.split("_")[1];
        try (DataSet rows = QueryServiceHelper.queryDataSet(AssistBalanceProcessor.class.getName(), entity + "groupdetail",
                "group, " + detail + " detail, " + detail + ".name name, " + detail + ".number number",
                new QFilter[] {new QFilter("standard", "=", style.getCategory()), new QFilter(detail, "in", values)}, "id")) {
            for (Row row : rows) {
                AssistTreeCategoryVO group = nodes.get(row.getLong("group"));
                if (group != null) {
                    leaves.putIfAbsent(row.getLong("detail"), new AssistTreeCategoryVO(row.getLong("detail"), group.getId(),
                            row.getString("name"), row.getString("number"), group.getLongNumber() + "." + row.getString("number"),
                            group.getLevel() + 1, true));
                }
            }
        }
        return leaves;
    }

    private boolean inQuery(long orgId, long accMid) {
        Set<Long> accounts = orgAccounts.get(orgId);
        return accounts != null && accounts.contains(accMid);
    }

    private AssistBalanceAmountRow amountOf(RawBalanceRow row) {
        AccountVO account = accountIndex.getAccountVO(row.accMid);
        // Throws KDBizException when the row's account is not in the query.
        return new AssistBalanceAmountRow(isShowByDC, account.getDc(), isShowOrigin, qParam.isShowQty(), row, rptRate,
                row.ventryCount);
    }

    private void toTree(long orgId, long accMid, Long currencyId, Long measureUnitId, List<Object> assistValues,
                        AssistBalanceAmountRow amount) {
        AssistBalanceKey key = AssistBalanceKey.retrievalFromCacheOrBuild(orgId, accMid, measureUnitId, currencyId,
                assistValues);
        // The org must have an account tree; a row of any other org would fail here.
        orgTrees.get(orgId).accept(key.getTreeGroupKey(), new BalanceRow(key, amount));
    }
}
