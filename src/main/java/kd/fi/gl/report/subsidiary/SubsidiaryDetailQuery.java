/*
 * Builds the subsidiary-ledger detail report as one DataSet: balance rows for the selected
 * accounts and assist-value groups, posted voucher lines, opening balances, period totals and
 * year-to-date totals, each tagged with a rowtype. preInit must run first, because it fixes
 * filterInfo, the base currency, the account-name field, the flex field lists and the period
 * DataSet that every later step reads. The private query then fetches balances, collects their
 * group ids, limits vouchers and year totals to those ids, applies the check-box options and
 * passes everything to setGroupData. setGroupData unions the parts and fills running balances by
 * comparing each row with the row before it in sort order. Intermediate values such as the voucher
 * filter, group ids and the cached opening balance are published through the Context.
 */
package kd.fi.gl.report.subsidiary;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.model.schema.VoucherTypeSchema;
import kd.fi.gl.model.schema.report.SubsidiarySchema;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * The type argument maps a flex property name to the assist values picked for it; preInit writes
 * those values into the cloned flex filter items before any query runs.
 */
public class SubsidiaryDetailQuery implements DetailQuery<Map<String, HashSet<Object>>> {

    private static final Log LOG = LogFactory.getLog(SubsidiaryDetailQuery.class);
    /**
     * startPeriod and endPeriod are filter keys; period and billStatus are also used as voucher
     * field names when filterVoucher builds its QFilters.
     */
    private static final String startPeriod = "startperiod";
    private static final String period = "period";
    private static final String endPeriod = "endperiod";
    private static final String account = "account";
    private static final String billStatus = "billstatus";
    private static final String TYPE_TXT = "type_txt";
    private static final String TYPE_BASE_STRING = "type_base_str";
    private static final String TYPE_BASE_LONG = "type_base_long";

    /**
     * Stays 0 until preInit reads the book's base currency; after that it is spliced into select
     * expressions as a literal, so a base currency id of 1 yields "1L currencycolumn" or "1
     * basecurrency".
     */
    private long currLocal = 0; // 本位币

    // 全量的辅助核算项
    private final List<String> allFlexFieldSelected = new ArrayList(4);
    // 自定义录入的辅助核算项
    private final List<String> txtFlexFieldSelected = new ArrayList(2);
    /** 科目名称字段 **/
    private String accountNameField = "name";

    // ReportQueryPamar.getFilter() 仅包含用户选中的辅助核算项内容
    // 导出明细或导出多栏明细时, 会将用户没有勾选的辅助核算项的值清空. 为了不改变导出时的变量传递, 对预处理抽象出来
    private FilterInfo filterInfo = null;
    /**
     * Created in preInit from the finished filterInfo; it supplies the balance rows and the custom
     * flex property metadata used for the export columns and the manual-text check.
     */
    private AssistBalanceQuery assistBalanceQuery;
    /**
     * Set by the public query before the private one runs, so every registerContext call in this
     * class writes to the caller's context.
     */
    private Context context;

    /**
     * Periods from the start to the end period of the chosen period type, ordered by end date;
     * built once in preInit, read through copy() by addPeriodField and setGroupData, and closed at
     * the end of query.
     */
    private DataSet queryPeriod;

    @Override
    public DataSet query(ReportQueryParam param, Map<String, HashSet<Object>> obj, Context context) {
        this.context = context;
        // A null selection map skips all querying and returns the empty DataSet from GLUtil, so
        // preInit is never reached in that case.
        return obj != null ? query(param, obj) : GLUtil.getEmptyDS(getClass());
    }

    /**
     * Holds -1 until query counts the voucher rows, letting the caller compare the detail row
     * count with getDetailLimit.
     */
    private int detailSize = -1;

    @Override
    public int getDetailDsSize() {
        return detailSize;
    }

    @Override
    public int getDetailLimit() {
        // Read and parsed on every call, with a default of 100000; a non-numeric property value
        // makes parseInt throw. The same number caps the voucher query in queryVoucher.
        return Integer.parseInt(AppHelper.getSystemProperty("fi.gl.report.subsidiary.voucherlimit", "100000"));
    }

    /**
     * Records named time marks between the steps of query so slow stages can be seen in the timer
     * output.
     */
    private final TimerFactory.Timer timer = TimerFactory.getTimer(getClass());

    @SuppressWarnings("unchecked")
    private DataSet query(ReportQueryParam param, Map<String, HashSet<Object>> obj) {
        // Must come first: every later step reads filterInfo, currLocal, accountNameField, the
        // flex field lists or queryPeriod, all of which preInit sets.
        preInit(param, obj);
        timer.time("very begin init");

        // These four values are registered before any data is read, so code reading the context
        // sees the export flag, base currency, flex fields and the SUMBY columns for this run.
        context.registerContext(SubsidiarySchema.schema.Key_isExport, SubsiDiaryHelper.isExport(filterInfo));
        context.registerContext(SubsidiarySchema.schema.Key_baseCurrencyID, currLocal);
        context.registerContext(SubsidiarySchema.schema.Key_assTypeSel, allFlexFieldSelected);
        context.registerContext(SubsidiarySchema.schema.Key_sumBy, SUMBY);

        // 获取辅助核算项的余额;
        Tuple2<DataSet, DataSet> balanceAndAsistDS = queryBalanceAndAssist();
        // t1 holds the balance rows; t2 is the group-id-to-dimension DataSet and is only non-null
        // in export mode.
        DataSet balanceData = balanceAndAsistDS.t1;
        timer.time("balance query");

        // 取出所有的组号
        Set<Long> hgIds = collectHgIdSet(balanceData);
        // Voucher and year-total queries are restricted to these group ids, so only assist
        // combinations present in the balance rows can produce detail lines.
        context.registerContext(SubsidiarySchema.schema.Key_hgIDs, hgIds);
        timer.time("hgSet init");
        // 登账后的凭证分录辅助核算项
        DataSet queryVoucher = queryVoucher(filterInfo, hgIds);
        timer.time("voucher query");
        // 查询返回结果的条数
        detailSize = queryVoucher.copy().count("voucherid", false); // 判断是否超过限制
        timer.time("voucher query copy");
        // 本年累计查询
        DataSet beginYearBal = queryYearTotalBalance(hgIds);
        timer.time("beginYearBal query");

        // Replaces the currency column by the fixed currency expression from isBaseCur and adds a
        // zero localrate before the check-box options are applied.
        balanceData = handleBalanceDS(balanceData);

        timer.time("balanceData handle");
        // 处理勾选项:“只显示余额不为零的科目”:科目在查询的期间内出现过，即 该科目在任意期间 的本期合计有发生额
        ThreeTuple<DataSet, DataSet, DataSet> tuple = checkBoxFilter(filterInfo, queryVoucher, balanceData, beginYearBal);
        // The three DataSets are taken back from the tuple because checkBoxFilter may have
        // replaced any of them with a narrower selection.
        queryVoucher = tuple.item1;
        balanceData = tuple.item2;
        beginYearBal = tuple.item3;

        timer.time("check box filter");
        // The expression "beginlocal endlocal" keeps beginlocal under the endlocal alias, so from
        // here on endlocal holds the opening local balance that createBeginBalance sums.
        balanceData = balanceData.select(("accountnumber,accountname,accountdc,currencycolumn,localrate,"
                + "measureunit,debitfor,creditfor,debitlocal,creditlocal,endfor,beginlocal endlocal,endqty,assgrpid").split(","));

        // 填充辅助核算项维度
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            // In export mode the flex dimension columns are added to all three sets by group id,
            // which addAssType later expects to find by name.
            balanceData = joinAssistDs(balanceData, balanceAndAsistDS.t2);
            queryVoucher = joinAssistDs(queryVoucher, balanceAndAsistDS.t2);
            beginYearBal = joinAssistDs(beginYearBal, balanceAndAsistDS.t2);
        }

        // The opening-balance rows must be built before setGroupData, which unions them with the
        // voucher lines to start the running balances.
        DataSet begin = createBeginBalance(balanceData, queryVoucher);
        // The copy is cached and its cache id stored in the context, so the opening rows can be
        // fetched again later without recomputing them.
        context.registerContext(SubsidiarySchema.schema.Key_beginBalanceCacheID, begin.copy().cache(CacheHint.getDefault()).getCacheId());
        timer.time("create beginBalance");

        // queryPeriod is handed over as a copy because it is closed right after this call.
        DataSet result = setGroupData(queryVoucher, begin, beginYearBal, filterInfo, queryPeriod.copy());
        timer.time("group and union all DS");
        queryPeriod.close();
        balanceData.close();
        return result;
    }

    /**
     * @param dsToAdd 待填充辅助核算项维度的数据集
     * @param assistDs 组号与辅助核算项维度对应的数据集
     * @return 填充辅助核算项维度后的数据集
     */
    private DataSet joinAssistDs(DataSet dsToAdd, DataSet assistDs) {
        // 全量字段
        String[] leftSelector = Arrays.stream(dsToAdd.getRowMeta().getFields()).map(Field::getAlias)
                .toArray(String[]::new);
        // 只包含维度字段
        String[] rightSelector = Arrays.stream(assistDs.getRowMeta().getFields()).map(Field::getAlias)
                .filter(field -> !"assgrpid".equals(field)).toArray(String[]::new);

        // A left join keeps every row; a group id with no match in assistDs gets null dimension
        // values instead of being dropped.
        return dsToAdd.leftJoin(assistDs)
                        .on("assgrpid", "assgrpid")
                        .select(leftSelector, rightSelector).finish();
    }

    private DataSet handleBalanceDS(DataSet balanceData) {
        //按币别选项替换币别字段
        List<String> balList = ReportUtils.getSetField(balanceData);
        // The raw currency column is swapped for the isBaseCur expression: base currency and a
        // single chosen currency become constants, while all currencies keep the stored value.
        balList.removeIf(x -> x.equals("currencycolumn"));
        balList.add(isBaseCur(currLocal, "currencycolumn", filterInfo));
        // localrate is added as 0.0 so the balance rows carry the same column as voucher rows when
        // they are unioned later.
        balanceData = balanceData.select(balList.toArray(new String[0])).addField("0.0", "localrate");
        return balanceData;
    }

    // 查询本年累计的数据集
    private DataSet queryYearTotalBalance(Set<Long> hgIDs) {
        // The period before the start period decides the year stamped on these rows; with no
        // previous period, preYear stays 0.
        DynamicObject prePeriod = GLUtil.getPreviousPeriod(filterInfo.getLong(startPeriod));
        int preYear = 0;
        if (prePeriod != null) {
            preYear = prePeriod.getInt("periodyear");
        }

        // Year totals and current-period amounts are read together from the balance of the start
        // period, so the period's own movement can be subtracted below.
        String beginYearBalSel = String.format("account,account.number accountnumber,account.%s accountname,account.dc accountdc,measureunit"
                + ",yeardebitfor yeardebitfor, yearcreditfor yearcreditfor, yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty"
                + ",debitfor, debitlocal, debitqty, creditfor, creditlocal, creditqty,assgrp assgrpid", accountNameField);

        //如果是非本位币，要加上币别字段，本位币则仍然是本位币
        if (!"basecurrency".equals(filterInfo.getString("currency"))) {
            // For all or a single currency the stored currency is kept; for base currency a
            // constant column is added after the query instead.
            beginYearBalSel += ",currency currencycolumn";
        }

        DataSet beginYearBal = getBalance(beginYearBalSel, hgIDs);
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            beginYearBal = beginYearBal.addField(currLocal + "L", "currencycolumn"); // 本位币
        }

        List<String> beginYearList = ReportUtils.getSetField(beginYearBal);
        beginYearList.remove("yeardebitfor");
        beginYearList.remove("yeardebitlocal");
        beginYearList.remove("yearcreditfor");
        beginYearList.remove("yearcreditlocal");
        beginYearList.remove("yeardebitqty");
        beginYearList.remove("yearcreditqty");
        // Subtracting the start period's movement leaves the year total up to the end of the
        // previous period, e.g. yeardebitlocal 500 minus debitlocal 120 gives 380 as the debit
        // total before the start period.
        beginYearList.add("yeardebitfor-debitfor yeardebitfor");
        beginYearList.add("yeardebitlocal-debitlocal yeardebitlocal");
        beginYearList.add("yearcreditfor-creditfor yearcreditfor");
        beginYearList.add("yearcreditlocal-creditlocal yearcreditlocal");
        beginYearList.add("yeardebitqty-debitqty yeardebitqty");
        beginYearList.add("yearcreditqty-creditqty yearcreditqty");
        beginYearBal = beginYearBal.select(beginYearList.toArray(new String[beginYearList.size()]));

        // 填充 "periodyear"、"localrate" 字段
        beginYearBal = beginYearBal.addField(preYear + "", "periodyear").addField("0.0", "localrate");
        return beginYearBal;
    }

    /* 余额数据汇总后的组号 */
    private Set<Long> collectHgIdSet(DataSet balanceDS) {
        // A set is used so each group id is listed once however many balance rows share it.
        Set<Long> hgSets = new HashSet<>();
        // Iterates a copy, so balanceDS is still readable by the callers that use it afterwards.
        balanceDS.copy().forEachRemaining(row -> hgSets.add(row.getLong("assgrpid")));
        return hgSets;
    }

    /* 获取余额数据和辅助核算项数据集 */
    private Tuple2<DataSet, DataSet> queryBalanceAndAssist() {
        // beginfor and beginqty are aliased as endfor and endqty, so the ending columns of the
        // balance rows carry opening amounts for createBeginBalance.
        String balanceSel = String.format("account,account.number accountnumber,account.%s accountname,account.dc accountdc" +
                ", currency currencycolumn,measureunit" +
                ", debitfor debitfor, creditfor creditfor" +
                ", debitlocal, creditlocal, beginfor endfor, beginlocal, endlocal" +
                ", beginqty endqty, assgrp assgrpid", accountNameField);

        if (SubsiDiaryHelper.isExport(filterInfo)) {
            // The extra alias asks the assist query for the custom flex columns, which the export
            // path needs for its dimension DataSet.
            DataSet balanceDS = assistBalanceQuery.query(getParam(filterInfo, null), balanceSel, new String[] { AssistBalanceQuery.CustomFlexProperty.ofNoneDetailAlia("assval")});
            StringBuilder builder = new StringBuilder("assgrpid");
            Map<String, AssistBalanceQuery.CustomFlexProperty> customFlexProperties = assistBalanceQuery.getCustomFlexProperties();
            customFlexProperties.values().forEach(flexProperty -> builder.append(", ")
                    .append(flexProperty.getInnerPropAlia(AssistBalanceQuery.CustomFlexProperty.ofNoneDetailAlia("assval"))));
            // Grouping by assgrpid plus every custom flex alias gives one row per distinct
            // group-id combination, used by joinAssistDs as the lookup table.
            DataSet assistDS = balanceDS.copy().groupBy(builder.toString().split(", ")).finish().select(builder.toString());
            return new Tuple2<>(balanceDS, assistDS);
        }
        // Outside export no flex columns are requested and no dimension DataSet is built.
        DataSet balanceDS = assistBalanceQuery.query(getParam(filterInfo, null), balanceSel, new String[0]);
        return new Tuple2<>(balanceDS, null);
    }

    /**
     * 查询期初取余额表数据
     *
     * @param balanceSel  查询字段
     * @param assgrpIds 辅助核算项维度对应组号集合
     * @return 余额Dataset
     */
    private DataSet getBalance(String balanceSel, Set<Long> assgrpIds) {

        //子节点的核算组织
        long orgId = filterInfo.getLong("org");
        // The balance covers the chosen org together with its child orgs from SubsiDiaryHelper.
        Set<Long> childOrgId = SubsiDiaryHelper.getChildOrgId(filterInfo);
        childOrgId.add(orgId);

        // 账簿类型
        long bookTypeId = filterInfo.getLong("booktype");
        // A book type of 0 means none was picked; the default main book of the org is used, and if
        // there is none the 0 stays.
        if (bookTypeId == 0) {
            // 如果未填选则取默认主账簿
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        // Start and end period are both the start period, so the result describes exactly that
        // period, which queryYearTotalBalance relies on.
        return BalanceQueryExecutor.getInstance().getBalance(balanceSel,
                childOrgId.toArray(new Long[0]),
                bookTypeId,
                filterInfo.getLong("accounttable"),
                filterInfo.getLong(startPeriod),
                filterInfo.getLong(startPeriod), getParam(filterInfo, assgrpIds));
    }

    /**
     * 根据查询条件构造余额表的查询参数QueryParams
     *
     * @param filterInfo 查询条件
     * @param hgIDs      辅助核算项维度对应组号集合
     * @return 余额表的查询参数
     */
    private static QueryParam getParam(FilterInfo filterInfo, Set<Long> hgIDs) {
        // Maps the report's check boxes onto the balance query: zero amounts, zero balances and
        // profit-and-loss carry-forward exclusion.
        QueryParam param = new QueryParam();
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        //只显示余额不为零的科目--期初余额不为零，或本期借贷方不为零
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        // 剔除损益结转期间
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        param.setAccountVersionPeriodId(filterInfo.getLong(endPeriod));
        // Accounts are limited to the ids chosen in the filter, with the account version taken at
        // the end period and only leaf-account balances.
        param.setAccountFilter(new QFilter("id", "in", SubsiDiaryHelper.getAcctIDs(filterInfo)));
        param.setOnlyLeafAcctBal(true);
        //过滤计量单位
        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList(unitsDynColl.size());
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }

            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }
        //指定币别时按币别过滤
        String currencyVal = filterInfo.getString("currency");
        if ((!"basecurrency".equals(currencyVal)) && !"allcurrency".equals(currencyVal)) {
            // Any currency value other than the two keywords is read as a currency id; a
            // non-numeric value makes parseLong throw.
            param.setCurrencyIds(new Long[] {Long.parseLong(filterInfo.getString("currency"))});
        } else if ("basecurrency".equals(currencyVal)) {
            // 查本位币需要去掉金额列的过滤
            param.setAddAmountFilter(false);
        }

        //没有组号时，传入组号0
        if (hgIDs != null) {
            // An empty set becomes {0}, so the balance query matches only rows without assist
            // values instead of being left unfiltered; a null set adds no group filter at all.
            if (hgIDs.isEmpty()) {
                hgIDs = Sets.newHashSet(0l);
            }
            param.setAssGrpIds(hgIDs);
        }

        return param;
    }

    private void preInit(ReportQueryParam param, Map<String, HashSet<Object>> selectAssistValueGroup) {
        // 浅克隆
        FilterInfo customFilterInfo = param.getFilter().clone();
        // 仅深复制辅助核算项过滤条件
        List<FilterItemInfo> clonedFilterItems = param.getFilter().getFlexFilterItems().stream()
                .filter(Objects::nonNull).map(FilterItemInfo::clone).collect(Collectors.toList());
        // Only flex items are copied deeply, so setting their values below leaves the caller's
        // filter items unchanged.
        customFilterInfo.setFlexFilterItems(clonedFilterItems);

        // 查询条件储存的辅助核算项信息与表体筛选留存的勾选项信息保持一致
        // 导出全部辅助核算项明细或导出多栏明细时, 忽略该步骤, 全量的辅助核算项(包括未被筛选的辅助核算项)
        if (!SubsiDiaryHelper.isExportAll(customFilterInfo)) {
            // Each key of the selection map must match a flex item's property name, otherwise get
            // returns null and setValue fails.
            Map<String, FilterItemInfo> flexItemMap = clonedFilterItems.stream().collect(Collectors.toMap(FilterItemInfo::getPropName, filterItemInfo -> filterItemInfo));
            selectAssistValueGroup.forEach((flexField, assistValue) -> {
                // Only the first value from the iterator is checked, and the set must not be empty
                // or next() throws; when it is -1 it is replaced by 0.
                if (Objects.equals(assistValue.iterator().next(), -1L)) {
                    // -1 代表 null值
                    assistValue.remove(-1L);
                    assistValue.add(0L);
                }
                flexItemMap.get(flexField).setValue(assistValue);
            });
        }

        // 浅克隆属性, 将分录类核算项设置给 filterInfo
        customFilterInfo.setCommFilter(param.getFilter().getCommFilter());
        customFilterInfo.setFastFilter(param.getFilter().getFastFilter());
        customFilterInfo.setQFilters(param.getFilter().getQFilters());
        customFilterInfo.setOtherEntryFilter(param.getFilter().getOtherEntryFilter());
        customFilterInfo.setTableHeadFilterItems(param.getFilter().getTableHeadFilterItems());

        // The finished clone becomes the filter for the whole query; the assist query is created
        // from it, so the flex values set above apply to the balance lookup.
        filterInfo = customFilterInfo;
        assistBalanceQuery = new AssistBalanceQuery(filterInfo);
        Map<String, AssistBalanceQuery.CustomFlexProperty> customFlexProperties = assistBalanceQuery.getCustomFlexProperties();

        // The flex field lists are filled only in export mode; otherwise both stay empty and
        // addAssType and addAssTypeCase add nothing.
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            // 筛选出所有被勾选的辅助核算项，如果未被勾选则不进行展示查询及展示
            for (FilterItemInfo flexItem : param.getFilter().getFlexFilterItems()) {
                allFlexFieldSelected.add(flexItem.getPropName());

                // Manual-text flex items are tracked separately because addAssTypeCase compares
                // them as strings and the rest as longs.
                if (AssistValueType.isManualTxt( customFlexProperties.get(flexItem.getPropName()).property.getValueType() )) {
                    txtFlexFieldSelected.add(flexItem.getPropName());
                }
            }
        }

        // 账簿类型
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filterInfo.getLong("org"), filterInfo.getLong("booktype"));
        // Base currency of the org's book for the chosen book type; used as the constant currency
        // when the filter asks for base currency.
        currLocal = book.getBaseCurrencyId(); // 本位币

        //科目名称参数
        accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));

        // Built last because it needs the final filterInfo; it is reused by addPeriodField and
        // setGroupData.
        queryPeriod = queryPeriod(filterInfo);
    }


    // 根据排序规则，生成排序字段
    private String[] addDateAndVchNumberAndCustomSort(String[] otherOrderBy, FilterInfo filterInfo) {
        List<FilterItemInfo> itemInfoList = filterInfo.getFilterItems();

        List<String> otherOrderByList = Arrays.asList(otherOrderBy);
        List<String> orderByList = new ArrayList<>();
        orderByList.addAll(otherOrderByList);

        boolean hasCustomSort = false;
        for (FilterItemInfo filterItemInfo : itemInfoList) {
            String propName = filterItemInfo.getPropName();
            // Filter items named with a "sort" prefix give extra sort keys: the prefix is cut off
            // and the item value is used as direction, e.g. "sortbizdate" with "desc" gives
            // "bizdate desc".
            if (propName.startsWith("sort")) {
                String orderField = propName.substring(4) + " " + filterItemInfo.getValue();
                orderByList.add(orderField);
                hasCustomSort = true;
            }
        }
        // Without custom keys the rows sort by booking date and then voucher number.
        if (!hasCustomSort) {
            orderByList.add("datefield");
            orderByList.add("vouchernumber");
        } else {
            // With custom keys the voucher number is moved, or added, to the end so it only breaks
            // ties after them.
            orderByList.remove("vouchernumber");
            orderByList.add("vouchernumber");
        }
        return orderByList.toArray(new String[0]);
    }

    private DataSet queryVoucher(FilterInfo filterInfo, Set<Long> hgIds) {
        // The serialized voucher filter is stored in the context so the same voucher selection can
        // be rebuilt elsewhere.
        QFilter[] acctFilters = filterVoucher(filterInfo, hgIds);
        context.registerContext(SubsidiarySchema.schema.Key_vchFilterStr, GLUtil.serializeQFilter(acctFilters));

        //查询凭证的字段
        String voucherSel = "id voucherid,entries.id fentryid,bookeddate datefield,period,entries.currency currencycolumn,entries.localrate localrate,"
                + "entries.measureunit measureunit,entries.entrydc entrydc,bizdate, vouchertype, billno,entries.edescription desc,"
                + "entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
                + "entries.quantity quantity, entries.assgrp assgrpid, entries.account accountid";

        LOG.info("report query filter as: " + StringUtils.join(acctFilters));
        timer.time("voucher query prepare");
        // getDetailLimit caps the number of rows returned by the voucher query.
        DataSet queryVoucher = VoucherQueryUtils.queryDataSet(voucherSel, acctFilters, null, getDetailLimit());
        timer.time("voucher query sql");

        // Voucher type names, period end date and year, then account number, name and direction
        // are joined in turn before the final select uses them.
        queryVoucher = addVchTypeField(queryVoucher);
        queryVoucher = addPeriodField(queryVoucher);
        queryVoucher = addAccountFields(queryVoucher);
        timer.time("voucher query add fields");
        // Shapes voucher lines like the other row kinds: vouchernumber is type name, a space and
        // bill number; quantity goes to debitqty when entrydc is '1' and to creditqty when it is
        // '-1'; ending amounts start at 0.0 and rowtype is 2.
        queryVoucher = queryVoucher.select(new String[]{
                isBaseCur(currLocal, "currencycolumn", filterInfo),
                "localrate", "measureunit", currLocal + " basecurrency", "enddate", "periodyear",
                "dc", "voucherid", "fentryid", "accountnumber", "accountname", "accountdc", "period", "datefield", "bizdate",
                "typename+' '+billno vouchernumber", "desc", "debitfor", "creditfor", "0.0 endfor",
                "debitlocal", "creditlocal", "0.0 endlocal",
                "case when entrydc='1' then quantity else 0.0 end as debitqty",
                "case when entrydc='-1' then quantity else 0.0 end as creditqty",
                "0.0 endqty", "assgrpid", "typenumber", "billno"
        }).addField("2", "rowtype");
        return queryVoucher;
    }

    /*
     * 关联会计科目填充科目 "number", "name", "dc" 字段
     */
    private DataSet addAccountFields(DataSet queryVoucher) {
        // 科目版本基础过滤条件
        QFilter baseDataF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", filterInfo.getLong("org"));
        // 科目表过滤条件
        QFilter acctTableF = new QFilter("accounttable", "=", filterInfo.getLong("accounttable"));
        // 截至期间
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(filterInfo.getLong("endperiod"), "bd_period");
        // 科目表版本过滤条件
        QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
        // The account version chosen is the one whose date range contains the end date of the end
        // period, so voucher lines show that version's number and name.
        atFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
        // 科目名称、科目编号
        QFilter[] filters = new QFilter[] { baseDataF, atFilter, acctTableF};
        // 查询科目版本
        DataSet acctNameNumberDs = QueryServiceHelper.queryDataSet(
                this.getClass() + ".acctQueryWithPeriodF", "bd_accountview",
                "masterid,number," + accountNameField, filters, null);

        // 查询会计科目的主ID和借贷方向
        DataSet acctIDMasterIDDs = QueryServiceHelper.queryDataSet(
                this.getClass() + ".acctQuery", "bd_accountview",
                "id, masterid, dc",
                new QFilter("id", "in", SubsiDiaryHelper.getAcctIDs(filterInfo)).toArray(), null);

        // 填充会计科目的主ID、科目名称、科目编号、科目借贷方向
        // 取出当前的会计科目的 number 和 dc
        DataSet acctDs = acctIDMasterIDDs.leftJoin(acctNameNumberDs).on("masterid", "masterid")
                .select(new String[]{"masterid", "number", "id", "dc", accountNameField}).finish()
                .addField("dc", "accountdc");

        // 用 account 和 acctDs 连接 填充字段 accountnumber, accountname, dc
        return queryVoucher.join(acctDs).on("accountid", "id")
                .select(GLUtil.getDataSetCols(queryVoucher).toArray(new String[0]),
                        new String[]{"number accountnumber", accountNameField + " accountname", "dc", "accountdc"})
                .finish();

    }

    /**
     * Loads every voucher type with the always-true filter, so lookups by id need no filter of
     * their own.
     */
    private DataSet addVchTypeField(DataSet vchDS) {
        DataSet vchTypeDS = QueryServiceHelper.queryDataSet(
                getClass().getName() + "#vchTypeName", VoucherTypeSchema.INSTANCE.entity, "id, name, number",
                new QFilter[]{QFilter.of("1=1")}, null
        );
        // A left join keeps voucher lines whose type is not found; their typename and typenumber
        // are null.
        return vchDS.leftJoin(vchTypeDS).on("vouchertype", "id")
                .select(GLUtil.getDataSetCols(vchDS).toArray(new String[0]), new String[]{"name typename", "number typenumber"})
                .finish();
    }

    /**
     * Adds enddate and periodyear to each voucher line from the copied period DataSet; lines of
     * periods outside it get nulls.
     */
    private DataSet addPeriodField(DataSet vchDs) {
        return vchDs.leftJoin(queryPeriod.copy()).on("period", "period")
                .select(GLUtil.getDataSetCols(vchDs).toArray(new String[0]), new String[] {"enddate", "periodyear"})
                .finish();
    }

    /*
     * 合并期初数据，本期合计，本年累计，本期借贷方发生额等数据集，
     * 期初余额为凭证之前的数据(期初余额表查询本年累计的余额，减去期初余额表查询执行期间本期合计的发生额、凭证发生额).
     */
    private DataSet createBeginBalance(DataSet balanceData, DataSet queryVoucher) {
        DataSet begin = null;
        //期初余额
        String[] fileds = new String[]{"currencycolumn", "localrate", "measureunit", currLocal + " basecurrency", "null enddate", "null periodyear",
                "'0' dc", "0L voucherid", "0L fentryid", "accountnumber", "accountname", "accountdc", "null period",
                "null datefield", "null bizdate", "null vouchernumber",
                String.format(ResManager.loadKDString("%1$s期初余额%2$s", "SubsiDiaryRightQueryRpt_0",
                        "fi-gl-report", new Object[0]), "'", "' desc"),
                "0.0 debitfor", "0.0 creditfor", "0.0 endfor", "0.0 debitlocal", "0.0 creditlocal", "0.0 endlocal", "0.0 debitqty", "0.0 creditqty", "0.0 endqty"
                , "null typenumber", "null billno"};
        // addAssType prefixes the flex fields, keeping both selections aligned with the grouping
        // keys below.
        String[] resulSel = addAssType(fileds);

        // Balance rows keep their ending columns, which hold opening amounts; dc is derived from
        // the sign of endlocal, e.g. -50 gives '-1'.
        String[] unionFiled = new String[]{"currencycolumn", "0.0 localrate", "measureunit", currLocal + " basecurrency", "null enddate", "null periodyear",
                "case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end as dc", "0L voucherid", "0L fentryid", "accountnumber", "accountname", "accountdc", "null period",
                "null datefield", "null bizdate", "null vouchernumber",
                String.format(ResManager.loadKDString("%1$s期初余额%2$s", "SubsiDiaryRightQueryRpt_0",
                        "fi-gl-report", new Object[0]), "'", "' desc"),
                "0.0 debitfor", "0.0 creditfor", "endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal", "0.0 debitqty", "0.0 creditqty", "endqty"
                , "null typenumber", "null billno"};
        String[] unionSel = addAssType(unionFiled);

        // 取出凭证数据中的维度字段
        begin = queryVoucher.copy().select(resulSel);

        // 余额数据填充其他字段并与凭证数据合并
        begin = begin.union(balanceData.select(unionSel));
        // 按会计科目、币别、计量单位及辅助核算项分组合并相同的数据
        begin = begin.groupBy(addAssType(new String[]{"accountnumber", "accountname", "accountdc", "currencycolumn", "measureunit"}))
                //汇总期初余额
                .sum("endfor").sum("endlocal").sum("endqty")
                .finish()
                .select(unionSel).addField("1", "rowtype");
        return begin;
    }

    /*
     * 查询起止期间内的所有期间
     */
    private DataSet queryPeriod(FilterInfo filterInfo) {
        QFilter filter1 = new QFilter("id", ">=", filterInfo.getLong(startPeriod));
        QFilter filter2 = new QFilter("id", "<=", filterInfo.getLong(endPeriod));
        QFilter filter3 = new QFilter("periodtype", "=", filterInfo.getLong("periodtype"));

        // Period id range and period type limit the periods; ordering by end date keeps them in
        // time order.
        DataSet periods = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "id period, enddate, periodyear",
                new QFilter[]{filter1, filter2, filter3}, "enddate");
        return periods;
    }

    /*
     * 处理前端选项
     */
    @SuppressWarnings("unused")
    private ThreeTuple<DataSet, DataSet, DataSet> checkBoxFilter(FilterInfo filterInfo, DataSet queryVoucher, DataSet balanceData, DataSet beginYearBal) {
        //不显示数量金额列
        if (!filterInfo.getBoolean("showqty")) {
            // Without quantity display, measureunit is forced to 0L in all three sets, so rows
            // with different units fall into the same group later.
            queryVoucher = queryVoucher.select(("currencycolumn,localrate,0L measureunit,basecurrency,enddate"
                    + ",periodyear,dc,voucherid,fentryid,accountnumber,accountname,accountdc,period"
                    + ",datefield,bizdate,vouchernumber,desc,debitfor,creditfor,endfor"
                    + ",debitlocal,creditlocal,endlocal,debitqty,creditqty,endqty,rowtype,assgrpid,typenumber,billno").split(","));
            beginYearBal = beginYearBal.select(("accountnumber,accountname,accountdc,currencycolumn,0.0 localrate"
                    + ",0L measureunit,periodyear,yeardebitfor,yearcreditfor"
                    + ",yeardebitlocal,yearcreditlocal,yeardebitqty,yearcreditqty,assgrpid").split(","));
            balanceData = balanceData.select(("accountnumber,accountname,accountdc,currencycolumn,0.0 localrate,"
                    + "0L measureunit,debitfor,creditfor,debitlocal,creditlocal,endfor,beginlocal,"
                    + "endlocal,endqty,assgrpid").split(","));
        }
        //处理勾选项:“只显示余额不为零的科目”
        //科目在查询的期间内出现过，即 该科目在任意期间 的本期合计有发生额――增加按组号查询的逻辑
        if (filterInfo.getBoolean("balancezero")) {
            // The current column list is kept so the inner join below returns exactly the voucher
            // columns.
            List<String> fields = ReportUtils.getSetField(queryVoucher);
            String[] groupByFields = "accountnumber,accountname,currencycolumn,measureunit,assgrpid".split(",");
            DataSet joinBalSet = joinGroupBySet(balanceData, groupByFields);
            // Voucher lines survive only when a balance row has the same account, currency, unit
            // and group id, so keys absent from the balance rows show no detail lines.
            queryVoucher = queryVoucher.join(joinBalSet, JoinType.INNER).on("accountnumber", "accountnumber")
                    .on("accountname", "accountname").on("currencycolumn", "currencycolumn")
                    .on("measureunit", "measureunit").on("assgrpid", "assgrpid")
                    .select(fields.toArray(new String[0])).finish();
        }
        return new ThreeTuple<>(queryVoucher, balanceData, beginYearBal);
    }

    private DataSet joinGroupBySet(DataSet dataSet, String[] groupByFields) {
        // A groupBy with no aggregates yields the distinct key rows used as the join target.
        DataSet resultSet = dataSet.groupBy(groupByFields).finish();
        return resultSet;
    }

    /*
     * 根据币别选项生成币别字段: 本位币或指定币别时为常量
     */
    private String isBaseCur(long curLocId, String curKey, FilterInfo filterInfo) {
        // Base currency gives the base currency id as a constant, e.g. 1 gives "1L
        // currencycolumn"; a single chosen currency gives its id the same way; all currencies keep
        // the stored column.
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            return curLocId + "L " + curKey;
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            return filterInfo.getString("currency") + "L " + curKey;
        }
        return curKey;
    }


    public DataSet setGroupData(DataSet queryData, DataSet begin, DataSet beginYearBal, FilterInfo filterInfo, DataSet queryPeriods) {

        // Voucher lines get rowtype 2 and opening rows rowtype 1, both shaped to the same column
        // order plus flex fields and the two sort fields so they can be unioned.
        queryData = queryData.addField("2", "rowtype").select(
                addSortField(addAssType(getGroupField("uinit"))));
        begin = begin.addField("1", "rowtype").select(
                addSortField(addAssType(getGroupField("uinit"))));
        DataSet union = queryData.union(begin);
        String[] groupField = getGroupField("gfield");
        // A cross join pairs every period in range with every distinct account, currency, unit and
        // flex key, so each key gets a period-total row for each period even with no activity.
        DataSet periodSet = queryPeriods.join(union.groupBy(addAssType(groupField)).finish(), JoinType.CROSS)
                .select(new String[]{"period", "enddate", "periodyear"}, addAssType(groupField)).finish();
        // Sums movements per key and period; filtering out a null period removes the opening rows,
        // which have no period.
        DataSet periodAcct = union
                .groupBy(addAssType(new String[]{"accountnumber", "accountname",
                        "accountdc", "currencycolumn", "measureunit", "period"}))
                //求本期合计，累计本期借方本位币金额,累计本期贷方本位币金额,累计本期借方数量,累计本期贷方数量
                .sum("debitfor").sum("creditfor").sum("debitlocal").sum("creditlocal")
                .sum("debitqty").sum("creditqty")
                .finish()
                .filter("period!=null").orderBy(new String[]{"period"});

        // A left join keeps the cross-joined period rows; where a key has no movement in a period
        // the right-side amounts are null.
        JoinDataSet joinPeriodSet = periodSet.join(periodAcct, JoinType.LEFT)
                .on("accountnumber", "accountnumber")
                .on("accountname", "accountname")
                .on("accountdc", "accountdc")
                .on("currencycolumn", "currencycolumn")
                .on("measureunit", "measureunit")
                .on("period", "period");
        // Flex fields join as well, so totals only match their own assist combination.
        for (String assType : allFlexFieldSelected) {
            joinPeriodSet.on(assType, assType);
        }
        // basecurrency is taken from the right side of the join, so it is null exactly where the
        // period had no summed rows; rowtype 3 marks period totals.
        periodSet = joinPeriodSet
                .select(addAssType(new String[]{"period", "enddate datefield", "periodyear",
                                "accountnumber", "accountname", "accountdc", "currencycolumn", "measureunit"}),
                        new String[]{currLocal + " basecurrency", "null dc", "null voucherid", "null fentryid", "null bizdate",
                                "null vouchernumber",
                                String.format(ResManager.loadKDString("%1$s本期合计%2$s", "SubsiDiaryRightQueryRpt_1",
                                        "fi-gl-report", new Object[0]), "'", "' desc"),
                                "debitfor", "creditfor", "0.0 endfor",
                                "debitlocal", "creditlocal", "0.0 endlocal",
                                "debitqty", "creditqty", "0.0 endqty", "null typenumber", "null billno"}).finish()
                .addField("3", "rowtype");
        periodSet = periodSet.select(addSortField(addAssType(new String[]{"currencycolumn", "0.0 localrate", "measureunit",
                "basecurrency", "periodyear", "dc",
                "voucherid", "fentryid", "accountnumber",
                "accountname", "accountdc", "period", "datefield",
                "bizdate", "vouchernumber",
                String.format(ResManager.loadKDString("%1$s本期合计%2$s", "SubsiDiaryRightQueryRpt_1",
                        "fi-gl-report", new Object[0]), "'", "' desc"),
                "debitfor", "creditfor",
                "endfor", "debitlocal", "creditlocal",
                "endlocal", "debitqty", "creditqty", "endqty", "rowtype"})));

        // Drops period-total rows of periods without movement, using the null basecurrency left by
        // the join.
        if (filterInfo.getBoolean("nozeroperiod")) {
            periodSet = periodSet.filter("basecurrency!=null");
        }
        // Year-to-date rows start as copies of the period totals, relabeled with rowtype 4.
        DataSet yearSet = periodSet.removeFields(new String[]{"rowtype", "desc"}).addField("4", "rowtype")

                .addField(String.format(ResManager.loadKDString("%1$s本年累计%2$s", "SubsiDiaryRightQueryRpt_2",
                        "fi-gl-report", new Object[0]), "'", "'"), "desc");
        // rowtype 0 makes the year-start rows sort before the rowtype 4 rows of the same key,
        // since the next order puts rowtype ahead of period.
        beginYearBal = beginYearBal.addField("0", "rowtype");
        beginYearBal = beginYearBal.select(addAssType(new String[]{"currencycolumn",
                "measureunit", "null basecurrency", "0.0 localrate", "periodyear", "null dc",
                "null voucherid", "null fentryid", "accountnumber",
                "accountname", "accountdc", "null period", "null datefield",
                "null bizdate", "null vouchernumber", "null desc",
                "yeardebitfor debitfor", "yearcreditfor creditfor", "0.0 endfor",
                "yeardebitlocal debitlocal", "yearcreditlocal creditlocal",
                "0.0 endlocal", "yeardebitqty debitqty", "yearcreditqty creditqty",
                "0.0 endqty", "rowtype", "null typenumber", "null billno"}));
        yearSet = yearSet.select(addSortField(addAssType(new String[]{"currencycolumn",
                "measureunit", "basecurrency", "0.0 localrate",
                "periodyear", "dc", "voucherid", "fentryid",
                "accountnumber", "accountname", "accountdc", "period",
                "datefield", "bizdate", "vouchernumber",
                "desc",
                "debitfor", "creditfor", "endfor",
                "debitlocal", "creditlocal", "endlocal",
                "debitqty", "creditqty", "endqty", "rowtype"})));
        // Orders by key, then rowtype, then period so accumulation below runs from the year-start
        // row through the periods in order.
        yearSet = yearSet.union(beginYearBal).orderBy(addAssType(new String[]{"accountnumber", "accountname",
                "accountdc", "currencycolumn", "measureunit", "rowtype", "period"}));

        // beginYearBal is no longer needed once its rows are in the union.
        beginYearBal.close();

        List<String> yList = ReportUtils.getSetField(yearSet);
        // Nulls in currency, unit and amount columns become 0 so the comparisons and additions
        // below do not meet null values.
        yearSet = yearSet.select(nullToZero(yList).toArray(new String[yList.size()]));
        // Condition shared by the running sums: the previous row has the same account, name,
        // direction, currency, unit and flex values.
        String caseWhen = addAssTypeCase("case when cast(PreRowValue(accountnumber) as string)==accountnumber and cast(PreRowValue(accountname) as string)==accountname "
                + "and cast(PreRowValue(accountdc) as string)==accountdc and cast(PreRowValue(currencycolumn) as long)==currencycolumn "
                + "and cast(PreRowValue(measureunit) as long)==measureunit ");
        // Accumulation also requires the same periodyear, so year-to-date totals restart when the
        // year changes.
        String preRowSel = caseWhen + "and cast(PreRowValue(periodyear) as integer)==periodyear then cast(PreRowValue() as decimal)";
        // Each amount adds the previous row's value when the key and year match, e.g. year-start
        // debit 380, first period 120 and second period 60 give 500 and 560; the year-start rows
        // are then removed with the rowtype filter.
        yearSet = yearSet.select(addSortField(addAssType(new String[]{"currencycolumn", "localrate", "measureunit", "basecurrency", "periodyear", "dc", "voucherid", "fentryid", "accountnumber",
                "accountname", "accountdc", "period", "datefield", "bizdate", "vouchernumber",
                String.format(ResManager.loadKDString("%1$s本年累计%2$s", "SubsiDiaryRightQueryRpt_2",
                        "fi-gl-report", new Object[0]), "'", "' desc"),
                preRowSel + "+debitfor else debitfor end as debitfor",
                preRowSel + "+creditfor else creditfor end as creditfor",
                "endfor",
                preRowSel + "+debitlocal else debitlocal end as debitlocal",
                preRowSel + "+creditlocal else creditlocal end as creditlocal",
                "endlocal",
                preRowSel + "+debitqty else debitqty end as debitqty",
                preRowSel + "+creditqty else creditqty end as creditqty",
                "endqty", "rowtype"}))).filter("rowtype!=0");
        // Orders opening rows and voucher lines by key, period and rowtype, then booking date and
        // voucher number or the custom sort keys, so running balances follow the ledger order.
        union = union.orderBy(addDateAndVchNumberAndCustomSort(addAssType(new String[]{"accountnumber", "accountname",
                "accountdc", "currencycolumn", "measureunit", "period", "rowtype"}), filterInfo));
        String group = caseWhen + "then cast(PreRowValue() as decimal) ";
        // Each row's ending amount becomes the previous row's ending amount plus debit minus
        // credit when the key matches; otherwise it keeps its own, e.g. opening 100, then debit 30
        // and credit 10 give 120.
        union = union.select(addSortField(addAssType(new String[]{"currencycolumn", "localrate", "measureunit", "basecurrency", "periodyear", "dc", "voucherid", "fentryid", "accountnumber",
                "accountname", "accountdc", "period", "datefield", "bizdate", "vouchernumber",
                "desc", "debitfor", "creditfor", group + "+debitfor-creditfor else endfor end as endfor",
                "debitlocal", "creditlocal", group + "+debitlocal-creditlocal else endlocal end as endlocal",
                "debitqty", "creditqty", group + "+debitqty-creditqty else endqty end as endqty", "rowtype"})));
        // Period totals and year-to-date rows join the detail rows and are sorted into the same
        // order, after the detail lines of their period.
        union = union.union(periodSet).union(yearSet);
        union = union.orderBy(addDateAndVchNumberAndCustomSort(addAssType(new String[]{"accountnumber", "accountname",
                "accountdc", "currencycolumn", "measureunit", "period",
                "rowtype"}), filterInfo));
        // For rows other than opening and voucher lines, the ending amount is copied from the
        // previous row with the same key, so totals show the balance reached at that point.
        String preCon = caseWhen + "and rowtype!=1 and rowtype!=2 then cast(PreRowValue() as decimal) ";
        // basecurrency is reset to the base currency constant for every row, replacing the nulls
        // left on year-to-date rows.
        union = union.select(addAssType(new String[]{"currencycolumn", "localrate", "measureunit", currLocal + " basecurrency", "periodyear", "dc", "voucherid", "fentryid", "accountnumber",
                "accountname", "accountdc", "period", "datefield", "bizdate", "vouchernumber",
                "desc", "debitfor", "creditfor", preCon + "else endfor end as endfor",
                "debitlocal", "creditlocal", preCon + "else endlocal end as endlocal"
                , "debitqty", "creditqty", preCon + "else endqty end as endqty", "rowtype"}));
        // With quantity display, unit prices are added for debit, credit and ending amounts.
        if (filterInfo.getBoolean("showqty")) {
            List<String> fields = ReportUtils.getSetField(union);
            String[] fieldNames = "debit,credit,end".split(",");
            for (String fieldName : fieldNames) {
                // Fallback price is absolute local amount over quantity for voucher lines; opening
                // and total rows get 0.
                String caseWhenLocal = "when rowtype!=1 and rowtype!=3 and rowtype!=4 and "
                        + fieldName + "local!=0 and " + fieldName + "qty!=0 then abs(" + fieldName + "local/" + fieldName + "qty) else 0 end as " + fieldName + "price";
                // Price uses absolute original amount over quantity when both are nonzero, except
                // on total rows; e.g. debitfor 0, debitlocal 300 and debitqty 4 on a voucher line
                // give a debit price of 75.
                String casePrice = "case when rowtype!=3 and rowtype!=4 and " + fieldName + "qty!=0 and " + fieldName + "for!=0 then abs(" + fieldName + "for/" + fieldName + "qty) " + caseWhenLocal;
                fields.add(casePrice);
            }
            union = union.select(fields.toArray(new String[0]));
        }
        periodSet.close();
        yearSet.close();
        return union;
    }

    /**
     * Extends the previous-row key check with one equality per selected flex field, in the order
     * of allFlexFieldSelected.
     */
    private String addAssTypeCase(String sel) {
        StringBuilder selBuilder = new StringBuilder(sel);
        for (String ass : allFlexFieldSelected) {
            // 自定义录入类型核算项 与 其他类型 需要区分
            if (txtFlexFieldSelected.contains(ass)) {
                // Manual-text assist values are compared as strings, since they hold free text
                // rather than ids.
                selBuilder.append("and cast(PreRowValue(").append(ass).append(") as String)==").append(ass).append(" ");
                continue;
            }

            // Other assist values are compared as long ids.
            selBuilder.append("and cast(PreRowValue(").append(ass).append(") as long)==").append(ass).append(" ");
        }
        sel = selBuilder.toString();
        return sel;
    }

    /**
     * Flex fields are placed ahead of the given fields, so every select, group and sort built
     * through this method carries the assist dimensions.
     */
    private String[] addAssType(String[] sel) {
        List<String> list = Arrays.asList(sel);
        List<String> assTypeList = new ArrayList<>();
        assTypeList.addAll(allFlexFieldSelected);
        assTypeList.addAll(list);
        String[] resultSel = assTypeList.toArray(new String[0]);
        return resultSel;
    }

    /*
     * 由于数字类空时为NULL，所以要空时填0处理
     */
    public List<String> nullToZero(List<String> fields) {
        // A field is rewritten when its name appears inside the comma-joined list; others pass
        // through unchanged.
        List<String> cList = new ArrayList(fields.size());
        String nFields = "currencycolumn,measureunit,basecurrency,debitfor,creditfor,endfor,debitlocal,creditlocal"
                + ",endlocal,debitqty,creditqty,endqty";
        for (String field : fields) {
            String cfield = field;
            // The rewrite keeps the column name, e.g. debitfor becomes "case when debitfor==null
            // then 0 else debitfor end as debitfor".
            if (nFields.contains(field)) {
                cfield = "case when " + field + "==null then 0 else " + field + " end as " + field;
            }
            cList.add(cfield);
        }
        return cList;
    }

    /**
     * Amount columns registered in the context under the sum-by key.
     */
    private static final String[] SUMBY = new String[] {"debitlocal", "creditlocal"};
    /**
     * Column layout shared by voucher lines and opening rows before they are unioned in
     * setGroupData.
     */
    private static final String[] uinitField = new String[]{"currencycolumn", "localrate", "measureunit", "basecurrency"
            , "enddate", "periodyear", "dc", "voucherid", "fentryid", "accountnumber", "accountname", "accountdc", "period",
            "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal"
            , "endlocal", "debitqty", "creditqty", "endqty", "rowtype"};
    private static final String[] uinit_gperiodField = new String[]{"currencycolumn", "localrate", "measureunit", "basecurrency"
            , "enddate", "periodyear", "dc", "voucherid", "fentryid", "accountnumber", "accountname", "accountdc", "period",
            "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal"
            , "endlocal", "debitqty", "creditqty", "endqty", "rowtype"};

    /**
     * Key columns used to list the distinct account, currency and unit combinations for the period
     * cross join.
     */
    private static final String[] gfieldField = new String[]{"accountnumber", "accountname", "accountdc", "currencycolumn", "measureunit"};

    private static final String[] gperiodField = new String[]{"period", "enddate", "periodyear", "accountnumber", "accountname", "accountdc",
            "currencycolumn", "localrate", "measureunit"};

    private static final String[] byearbalField = new String[]{"accountnumber", "currencycolumn", "localrate", "measureunit",
            "yeardebitfor", "yearcreditfor", "yeardebitlocal", "yearcreditlocal", "yeardebitqty", "yearcreditqty"};

    /**
     * Maps a layout name to one of the static arrays; any unknown name returns null.
     */
    private String[] getGroupField(String groupSel) {
        String[] group = null;
        switch (groupSel) {
            case "uinit":
                group = uinitField;
                break;
            case "uinit_gperiod":
                group = uinit_gperiodField;
                break;
            case "gfield":
                group = gfieldField;
                break;
            case "gperiod":
                group = gperiodField;
                break;
            case "byearbal":
                group = byearbalField;
                break;
            default:
                break;
        }
        return group;
    }

    /*
     * 为行添加 billno、typenumber 字段，用于排序
     */
    private String[] addSortField(String[] group) {
        // billno and typenumber go last so voucher-number sorting fields stay present after each
        // select.
        List<String> list = Arrays.asList(group);
        List<String> addedSortList = new ArrayList(list);
        addedSortList.add("billno");
        addedSortList.add("typenumber");
        return addedSortList.toArray(new String[0]);
    }

    // 查询凭证的 Filter
    private QFilter[] filterVoucher(FilterInfo filter, Set<Long> hgIds) {
        // Builds the voucher query conditions: period range, bill status, org, book type,
        // accounts, group ids, currency, units and the page's voucher filters.
        List<QFilter> filters = new ArrayList<>();
        DynamicObject periodFrom = filter.getDynamicObject(startPeriod);
        DynamicObject periodTo = filter.getDynamicObject(endPeriod);
        // Compares the voucher period with the primary keys of the start and end periods, so the
        // range follows period ids.
        QFilter fperiod = new QFilter(period, ">=", periodFrom.getPkValue()).and(new QFilter(period, "<=", periodTo.getPkValue()));
        filters.add(fperiod);
        // Only vouchers with bill status B or C are read.
        String[] fBillStatus = "B,C".split(",");
        //是否扣除损益结转期间的凭证
        if (filter.getBoolean("issubstractpl")) {
            // With profit-and-loss exclusion, vouchers whose source type is "1" are left out.
            filters.add(new QFilter("sourcetype", "!=", "1"));
        }
        QFilter billFilter = new QFilter(billStatus, "in", fBillStatus);
        filters.add(billFilter);
        QFilter orgf = new QFilter("org", "=", filter.getLong("org"));
        filters.add(orgf);
        // Book type is taken from the filter as it is; no default book lookup is made here, unlike
        // getBalance.
        filters.add(new QFilter("booktype", "=", filter.getLong("booktype")));

        //科目
        filters.add(new QFilter("entries.account", "in", SubsiDiaryHelper.getAcctIDs(filter)));
        //辅助核算项组号
        filters.add(new QFilter("entries.assgrp", "in", hgIds));
        // Currency filtering follows the same rule as getParam: only a specific currency id adds a
        // condition.
        if (filter.getString("currency") != null) {
            //指定币别时按币别过滤
            String currencyVal = filter.getString("currency");
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                QFilter fcurrency = new QFilter("entries.currency", "=", Long.parseLong(filter.getString("currency")));
                filters.add(fcurrency);
            }
        }
        //过滤计量单位
        if (filter.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filter.getDynamicObjectCollection("measureunits");
            List<Long> ids = new ArrayList(unitsDynColl.size());
            for (DynamicObject dyn : unitsDynColl) {
                ids.add(dyn.getLong("id"));
            }

            // Voucher entries must use one of the chosen measure units.
            QFilter funits = new QFilter("entries.measureunit", "in", ids.toArray());
            filters.add(funits);
        }

        // 表单上面传入的过滤条件
        Map<String, List<QFilter>> deFilterMap = filter.getCommFilters();
        // Filters the page supplies for the voucher entity are appended unchanged after the
        // report's own conditions.
        if (deFilterMap.get("gl_voucher") != null) {
            filters.addAll(deFilterMap.get("gl_voucher"));
        }
        return filters.toArray(new QFilter[0]);
    }
}
