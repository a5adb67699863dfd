/*
 * Builds the assist-accounting balance report as a DataSet. query() reads size settings and an
 * optional tree-display style from the report cache, then queryAssistBalanceSet feeds an
 * AssistBalanceProcessor in a fixed order: balance rows, then its aggregate cache, then
 * balance-log rows, then (only when profit-and-loss subtraction is requested) aggregated voucher
 * rows. After that it computes subtotals and totals, trims them near the row limit, sorts them by
 * assist numbers, arranges them by the tree style and builds the output. The reportQueryParam and
 * qParam fields are set in query() and read by the helper queries and by getColumns. Assist value
 * columns are named "assval", "assval1", "assval2" and so on, in filter order, in every dataset.
 */
package kd.fi.gl.report.assistbalance;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.fi.gl.report.assistbalance.model.BalanceAggregateKey;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.RawPLVoucherRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.FastKey;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.vo.AssistTreeStyleVO;

import org.apache.commons.lang3.tuple.Triple;

public class AssistBalQueryRpt extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(AssistBalQueryRpt.class);
    /**
     * Key in the report distributed cache whose value, when non-empty, is JSON for an
     * AssistTreeStyleVO.
     */
    private static final String CACHE_KEY = "AssistRptTxtFilterPlugin_param";
    /**
     * Prefix for the assist value column aliases; the first assist has no number suffix.
     */
    private static final String ASSIST_FIELD_PREFIX = "assval";

    /**
     * Assigned in query(). The dataset helpers and getColumns read it, so they rely on query
     * having run on this instance.
     */
    private ReportQueryParam reportQueryParam;
    /**
     * Parsed report filter, built in query(). getAccIdsFilterByAssist also writes the master id
     * set and account list back into it.
     */
    private MulOrgQPRpt qParam;
    /**
     * Voucher entry columns for the profit-and-loss query. Amounts get a "v" prefix and
     * original-currency amounts are renamed to "for", so the names line up with
     * PL_VOUCHER_AMOUNT_FIELDS.
     */
    private static final String VOUCHER_SEL_FIELDS = "org,booktype,period,period.periodyear periodyear,entries.assgrp assgrp,entries.account account,entries.currency currency,entries.measureunit measureunit,entries.quantity quantity," +
            "entries.debitlocal vdebitlocal,entries.debitori vdebitfor,entries.creditlocal vcreditlocal,entries.creditori vcreditfor";
    /**
     * Amount columns summed in getPLVoucherDataset. The three vbegin fields become amounts before
     * the start period; each of the others becomes a from-start-period sum plus a "year"-prefixed
     * sum for the end period's year.
     */
    private static String[] PL_VOUCHER_AMOUNT_FIELDS = new String[]{"vdebitfor","vdebitlocal","vcreditfor","vcreditlocal","vdebitqty","vcreditqty","vcount"
        ,"vbeginfor","vbeginlocal","vbeginqty"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        this.reportQueryParam = reportQueryParam;
        // Both settings come from system properties. The defaults are 100000 rows and a tolerance
        // of 1, and the real limit is their product cut to an int; for example, 100000 with a
        // tolerance of 1.2 gives 120000.
        int maxRowLimit = Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.assistbalance.showsize", "100000"));
        double subtotalTolerance = Double.parseDouble(AppHelper.getSystemProperty("fi.gl.report.assistbalance.subtotaltolerance", "1"));
        Optional<AssistTreeStyleVO> treeStyle = Optional.empty();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        String paramStr = cache.get(CACHE_KEY);

        if (StringUtils.isNotEmpty(paramStr)) {
            treeStyle = Optional.of(SerializationUtils.fromJsonString(paramStr, AssistTreeStyleVO.class));
            // A specific-level style with level 0 is discarded, so the report then runs as if no
            // tree style were cached.
            boolean isSpecificLevelButWithZero = AssistShowType.SpecificLevel.getValue()==treeStyle.get().getShowType()&&treeStyle.get().getSpecificLevel()==0 ;
            if (isSpecificLevelButWithZero){
                treeStyle = Optional.empty();
            }
        }
        qParam = new MulOrgQPRpt(reportQueryParam.getFilter(), "gl_rpt_assistbalance");
        int realMaxRowLimit = (int) (maxRowLimit * subtotalTolerance);
        LOG.info("real limit max rows:" + realMaxRowLimit);
        DataSet assistBalanceDs = queryAssistBalanceSet(reportQueryParam, qParam, realMaxRowLimit, treeStyle);
        return assistBalanceDs;
    }

    private DataSet queryAssistBalanceSet(ReportQueryParam reportQueryParam, MulOrgQPRpt qParam, int maxRowLimit, Optional<AssistTreeStyleVO> treeStyle) {
        // These static instance counters are zeroed at the start of each query, so the counts
        // logged before returning cover only this run.
        AssistSubtotalKey.INIT_COUNT = 0;
        AssistBalanceKey.INIT_COUNT = 0;
        TreeGroupKey.INIT_COUNT = 0;
        AccIDSumUpTree.INIT_COUNT = 0;
        FastKey.INIT_COUNT = 0;
        BalanceUnitVO.INIT_COUNT = 0;
        PerformanceWatch watch = new PerformanceWatch(AssistBalQueryRpt.class, "assist_balance_query", false);
        Boolean isShowByDC = ReportUtils.getShowByActDCSysParam(qParam.getPorg());
        // The currency-grouping flag is set on the AssistBalanceContext before any row is
        // processed, because later steps read the context.
        AssistBalanceContext.get().setIsEnableCurrencyGroup(qParam.getCurType());

        watch.start("buildAccTreeModel");
        //QFilters of Balance ( transaction balance or log) and Account Model based on balance filters
        Tuple<List<QFilter>, AccountTreeModel> qFiltersAndAccModel = parseBalanceFilters();
        watch.stop();
        AccountTreeModel accTreeModel = qFiltersAndAccModel.item2;
        Collection<FlexUtils.AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
        List<String> orderAssistProps = assistFilterEntries.stream().map(FlexUtils.AssistFilterEntry::getProperty).collect(Collectors.toList());
        List<Tuple<String, String>> assistFieldAndProps = new LinkedList<>();
        // Gives each assist property a column alias by position. For three properties the aliases
        // are assval, assval1 and assval2, and the processor and the output meta use them in that
        // order.
        for (int i = 0; i < orderAssistProps.size(); i++) {
            String assistProp = orderAssistProps.get(i);
            assistFieldAndProps.add(Tuple.create(ASSIST_FIELD_PREFIX + (i == 0 ? "" : i), assistProp));
        }

        boolean isShowOrigin = qParam.isQueryCurrency();
        boolean isZeroAmtNoDisplay = qParam.isNoZeroAmount();

            LOG.info("query params as: isShowOrigin : {}, isZeroAmtNoDisplay: {}, ! isSynCurrency - {}",
                    isShowOrigin, isZeroAmtNoDisplay, !qParam.isSynCurrency());

        AssistBalanceProcessor processor = new AssistBalanceProcessor(maxRowLimit, qParam, isShowByDC,
                isShowOrigin, assistFieldAndProps, accTreeModel);

        // preparing available account on org basis
        Map<Long, Set<Long>> availableOrgAccMidsMap = new HashMap<>(8);
        // Each account tree row carries the org id at index 3 and the account master id at index
        // 1. The resulting map decides which balance rows are kept.
        for (Object[] orgAccMid : accTreeModel.getAccountTreeData()) {
            long orgId = (Long) orgAccMid[3];
            long accMid = (Long) orgAccMid[1];
            availableOrgAccMidsMap.putIfAbsent(orgId, new HashSet<>(8));
            availableOrgAccMidsMap.get(orgId).add(accMid);
        }

        watch.start("getBalanceDataset, include sort on dataset");
        DataSet balanceDs = getBalanceDataset(qFiltersAndAccModel.item1, isShowOrigin, isZeroAmtNoDisplay);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("balancedataset_result", balanceDs);
        }
        RowMeta balanceMeta = balanceDs.getRowMeta();
        List<String> balanceFieldIndexes = DataSetHelper.getIndexFieldName(balanceMeta);
        List<Tuple<String, Integer>> assistFields = getAssistFieldIndex(balanceFieldIndexes);

        // sTick and cycleTick are set only when the first row arrives, so the logged loop cost
        // excludes the query time measured by the previous watch step.
        Long sTick = 0L, cycleTick = 0L;
        int i = 0;
        int skippedSize = 0;
        while (balanceDs.hasNext()) {
            // Runs only on the first row. It closes the dataset-fetch timing step and opens the
            // loop step, so with an empty dataset the fetch step stays open until the stop after
            // the loop.
            if (i++ == 0) {
                watch.stop();
                sTick = System.currentTimeMillis();
                cycleTick = sTick;
                watch.start("loop balance dataset");
            }
            Row row = balanceDs.next();
            RawBalanceRow rawBalanceRow = new RawBalanceRow(row, balanceFieldIndexes, assistFields);
            rawBalanceRow.preprocess(qParam.getStartPeriod(), qParam.getEndPeriod(), isShowOrigin, qParam.isShowQty());

            if (DebugTrace.enable()) {
                LOG.info("rawbalancerow: {}", rawBalanceRow);
            }

            // Applies only when the report hides zero balances and uses synthesized currency. In
            // that case getBalanceDataset has already added an endlocal != 0 filter, so this is a
            // second check on the preprocessed row.
            if (qParam.isNoZeroBalance() && qParam.isSynCurrency() && BigDecimal.ZERO.equals(rawBalanceRow.endlocal)) {
                continue;
            }

            Set<Long> availableMids = availableOrgAccMidsMap.get(rawBalanceRow.orgId);
            // Rows whose org has no entry, or whose account master id is not in that org's tree,
            // are dropped. Only these rows are counted in skippedSize; zero-balance skips are not.
            if (null == availableMids || !availableMids.contains(rawBalanceRow.accMid)) {
                skippedSize++;
                continue;
            }

            processor.processBalance(rawBalanceRow);

            // i counts every fetched row, including skipped ones, so the progress log fires on
            // every 100000th row read.
            if (i % 100000 == 0) {
                LOG.info("assist_balance_query balance one cycle (100000 rows) count: {}, cost: {}", i, System.currentTimeMillis() - cycleTick);
                cycleTick = System.currentTimeMillis();
            }
        }
        balanceDs.close();

        watch.stop();
        LOG.info("database records statistic: balance count {}, skipped rows: {}, cost: {}",
                i, skippedSize, (System.currentTimeMillis() - sTick));
        watch.start("compute aggregate cache");
        // Runs once, after every balance row is processed and before any balance-log row is
        // applied.
        processor.computeAggregateCache();
        watch.stop();

        watch.start("getBalanceLogDataset");
        DataSet balanceLogDs = getBalanceLogDataset(isZeroAmtNoDisplay);
        watch.stop();
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("balancelogdataset_result", balanceLogDs);
        }
        // Column positions are read again for the log dataset, because its select list differs
        // from the balance query.
        List<String> balanceLogFieldIndexes = DataSetHelper.getIndexFieldName(balanceLogDs.getRowMeta());
        List<Tuple<String, Integer>> logAssistFields = getAssistFieldIndex(balanceLogFieldIndexes);

        watch.start("loop balance log dataset");
        i = 0;
        sTick = System.currentTimeMillis();
        while (balanceLogDs.hasNext()) {
            i++;
            RawBalanceRow rawBalanceLogRow = new RawBalanceRow(balanceLogDs.next(), balanceLogFieldIndexes, logAssistFields);
            processor.processBalanceLog(rawBalanceLogRow, isShowOrigin);
        }
        balanceLogDs.close();
        LOG.info("database records statistic: balance log count: {}, cost: {}", i, System.currentTimeMillis() - sTick);
        watch.stop();

        // Voucher rows for profit-and-loss accounts are read and subtracted only when the filter
        // asks for it, after the balance and log data are in.
        if (qParam.isSubstractPL()) {
            watch.start("getPLVoucherDataset");
            DataSet plVoucherSet = getPLVoucherDataset(accTreeModel);
            watch.stop();
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("PLVoucherDataset_result", plVoucherSet);
            }
            List<String> plVoucherFieldIndexes = DataSetHelper.getIndexFieldName(plVoucherSet.getRowMeta());
            List<Tuple<String, Integer>> plVoucherAssistFields = getAssistFieldIndex(plVoucherFieldIndexes);
            watch.start("loop PLVoucher dataset");
            i = 0;
            sTick = System.currentTimeMillis();
            while (plVoucherSet.hasNext()) {
                RawPLVoucherRow rawPLVoucherRow = new RawPLVoucherRow(plVoucherSet.next(), plVoucherFieldIndexes, plVoucherAssistFields);
                i++;
                processor.subtractPLVoucher(rawPLVoucherRow);
            }
            plVoucherSet.close();
            LOG.info("database records statistic: PL voucher count: {}, cost: {}", i, (System.currentTimeMillis() - sTick));

            watch.stop();
        }

        watch.start("sort and compute");

        // item1 holds the subtotals that may be shown and item2 holds the totals. Rows with zero
        // amounts are dropped inside the processor when isZeroAmtNoDisplay is set.
        Tuple<List<AssistBalanceSubtotal>, List<AssistBalanceSubtotal>> _subtotals = processor.computeSubTotalAndTotal(isZeroAmtNoDisplay);
        List<AssistBalanceSubtotal> showSubtotals = _subtotals.item1;
        List<AssistBalanceSubtotal> totals = _subtotals.item2;
        if (qParam.isShowLeafAccount()) {
            AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();
            // Keeps only subtotals whose sample key's account is a leaf in the context's account
            // index.
            showSubtotals = showSubtotals.stream().filter(x -> accountIndex.getAccountVO(x.getSampleBalanceKey().getAccountId()).isLeaf())
            .collect(Collectors.toList());
        }

        // With no subtotals to show, the totals are cleared as well, so the result never carries
        // total rows alone.
        if (showSubtotals.isEmpty()) {
            totals.clear();
        }
        watch.stop();

        watch.start("sort with assist code");
        int estimateRows = 0;
        List<AssistBalanceSubtotal> limitShowSubtotals = new ArrayList<>(maxRowLimit);
        // Each subtotal is added before the limit is checked. With a limit of 10 and estimates of
        // 6, 6 and 6, the first two bring the estimate to 12 and the third is still added before
        // the loop breaks, so the kept rows can pass the limit.
        for (AssistBalanceSubtotal subtotal : showSubtotals) {
            limitShowSubtotals.add(subtotal);
            if (estimateRows > maxRowLimit) {
                break;
            }
            estimateRows += subtotal.estimateTargetRowCount();
        }
        LOG.info("limitShowSubtotals size: {} / total: {}, estimate rows:{}, maxRowLimit: {}",
                limitShowSubtotals.size(), showSubtotals.size(), estimateRows, maxRowLimit);
        // Builds one id-to-number map per assist position, limited to the ids in the kept
        // subtotals, so the sorter can order them by assist number.
        List<Map<Long, String>> entityNumbers = getAssistNumbers(assistFilterEntries, limitShowSubtotals);
        BalanceSubtotalSorter sorter = new BalanceSubtotalSorter(entityNumbers);
        List<AssistBalanceSubtotal> sortedSubtotals;
        // Flat sort. The flag is true when currencies are shown separately, that is, when the
        // currency is not synthesized.
        sortedSubtotals = sorter.executeForFlat(limitShowSubtotals, !qParam.isSynCurrency());
        watch.stop();

        watch.start("show by assist tree");
        // Arranges the sorted subtotals and the totals by the cached tree style, or not at all
        // when the style is empty. The result is what gets written out.
        List<AssistBalanceSubtotal> finalSubtotals = processor.calculateByAssist(sortedSubtotals, totals, treeStyle, sorter);
        watch.stop();


        watch.start("build output dataset");
        int assistSize = orderAssistProps.size();
        // A report currency is passed only when the report-currency option is on; otherwise the
        // meta receives an empty Optional.
        Optional<Long> rptCurrency = Optional.ofNullable(qParam.isShowRpt() ? qParam.getCurRpt() : null);
        boolean isShowCurrencyColumn = qParam.isAllCurrency();
        // Builds the rows with maxRowLimit, and the predicate is true for every subtotal whose
        // type is not Total.
        DataSet result = DataSetHelper.buildDataSet(finalSubtotals, new AssistBalanceDSMeta(assistSize, qParam.getCurLocal(), rptCurrency, isShowCurrencyColumn).build(), maxRowLimit, x -> {
            return SubtotalType.Total != x.getType();
        });
        watch.stop();
        LOG.info("AssistKey constructor instance times: " + AssistSubtotalKey.INIT_COUNT);
        LOG.info("AssistBalanceKey constructor instance times: " + AssistBalanceKey.INIT_COUNT);
        LOG.info("TreeGroupKey constructor instance times: " + TreeGroupKey.INIT_COUNT);
        LOG.info("BalanceAggregateKey constructor instance times: " + BalanceAggregateKey.INIT_COUNT);
        LOG.info("AccIDSumUpTree constructor instance times: " + AccIDSumUpTree.INIT_COUNT);
        LOG.info("FastKey constructor instance times: " + FastKey.INIT_COUNT);
        LOG.info("BalanceUnitVO constructor instance times: " + BalanceUnitVO.INIT_COUNT);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class.getSimpleName() + "/assistbalance_result_dataset", result);
        }
        LOG.info(watch.show());
        return result;
    }

    /**
     * For each assist position, gathers the Long ids found in the subtotals' sample keys and
     * queries id and number from that assist's value-source entity. Positions whose value type is
     * "3" get an empty map and no query. Values that are not Long are ignored, so they have no
     * number in the map.
     */
    private static List<Map<Long, String>> getAssistNumbers(Collection<FlexUtils.AssistFilterEntry> assistFilterEntries, List<AssistBalanceSubtotal> showSubtotals) {
        List<FlexProperty> orderAssistFlexProps = assistFilterEntries.stream().map(FlexUtils.AssistFilterEntry::getFlexProperty).collect(Collectors.toList());
        List<Set<Long>> assistIds = new ArrayList<>(orderAssistFlexProps.size());
        // One id set is created per assist property, in the same order as the filter entries.
        orderAssistFlexProps.stream().forEach(x->assistIds.add(new HashSet(orderAssistFlexProps.size())));
        showSubtotals.stream().forEach(x->{
            List<Object> assistValues = x.getSampleBalanceKey().getAssistValues();
            // Indexes the id sets by the position of each assist value, so a key must not hold
            // more values than there are assist properties.
            for(int i=0;i<assistValues.size();i++) {
                Set<Long> idSet = assistIds.get(i);
                if(assistValues.get(i) instanceof Long) {
                    idSet.add((Long)assistValues.get(i));
                }
            }
        });
        List<Map<Long, String>> assistNumbers = new ArrayList<>(2);
        for(int j=0;j<assistIds.size();j++) {
            // Value type "3" is not looked up. Its position still gets a map, which keeps the map
            // list aligned with the assist positions.
            if("3".equals(orderAssistFlexProps.get(j).getValueType())) {
                assistNumbers.add(Collections.EMPTY_MAP);
            }else {
                long tick = System.currentTimeMillis();
                Map<Long, String> pkNumbers = new HashMap<>(16);
                // Query keyed by id "in" the collected set. Try-with-resources closes the dataset
                // once the map is filled.
                try (DataSet idNumberDS = QueryServiceHelper.queryDataSet(AssistBalQueryRpt.class.getName() + "/assistquerynumber", orderAssistFlexProps.get(j).getValueSource(), "id,number", new QFilter("id", "in", assistIds.get(j)).toArray(), null)) {
                    LOG.info("query assist number by id cost: {}, total ids: {}", System.currentTimeMillis() - tick, assistIds.get(j).size());
                    while(idNumberDS.hasNext()) {
                        Row row = idNumberDS.next();
                        pkNumbers.put(row.getLong("id"), row.getString("number"));
                    }
                }
                assistNumbers.add(pkNumbers);
            }
        }
        return assistNumbers;
    }

    /**
     * 查询数据集：辅助核算余额
     * @param balanceQfilters 查询辅助核算余额查询条件
     * @param isShowOrigin    是否展示原币金额
     */
    private DataSet getBalanceDataset(List<QFilter> balanceQfilters, boolean isShowOrigin, boolean isZeroAmtNoDisplay) {
        // Origin-currency fields are added only when originals are shown, and quantity fields only
        // when quantities are shown. Local amounts are always selected.
        Set<String> amountFields = new HashSet<>(8);

        if (isShowOrigin) {
            amountFields.add("beginfor");
            amountFields.add("debitfor");
            amountFields.add("creditfor");
            amountFields.add("yeardebitfor");
            amountFields.add("yearcreditfor");
            amountFields.add("endfor");
        }
        amountFields.add("beginlocal");
        amountFields.add("debitlocal");
        amountFields.add("creditlocal");
        amountFields.add("yeardebitlocal");
        amountFields.add("yearcreditlocal");
        amountFields.add("endlocal");
        if (qParam.isShowQty()) {
            amountFields.add("beginqty");
            amountFields.add("debitqty");
            amountFields.add("creditqty");
            amountFields.add("yeardebitqty");
            amountFields.add("yearcreditqty");
            amountFields.add("endqty");
        }

        List<String> allSelectFields = new ArrayList<>(8);
        allSelectFields.addAll(amountFields);
        // One entry holding several comma-separated columns. Joining the list with commas later
        // gives a valid select string, and org is aliased as orgid.
        allSelectFields.add("account,org orgid,period,endperiod");

        // The count column is fetched only when zero-amount rows are to be hidden.
        if (isZeroAmtNoDisplay) {
            allSelectFields.add("count");
        }
        if (qParam.isShowQty()) {
            allSelectFields.add("measureunit");
        }
        // With separate currencies the currency is selected as currencyid. With synthesized
        // currency it is left out, so rows of all currencies share one key.
        if (!qParam.isSynCurrency()) {
            allSelectFields.add("currency currencyid");
        }
        if (qParam.isNoZeroBalance() && qParam.isSynCurrency()) {
            // Appends to the caller's filter list, so the list built by parseBalanceFilters is
            // changed in place.
            balanceQfilters.add(new QFilter("endlocal", "!=", 0));
        }

        // Returns the balance entity type with the assist fields mapped, the extra filters the
        // assist filter needs, and the assist select columns with their aliases.
        Triple<MainEntityType, List<QFilter>, List<String>> balanceOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(reportQueryParam, "gl_balance", false);
        MainEntityType mainEntityType = balanceOrmInfo.getLeft();
        balanceQfilters.addAll(balanceOrmInfo.getMiddle());
        allSelectFields.addAll(balanceOrmInfo.getRight());
        if (DebugTrace.enable()) {
            balanceQfilters.stream().forEach(x->LOG.info("BalancePureQueryService.queryBalanceByAssist, Qfilter: {}", x.toString()));
        }
        // Passes an empty order-by string and -1 as the last argument.
        DataSet balanceDs = BalancePureQueryService.queryBalanceByAssist(mainEntityType, String.join(",", allSelectFields), balanceQfilters.toArray(new QFilter[0]),
                "", -1);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class + "/balance", balanceDs);
        }
        return balanceDs;
    }

    /**
     * 查询数据集：辅助核算余额日志
     */
    public DataSet getBalanceLogDataset(boolean isZeroAmtNoDisplay) {

        // The log query maps the same assist fields onto the "gl_balance_log" entity, so its
        // assist columns get the same aliases as the balance query.
        Triple<MainEntityType, List<QFilter>, List<String>> balanceLogOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(reportQueryParam, "gl_balance_log", false);
        MainEntityType balanceLogEntity = balanceLogOrmInfo.getLeft();
        // Log filters are built from the end period only. Assist filters are then appended to
        // them.
        List<QFilter> balanceLogFilters = BalancePureQueryService.buildBalanceLogQFilters(qParam.getEndPeriod());
        balanceLogFilters.addAll(balanceLogOrmInfo.getMiddle());

        List<String> selectLogFields = new ArrayList<>(8);

        // Always selects both local and original amounts. Unit, currency and count follow the same
        // conditions as the balance query.
        selectLogFields.add("org orgid,account,period,creditqty,debitqty,debitlocal,creditlocal,debitfor,creditfor");
        if (qParam.isShowQty()) {
            selectLogFields.add("measureunit");
        }
        if (!qParam.isSynCurrency()) {
            selectLogFields.add("currency currencyid");
        }
        if (isZeroAmtNoDisplay) {
            selectLogFields.add("count");
        }
        selectLogFields.addAll(balanceLogOrmInfo.getRight());

        DataSet balanceLogDs = BalancePureQueryService.queryBalanceLog(balanceLogEntity,
                String.join(",", selectLogFields),
                balanceLogFilters.toArray(new QFilter[0]),
                "", -1
        );
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class + "/balanceLog", balanceLogDs);
        }
        return balanceLogDs;
    }

    /**
     * 收益表结转DataSet<br/>
     * 获取损益科目的凭证，计算本年累计的发生额，作为年初数，后面结转期间的总计值会用到这些数据直接相减来计算。
     */
    public DataSet getPLVoucherDataset(AccountTreeModel accTreeModel) {

        // The first period of the start period's year. Vouchers and initial balances are read from
        // there through the end period, so year-to-date totals can be formed.
        long yearMinPeriodId = PeriodUtil.getCurYearMinPeriod(qParam.getStartPeriod()).getLong("id");
        Set<Long> accMasterIds = accTreeModel.getFilterAccountIds();

        // Resolves the account ids that can be used for the filtered master ids across the child
        // orgs from the year's first period to the end period.
        Set<Long> availableAccIds = AccountVersionUtil.batchGetAvailableAccIds(accMasterIds, qParam.getFilteredChildOrg(), yearMinPeriodId, qParam.getEndPeriod(), true);
        LOG.info("PL voucher query avaliable AccIds: masterIds: {}, orgs: {}, startPeriod: {}, endPeriod:{}, result: {}",
                accMasterIds, qParam.getFilteredChildOrg(), yearMinPeriodId, qParam.getEndPeriod(), availableAccIds);
        Long[] childOrgs = qParam.getFilteredChildOrg().toArray(new Long[0]);
        List<QFilter> plFilters = BalancePureQueryService.buildPLVoucherQfilters(childOrgs,
                qParam.getBookType(),yearMinPeriodId, qParam.getEndPeriod(), parseCurrencyIds(), parseMeasureUnits(), availableAccIds);

        Triple<MainEntityType, List<QFilter>, List<String>> voucherOrmInfo = FlexUtils.buildDynamicORMAssistOnVoucher(reportQueryParam);
        MainEntityType plVoucherEntity = voucherOrmInfo.getLeft();
        plFilters.addAll(voucherOrmInfo.getMiddle());

        // Group columns for the in-memory steps: org, booktype, account, currency, the assist
        // aliases, measureunit when quantities are shown, and periodyear.
        List<String> plVoucherGroups = buildGroupList(voucherOrmInfo.getRight(), qParam.isShowQty(), false);
        List<String> voucherSelFields = new ArrayList<>(8);
        voucherSelFields.add(VOUCHER_SEL_FIELDS);
        voucherSelFields.addAll(voucherOrmInfo.getRight());
        DataSet plVoucherSet = BalancePureQueryService.queryVoucher(plVoucherEntity, String.join(",", voucherSelFields), plFilters.toArray(new QFilter[0]), null, -1);

        List<String> selectedFields = new ArrayList<>(Arrays.asList(PL_VOUCHER_AMOUNT_FIELDS));
        selectedFields.addAll(plVoucherGroups);
        if (!selectedFields.contains("period")) {
            selectedFields.add("period");
        }
        // The voucher entry has one quantity column. It is split by side: an entry with
        // vdebitlocal 100 and quantity 5 gets vdebitqty 5 and vcreditqty 0.
        selectedFields.add("quantity");
        selectedFields.remove("vdebitqty");
        selectedFields.remove("vcreditqty");
        // vcount is removed here and added back below as the constant 1, so after summing it holds
        // the number of voucher entries in each group.
        selectedFields.remove("vcount");
        selectedFields.add("case when vdebitlocal!=0 then quantity else 0 end as vdebitqty");
        selectedFields.add("case when vcreditlocal!=0 then quantity else 0 end as vcreditqty");

        // Voucher rows get zero vbegin amounts so their columns match the initial-balance rows
        // that may be unioned in. The raw quantity column is dropped after the split.
        plVoucherSet = plVoucherSet.addField("0", "vbeginfor").addField("0","vbeginlocal").addField("0","vbeginqty").select(selectedFields.toArray(new String[0])).removeFields(new String[]{"quantity"});
        plVoucherSet = plVoucherSet.addField("1","vcount");
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("plvoucherDebug", plVoucherSet);
        }
        // Initial balances use the same orgs, book type, currency, units and available accounts as
        // the voucher query.
        List<QFilter> initBalanceFilters = BalancePureQueryService.buildInitBalanceQfilters(childOrgs, qParam.getBookType(), parseCurrencyIds(), parseMeasureUnits(), availableAccIds);
        Triple<MainEntityType, List<QFilter>, List<String>> initBalanceOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(reportQueryParam, "gl_initbalance", false);
        initBalanceFilters.addAll(initBalanceOrmInfo.getMiddle());
        List<String> initBalanceGroups = buildGroupList(initBalanceOrmInfo.getRight(), qParam.isShowQty(), false);
        // The selector list keeps the "field alias" entries for the database query, while the
        // group list uses only the aliases.
        List<String> initBalanceSelectors = buildGroupList(initBalanceOrmInfo.getRight(), qParam.isShowQty(), true);
        DataSet initBalance = BalancePureQueryService.queryInitBalance(initBalanceOrmInfo.getLeft(), Arrays.asList(childOrgs), qParam.getBookType(), yearMinPeriodId, qParam.getEndPeriod(), initBalanceFilters, initBalanceGroups, initBalanceSelectors);

        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("initBalancelog", initBalance);
        }

        // Derives vbeginfor, vbeginlocal and vbeginqty from the debit-minus-credit expressions of
        // the initial-balance rows.
        initBalance = initBalance.addBalanceField("vdebitfor-vcreditfor","vbeginfor")
                .addBalanceField("vdebitlocal-vcreditlocal","vbeginlocal")
                .addBalanceField("vdebitqty-vcreditqty","vbeginqty");

        // Before the union, the initial balances are projected onto the voucher column list, so
        // both sides have the same columns in the same order.
        if (!initBalance.isEmpty()) {
            List<String> voucherList = DataSetHelper.getDataSetCols(plVoucherSet);
            initBalance = initBalance.select(voucherList.toArray(new String[0]));
            plVoucherSet = plVoucherSet.union(initBalance);
        }

        // Replaces account ids with master ids, so vouchers booked on different versions of one
        // account fall into the same group.
        plVoucherSet = actIdToMasterId(plVoucherSet);
        if (!plVoucherGroups.contains("period")) {
            plVoucherGroups.add("period");
        }
        // Groups by the group columns plus period and sums every amount column, which gives one
        // row per account, assist and period.
        GroupbyDataSet gVoucherSet = plVoucherSet.groupBy(plVoucherGroups.toArray(new String[0]));
        for (String amount : PL_VOUCHER_AMOUNT_FIELDS) {
            gVoucherSet = gVoucherSet.sum(amount);
        }
        plVoucherSet = gVoucherSet.finish();
        plVoucherSet = plVoucherSet.orderBy(plVoucherGroups.toArray(new String[0]));

        // Duplicates each amount under a "year" alias. For example, "vdebitlocal yearvdebitlocal"
        // lets the next grouping sum the same value twice under different conditions.
        List<String> yearInitList = new ArrayList<>(PL_VOUCHER_AMOUNT_FIELDS.length);
        for (String field : PL_VOUCHER_AMOUNT_FIELDS) {
            yearInitList.add(field + " year" + field);
        }
        yearInitList.addAll(plVoucherGroups);
        yearInitList.addAll(Arrays.asList(PL_VOUCHER_AMOUNT_FIELDS));

        plVoucherSet = plVoucherSet.select(yearInitList.toArray(new String[0]));
        // The final grouping drops period and periodyear, leaving one row per org, book, account,
        // currency, assist values and unit.
        List<String> refinedGroupFields = plVoucherGroups.stream().filter(x->!x.equals("period")&&!x.equals("periodyear")).collect(Collectors.toList());
        GroupbyDataSet byVoucherSet = plVoucherSet.groupBy(refinedGroupFields.toArray(new String[0]));
        long beginPeriodId = qParam.getStartPeriod();
        // The year of the end period limits the "year" sums to rows from that year.
        int endPeriodYear = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter("id", "=", qParam.getEndPeriod()).toArray()).getInt("periodyear");
        for (String gfield : PL_VOUCHER_AMOUNT_FIELDS) {
            // Period ids are compared as numbers, so this relies on ids rising with time. With the
            // suffix "local", the expression sums vdebitlocal-vcreditlocal over rows before the
            // start period into vbeginlocal.
            if (gfield.startsWith("vbegin")) {
                String suffix = gfield.replace("vbegin", "");
                byVoucherSet.sum("case when period< " + beginPeriodId + " then vdebit" + suffix + "-vcredit" + suffix + " else 0 end", gfield);
            } else {
                // The plain field sums only rows from the start period onward. Its "year" twin
                // sums the same field over all rows whose periodyear equals the end period's year.
                byVoucherSet.sum("case when period>=" + beginPeriodId + " then " + gfield + " else 0 end", gfield);
                byVoucherSet.sum("case when periodyear=" + endPeriodYear + " then year" + gfield + " else 0 end", "year" + gfield);
            }
        }
        plVoucherSet = byVoucherSet.finish();

        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalQueryRpt.class + "/plVoucherSet", plVoucherSet);
        }

        return plVoucherSet;
    }

    /**
     * Swaps the account id column for the account master id. If there is no account column, the
     * dataset is returned as is.
     */
    private static DataSet actIdToMasterId(DataSet voucherSet) {
        List<String> voucherList = DataSetHelper.getDataSetCols(voucherSet);
        if (voucherList.contains("account")) {
            Set<Long> acctIds = new HashSet<>(100);
            // Iterates a copy so the ids can be collected without using up the dataset that is
            // joined below.
            for (Row row : voucherSet.copy()) {
                long acctId = row.getLong("account");
                acctIds.add(acctId);
            }
            DataSet acctSet = QueryServiceHelper.queryDataSet(AssistBalQueryRpt.class.getName() + ".account", "bd_accountview", "id, masterid account", new QFilter("id", "in", acctIds).toArray(), null);

            // Removes account from the left-side select list, so the joined right-side account
            // column (the master id) takes its place at the end.
            voucherList.remove("account");
            // With an inner join, rows whose account id has no bd_accountview record are dropped.
            voucherSet = voucherSet.join(acctSet, JoinType.INNER).on("account", "id").select(voucherList.toArray(new String[0]), new String[]{"account"}).finish();
        }
        return voucherSet;
    }

    /**
     * When isForQueryDB is true the assist entries are kept as "field alias" for the database
     * select. Otherwise only the token after the first space, the alias, is kept for in-memory
     * grouping. periodyear is always last, and period is never included.
     */
    private static List<String> buildGroupList(List<String> assistFieldAndAlias, boolean isShowQty, boolean isForQueryDB) {
        List<String> groupList = new ArrayList<>(8);
        groupList.add("org");
        groupList.add("booktype");
        groupList.add("account");
        groupList.add("currency");
        if (isForQueryDB) {
            groupList.addAll(assistFieldAndAlias);
        } else {
            groupList.addAll(assistFieldAndAlias.stream().map(x->x.split(" ")[1]).collect(Collectors.toList()));
        }
        if (isShowQty) {
            groupList.add("measureunit");
        }
        groupList.add("periodyear");
        return groupList;
    }

    /**
     * Takes the filter's account list when one is present. Otherwise it finds accounts carrying
     * the assist properties, which also stores those accounts back into qParam.
     */
    private Tuple<List<QFilter>, AccountTreeModel> parseBalanceFilters() {
        Set<Long> accIds;
        if (qParam.getAccountList() != null) {
            accIds = new HashSet<>(qParam.getAccountList());
        } else {
            Set<String> assistProps = FlexUtils.buildAssistFilterInfo(reportQueryParam).stream().map(FlexUtils.AssistFilterEntry::getProperty).collect(Collectors.toSet());
            accIds = getAccIdsFilterByAssist(assistProps, qParam);
        }
        Set<Long> measureUnitIds = parseMeasureUnits();
        Set<Long> currencyIds = parseCurrencyIds();
        Set<Long> childOrg = qParam.getFilteredChildOrg();
        // An empty child org set is filled with the selected orgs in place, so the balance filters
        // are never built with no org.
        if (childOrg.isEmpty()) {
            LOG.info("failed to get child orgs, fall back to use the selected org: {}", qParam.getOrgs());
            childOrg.addAll(qParam.getOrgs());
        }

        return BalancePureQueryService.buildBalanceQFilters(childOrg.toArray(new Long[0]), qParam.getBookType(), qParam.getAccountTable(),
                qParam.getStartPeriod(), qParam.getEndPeriod(), false, currencyIds, measureUnitIds, accIds, qParam.isShowLeafAccount());
    }

    /**
     * Reads the ids of the units chosen in the "measureunits" filter item. A missing item or a
     * null value gives an empty set.
     */
    private Set<Long> parseMeasureUnits() {
        Set<Long> measureUnitIds = new HashSet<>(8);
        FilterItemInfo unitInfo = reportQueryParam.getFilter().getFilterItem("measureunits");
        if (unitInfo != null) {
            List<DynamicObject> value = unitInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    measureUnitIds.add(dyn.getLong("id"));
                }
            }
        }
        return measureUnitIds;
    }

    private Set<Long> parseCurrencyIds() {
        Set<Long> currencyIds = new HashSet<>(1);
        // A single currency id is used only when currencies are neither synthesized nor all
        // selected. Otherwise the set stays empty.
        if (!qParam.isSynCurrency() && !qParam.isAllCurrency()) {
            currencyIds.add(qParam.getCurrency());
        }
        return currencyIds;
    }

    private Set<Long> getAccIdsFilterByAssist(Set<String> assistProps, MulOrgQPRpt qParam) {
        // Finds the end date of the end period, used to choose the account versions valid on that
        // date.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", qParam.getEndPeriod()).toArray());

        // A version qualifies when its start date is on or before the end date and its end date is
        // on or after it, and it lies in the base-data scope of the main org.
        QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
        atFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
        atFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", qParam.getPorg()));

        //按辅助核算项筛选科目
        Set<Long> ids = ReportUtils.getAccIdsByFlexFields(qParam.getAccountTable(), assistProps);
        QFilter fid = new QFilter("id", "in", ids);
        Set<Long> accIdSet = new HashSet<Long>(ids.size());
        Set<Long> masterIdSet = new HashSet<Long>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("getAccIds", "bd_accountview", "id,masterid", new QFilter[] { atFilter, fid }, null)) {
            for (Row row : ds) {
                accIdSet.add(row.getLong("id"));
                masterIdSet.add(row.getLong("masterid"));
            }
        }
        // Writes the master ids and the account ids back into qParam, so later steps that read the
        // account list see this result.
        qParam.setMasterIdSet(masterIdSet);
        qParam.setAccountList(new ArrayList<>(accIdSet));
        return accIdSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Builds one (name, lookup) pair per assist filter entry. The lookup is the entity id,
        // with ",number" or ",name,number" appended when the display setting's dispprop is "1" or
        // "3".
        Collection<FlexUtils.AssistFilterEntry> assistEntries = FlexUtils.buildAssistFilterInfo(reportQueryParam);
        List<Tuple<String,String>> assTypenameList = assistEntries.stream().map(entry -> {
            String assistEntityId = null;
            FlexProperty flexProperty = entry.getFlexProperty();
            // Value type "1" uses the property's own value source, and "2" uses the assistant data
            // detail entity. Any other type leaves the entity id null.
            switch (flexProperty.getValueType()) {
                case "1":
                    assistEntityId = flexProperty.getValueSource();
                    break;
                case "2":
                    assistEntityId = "bos_assistantdata_detail";
                    break;
                default:
                    break;
            }
            String name = flexProperty.getName().getLocaleValue();
            if (StringUtils.isNotEmpty(flexProperty.getDisplayProp())) {
                // The display setting is JSON, and the display mode is read from its "disp" object
                // under the "dispprop" key.
                String dispProp = JSONObject.parseObject(flexProperty.getDisplayProp()).getJSONObject("disp").getString("dispprop");
                if ("1".equals(dispProp)) {
                    return new Tuple<>(name, assistEntityId + ",number");
                } else if ("3".equals(dispProp)) {
                    return new Tuple<>(name, assistEntityId + ",name,number");
                } else {
                    return new Tuple<>(name, assistEntityId);
                }
            } else {
                return new Tuple<>(name, assistEntityId);
            }
        }).collect(Collectors.toList());

        // Reads the tree assist alias from the thread cache and passes it on; it may be null when
        // nothing was stored there.
        String treeAssistAlias = (String)ThreadCache.get("_tree_assist_field");
        return new AssistBalHelper(qParam).getReportColumn(columns, assTypenameList, treeAssistAlias);
    }

    private static List<Tuple<String, Integer>> getAssistFieldIndex(List<String> balanceFieldIndexes) {
        List<Tuple<String, Integer>> assistFields = new ArrayList<>(2);
        // Keeps each assval column together with its position in the row meta, which RawBalanceRow
        // and RawPLVoucherRow receive to read assist values by index.
        for (int index = 0; index < balanceFieldIndexes.size(); index++) {
            if (balanceFieldIndexes.get(index).startsWith("assval")) {
                assistFields.add(Tuple.create(balanceFieldIndexes.get(index), index));
            }
        }
        // Sorting by name length, then by name, puts "assval" before "assval1" before "assval2"
        // and "assval2" before "assval10", which keeps the assist value order consistent across
        // the balance, log and voucher datasets.
        assistFields.sort(Comparator.comparing((Tuple<String, Integer> x) -> x.item1.length()).thenComparing(x -> x.item1));
        return assistFields;
    }
}
