/*
 * Builds the subtotal and grand-total rows of an assist-balance report from detail balance rows.
 * calculateSubtotal first groups the rows into account-level subtotals. It then nests layers under
 * each one, in the order currency, org and measure unit, each layer present only when the query
 * parameters call for it. calculateTotalFromSubtotal takes those account subtotals, keeps only the
 * topmost accounts, and regroups them into total rows. Every grouping runs through
 * groupByCondition, driven by a GroupOptions object that holds a key function and a flag for
 * skipping original-currency amounts; several key functions read the context from
 * AssistBalanceContext.get().
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.assistbalance.model.AccountVO;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.FastKey;

public class SubTotalCalculator {

    private static final Log LOG = LogFactory.getLog(SubTotalCalculator.class);
    /**
     * Query parameters that decide which layers are built, how rows are keyed and whether rows
     * deeper than the chosen account level are dropped.
     */
    protected final MulOrgQPRpt qParam;

    public SubTotalCalculator(MulOrgQPRpt qParam) {
        this.qParam = qParam;
    }

    /**
     * 计算小计项
     *
     * @param balanceRows 账簿 or 组织 or 币别 ... 类别的明细行
     */
    public List<AssistBalanceSubtotal> calculateSubtotal(List<BalanceRow> balanceRows) {
        // A null or empty input returns an immutable empty list, so callers must not add to the
        // result.
        if (CollectionUtils.isEmpty(balanceRows)) {
            return Collections.emptyList();
        }

        // 单位ID - 单位名称Map
        Map<Long, String> unitIdNameMap = new HashMap<>();
        // Unit names are loaded only when quantities are shown, which is also the only case in
        // which a MeasureUnit layer is added below.
        if (qParam.isShowQty()) {
            // Ids are collected from every input row, so one query covers all nested measure-unit
            // subtotals.
            Set<Long> measureUnitIds = balanceRows.stream().map(x -> x.getBalanceKey().getMeasureUnitId()).collect(Collectors.toSet());
            // Try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet _measureUnitDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "bd_measureunits",
                    "id,name",
                    new QFilter("id", "in", measureUnitIds).toArray(), null)) {
                while (_measureUnitDS.hasNext()){
                    Row row = _measureUnitDS.next();
                    unitIdNameMap.put(row.getLong("id"), row.getString("name"));
                }
            }
        }

        // 按账号 小计
        List<AssistBalanceSubtotal> accSubtotals = calculateSubtotalByAccount(balanceRows);
        // The list can be empty when every row is above the account level and leaf accounts are
        // hidden; then no nesting is done.
        if (!accSubtotals.isEmpty()) {
            // 由外到内的分组顺序
            List<SubtotalType> types = new ArrayList<>(3);
            // 币别
            if (qParam.getCurType() == CurType.ALL) {
                // The order in which types are added is the nesting order; currency sits
                // outermost, directly under the account.
                types.add(SubtotalType.Currency);
            }
            // 组织
            boolean isNeedCalOrg = qParam.getOrgType() != OrgType.ENTITY
                    && qParam.isShowOrg();
            if (isNeedCalOrg) {
                types.add(SubtotalType.Org);
            }
            // 计量单位
            if (qParam.isShowQty()) {
                types.add(SubtotalType.MeasureUnit);
            }

            // 从账号开始逐层处理
            for (AssistBalanceSubtotal accSubtotal : accSubtotals) {
                // Each pass over types groups the detail rows of the current parents, and the
                // children become the parents of the next pass. For example, with types [Currency,
                // Org], account A yields currency subtotals C1 and C2, and each of those gets its
                // own org subtotals.
                List<AssistBalanceSubtotal> parentSubtotals = Collections.singletonList(accSubtotal);
                for (int i = 0; i < types.size(); i++) {
                    SubtotalType currentType = types.get(i);
                    List<AssistBalanceSubtotal> newSubtotals = new ArrayList<>(128);
                    for (AssistBalanceSubtotal parentSubtotal : parentSubtotals) {
                        List<AssistBalanceSubtotal> childSubtotals;
                        if (SubtotalType.Currency == currentType) {
                            childSubtotals = calculateSubtotalByCurrency(parentSubtotal.getDetailRows());
                        } else if (SubtotalType.Org == currentType) {
                            childSubtotals = calculateSubtotalByOrg(parentSubtotal.getDetailRows());
                        } else if (SubtotalType.MeasureUnit == currentType) {
                            childSubtotals = calculateSubtotalByMeasureUnit(parentSubtotal.getDetailRows());
                            // The name is looked up by unit id in the map filled above and written
                            // onto each child's sample key.
                            childSubtotals.stream().forEach(x -> {
                                AssistBalanceKey key = x.getSampleBalanceKey();
                                key.setMeasureUnitName(unitIdNameMap.get(key.getMeasureUnitId()));
                            });
                        } else {
                            throw new KDBizException(GLErrorCode.NOT_IMPLEMENT);
                        }
                        // Children are attached before moving inward, so the finished tree hangs
                        // off the account subtotals returned below.
                        parentSubtotal.setNestSubtotals(childSubtotals);
                        newSubtotals.addAll(childSubtotals);
                    }
                    // Children of all parents at this layer are merged into one flat list, which
                    // becomes the parent list for the next type.
                    parentSubtotals = newSubtotals;
                }
            }
        }
        // Detail rows are cleared only after every layer is built, because each layer regroups its
        // parents' detail rows. Clearing earlier would leave the inner layers empty.
        accSubtotals.forEach(x -> x.clearDetailRows());
        return accSubtotals;
    }


    /**
     * 由小计向上递增汇总
     */
    public List<AssistBalanceSubtotal> calculateTotalFromSubtotal(List<AssistBalanceSubtotal> accSubtotals) {

        // 计算总计项
        AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
        // 基础数据: 科目编码集合
        Map<String, Integer> accNumbers = accSubtotals.stream()
                .map(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()))
                .collect(Collectors.toMap(x -> x.getNumber(), x -> x.getLevel(), (s, a) -> s));

        // 将科目编码按层级排序
        List<Tuple<String, Integer>> accNumList = accNumbers.entrySet().stream()
                .map(x -> Tuple.create(x.getKey(), x.getValue()))
                .collect(Collectors.toList());
        // Sorting by ascending level puts possible ancestor accounts before their descendants,
        // which the prefix check below relies on.
        accNumList.sort((x, y) -> Integer.compare(x.item2, y.item2));

        // 筛选出最上层的用户科目编码
        Set<String> topLevelAccNums = new HashSet<>(8);
        // An account number is kept only when no earlier, lower-level number is a prefix of it.
        // For example, with 1001 at level 1 and 100101 at level 2, only 1001 is kept, so child
        // accounts are not counted a second time in the total.
        for (int i = 0; i < accNumList.size(); i++) {
            String curAccNum = accNumList.get(i).item1;
            int curAccLevel = accNumList.get(i).item2;
            // Only entries before i are checked; because of the sort, these have a level lower
            // than or equal to the current one.
            if (accNumList.subList(0, i).stream().noneMatch(e -> {
                String _accNum = e.item1;
                int _accLevel = e.item2;
                return !curAccNum.equals(_accNum)
                        && curAccNum.startsWith(_accNum)
                        && curAccLevel > _accLevel;
            })) {
                topLevelAccNums.add(curAccNum);
            }
        }
        LOG.info("all accounts used to final total list as:  {}", topLevelAccNums);

        // 先获取分组小计项（记录了汇总规则）
        List<AssistBalanceSubtotal> topAaccSubtotals = accSubtotals
                .stream().filter(x -> topLevelAccNums
                        .contains((accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId())).getNumber()))
                .collect(Collectors.toList());
        // With orgs shown over a virtual org, the total is built from the org-level nested
        // subtotals instead of the account subtotals, the same condition under which
        // calculateSubtotal nests Org-type entries.
        if (qParam.getOrgType() != OrgType.ENTITY && qParam.isShowOrg()) {
            // The list gathers everything collect() returns for the top account subtotals; only
            // Org-type entries are then kept.
            List<AssistBalanceSubtotal> orgAaccSubtotals = new ArrayList<>(8);
            topAaccSubtotals.stream().forEach(x -> orgAaccSubtotals.addAll(x.collect()));
            topAaccSubtotals = orgAaccSubtotals.stream()
                    .filter(x -> x.getType() == SubtotalType.Org)
                    .collect(Collectors.toList());
        }
        // Each kept subtotal becomes one BalanceRow carrying its sample key and its accumulated
        // amount, and these rows are the input to the total.
        List<BalanceRow> balanceRows = topAaccSubtotals
                .stream().map(x -> new BalanceRow(x.getSampleBalanceKey(), x.getAmount()))
                .collect(Collectors.toList());
        // 是否不按借贷原币分组
        if (!qParam.isShowDataByDC()) {
            // When data is not split into debit and credit, each amount is adjusted with
            // autoAdjustByAmountDc before totaling.
            balanceRows.stream().forEach(x -> x.getAmount().autoAdjustByAmountDc());
        }
        return calculateTotal(balanceRows);
    }

    /**
     * Produces one total per currency when currency grouping is on, otherwise a single total. The
     * Total type also bypasses the account-level filter in groupByCondition.
     */
    private List<AssistBalanceSubtotal> calculateTotal(List<BalanceRow> balanceRows) {
        if (CollectionUtils.isEmpty(balanceRows)) {
            return Collections.emptyList();
        }
        GroupOptions groupOptions = new GroupOptions();
        Function<AssistBalanceKey, FastKey> groupFunc;
        // 根据是否幣別分組，获取分组函数
        if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
            groupFunc = x -> new FastKey(x.getCurrencyId());
        } else {
            // A constant key puts every row into one group; original-currency amounts are skipped
            // because different currencies cannot be added together.
            groupFunc = x -> FastKey.EMPTY;
            // 没有开启账簿币别分组的话，原币金额无法累加直接跳过
            groupOptions.setSkipOriginCur(true);
        }
        groupOptions.setGroupKeyFunc(groupFunc);
        return groupByCondition(SubtotalType.Total, balanceRows, groupOptions);
    }

    private List<AssistBalanceSubtotal> calculateSubtotalByAccount(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = getSubtotalFunctionByAccount();
        // getSubtotalFunctionByAccount always sets a key function, so in practice this branch is
        // always taken.
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            return groupByCondition(SubtotalType.Account, assistBalances, groupOptions);
        }
        return Collections.emptyList();
    }

    /**
     * 按账簿币别小计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByCurrency(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = getSubtotalFunctionByCurrency();
        // A key function exists only when all currencies are queried; otherwise there is no
        // currency layer and the result is empty.
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            List<AssistBalanceSubtotal> subtotals = groupByCondition(SubtotalType.Currency, assistBalances, groupOptions);
            // Results come from a HashMap in no fixed order, so they are sorted by ascending
            // currency id for a stable display.
            Collections.sort(subtotals, Comparator.comparing(AssistBalanceSubtotal::getSampleBalanceKey, Comparator.comparingLong(AssistBalanceKey::getCurrencyId)));
            return subtotals;
        }
        return Collections.emptyList();
    }

    /**
     * 按组织小计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByOrg(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = getSubtotalFunctionByOrg();
        // A key function is set only when the org type is not ENTITY; for ENTITY no org layer is
        // produced.
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            List<AssistBalanceSubtotal> subtotals = groupByCondition(SubtotalType.Org, assistBalances, groupOptions);
            // Org subtotals are sorted by ascending org id, since the grouping map has no defined
            // order.
            Collections.sort(subtotals, Comparator.comparing(AssistBalanceSubtotal::getSampleBalanceKey, Comparator.comparingLong(AssistBalanceKey::getOrgId)));
            return subtotals;
        }
        return Collections.emptyList();
    }

    /**
     * 按计量单位小计
     */
    private List<AssistBalanceSubtotal> calculateSubtotalByMeasureUnit(List<BalanceRow> assistBalances) {
        GroupOptions groupOptions = getSubtotalFunctionByMeasureUnit();
        if (groupOptions.getGroupKeyFunc().isPresent()) {
            List<AssistBalanceSubtotal> subtotals = groupByCondition(SubtotalType.MeasureUnit, assistBalances, groupOptions);
            // Measure-unit subtotals are sorted by ascending unit id for the same reason.
            Collections.sort(subtotals, Comparator.comparing(AssistBalanceSubtotal::getSampleBalanceKey, Comparator.comparingLong(AssistBalanceKey::getMeasureUnitId)));
            return subtotals;
        }
        return Collections.emptyList();
    }


    /**
     * 例：
     * 1000 科目，核算项目1（测试1，本币CNY，原币USD），核算项目2（测试2，本币CNY，原币USD）
     * 1001 科目（核算项目1 （测试5，本币CAD，原币CAD），核算项目2（测试4，本币JPY，原币JPY））
     * 根据上面例子的分组策略：
     * Account：分组字段： [核算项目1,核算项目2,科目,币别ID（开启币别分组时）]
     * Currency：分组字段：[核算项目1，核算项目2，科目，币别ID]
     * Org：分组字段：[核算项目1，核算项目2，组织ID，科目，币别ID（非本位币时）]
     * Measureuint：分组字段： [计量单位ID,计量单位名称]
     */
    public GroupOptions getSubtotalFunctionByAccount() {
        // 按科目小计
        GroupOptions groupOptions = new GroupOptions();
        // 根据是否幣別分組，获取分组函数
        if (AssistBalanceContext.get().getIsEnableCurrencyGroup()) {
            // With currency grouping on, rows are keyed by assist values, account and currency, so
            // rows in different currencies never share a subtotal.
            groupOptions.setGroupKeyFunc(x -> {
                FastKey fastKey = new FastKey();
                fastKey.addFactor(x.getAssistValues());
                // 必须带上科目信息，避免出现无科目的情况
                fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                // 考虑到 原币无法直接累加 的性质。必须加上此分组，防止合并原币
                fastKey.addFactor(x.getCurrencyId());
                return fastKey;
            });
        } else {
            // Without currency grouping, rows are keyed only by assist values and account, so rows
            // in several currencies can fall into one subtotal.
            groupOptions.setGroupKeyFunc(x -> {
                FastKey fastKey = new FastKey();
                fastKey.addFactor(x.getAssistValues());
                // 必须带上科目信息，避免出现无科目的情况
                fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                return fastKey;
            });

            // 没有开启账簿币别分组的话，原币金额无法累加直接跳过
            groupOptions.setSkipOriginCur(true);
        }

        return groupOptions;
    }

    /**
     * 方便理解，以下以 测试用例为例，层级可能有出入，请见谅
     * *  1 格式: 科目编码 - 核算项目信息
     * *  2 格式: 本币:原币/币别
     * * <p>
     * * <p>
     * * 10010102-测试5： 50:50/CAD
     * * --小计---50:50
     * * 10010102-测试4： 50:50/JPY
     * * --小计---50:50
     * * -----总计：50:50
     */
    private GroupOptions getSubtotalFunctionByCurrency() {
        // 按币别小计
        GroupOptions groupOptions = new GroupOptions();
        if (CurType.ALL == qParam.getCurType()) {
            // The key is the same as the currency-grouped account key, so within one account
            // subtotal each currency gets its own child subtotal.
            groupOptions.setGroupKeyFunc(x -> {
                FastKey fastKey = new FastKey();
                fastKey.addFactor(x.getAssistValues());
                // 必须带上科目信息，避免出现无科目的情况
                fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                fastKey.addFactor(x.getCurrencyId());
                return fastKey;
            });
        }
        return groupOptions;
    }

    /**
     * 方便理解，以下以 测试用例为例，层级可能有出入，请见谅
     * <p>
     * 1 格式: 科目编码 - 核算项目信息
     * 2 格式: 本币:原币/币别
     * <p>
     * * ----10010102-测试5
     * * org:CN
     * * cur:USD
     * * <p>
     * * <p>
     * * 20:20/CNY
     * * --Group - cur: CNY
     * * <p>
     * * 20:20/CNY
     * * --SubTotal:CNY
     * * <p>
     * * 15:15/USD
     * * 15:15/USD
     * * --Group - cur: USD
     * * <p>
     * * 20+10：30：30/USD
     * * --SubTotal: USD
     * * <p>
     * * 10:10/CAD
     * * --Group - cur: CAD
     * * <p>
     * * 10:10/CAD
     * * --SubTotal: CAD
     * * -----总计: - 5:5
     * *
     * * ----10010103 - CAS
     * * <p>
     * * org:CNH
     * * cur:CNY
     * * <p>
     * * 25:25/CNY
     * * 25:25/CNY
     * * --Group - cur: CNY
     * * <p>
     * * 50:50/CNY
     * * --SubTotal:CNY
     * * -----总计: - -45:-45
     */
    private GroupOptions getSubtotalFunctionByOrg() {
        // 按组织小计
        GroupOptions groupOptions = new GroupOptions();
        if (qParam.getOrgType() != OrgType.ENTITY) {
            // Under base currency, the key leaves out the currency id, so all currencies of one
            // org merge and original amounts are skipped.
            if (CurType.BASE == qParam.getCurType()) {
                groupOptions.setGroupKeyFunc(x -> {
                    FastKey fastKey = new FastKey();
                    fastKey.addFactor(x.getAssistValues());
                    fastKey.addFactor(x.getOrgId());
                    // 必须带上科目信息，避免出现无科目的情况
                    fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                    return fastKey;
                });
                // 设置跳过币别
                groupOptions.setSkipOriginCur(true);
            } else {
                // In the other currency modes, currency is part of the key, so original-currency
                // amounts of different currencies stay apart.
                groupOptions.setGroupKeyFunc(x -> {
                    FastKey fastKey = new FastKey();
                    fastKey.addFactor(x.getAssistValues());
                    fastKey.addFactor(x.getOrgId());
                    // 必须带上科目信息，避免出现无科目的情况
                    fastKey.addFactor(AssistBalanceContext.getAccountVOById(x.getAccountId()).convertTo());
                    fastKey.addFactor(x.getCurrencyId());
                    return fastKey;
                });
            }
        }
        return groupOptions;
    }

    /**
     * 按计量单位小计
     */
    private GroupOptions getSubtotalFunctionByMeasureUnit() {
        // 按计量单位小计
        GroupOptions groupOptions = new GroupOptions();
        // Only the unit id and unit name are in the key, since the parent subtotal already fixes
        // assist values, account, currency and org.
        groupOptions.setGroupKeyFunc(x -> {
            FastKey fastKey = new FastKey();
            fastKey.addFactor(x.getMeasureUnitId());
            fastKey.addFactor(x.getMeasureUnitName());
            return fastKey;
        });
        return groupOptions;
    }


    /**
     * Rows are put into buckets by the key from groupOptions, and each bucket accumulates its rows
     * through accept. The returned list is in HashMap order, so callers that need an order sort it
     * themselves.
     */
    private List<AssistBalanceSubtotal> groupByCondition(SubtotalType type, List<BalanceRow> detailData, GroupOptions groupOptions) {
        Map<FastKey, AssistBalanceSubtotal> subtotalMap = new HashMap<>(8);

        for (BalanceRow entry : detailData) {

            AssistBalanceKey balanceKey = entry.getBalanceKey();

            // 按账号层级过滤数据，如未开启显示末级则过滤掉大于参数账号层级的数据
            if (SubtotalType.Total != type && !qParam.isShowLeafAccount()) {
                AccountVO accountVO = AssistBalanceContext.getAccountVOById(balanceKey.getAccountId());
                if (accountVO.getLevel() > qParam.getAccountLevel()) {
                    continue;
                }
            }

            // group
            FastKey groupKey = groupOptions.getGroupKeyFunc().get().apply(balanceKey);
            AssistBalanceSubtotal subtotal = subtotalMap.get(groupKey);
            if (null == subtotal) {
                // The first row in a group supplies the sample key that later code reads for
                // account, currency, org and unit.
                subtotal = new AssistBalanceSubtotal(type, balanceKey, groupKey);
                subtotalMap.put(groupKey, subtotal);
            }
            // The skip flag lets accept leave out original-currency amounts in groups that mix
            // currencies.
            subtotal.accept(entry, groupOptions.isSkipOriginCur());
        }
        return new ArrayList<>(subtotalMap.values());
    }


}
