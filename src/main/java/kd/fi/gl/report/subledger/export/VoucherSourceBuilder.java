/*
 * Builds the voucher-entry dataset for the sub-ledger export. build() takes the voucher select
 * fields from the column manager, the conditions from buildVoucherFilter and the sort string from
 * getVoucherOrder, then runs a single query through VoucherQueryUtils with no row limit (-1).
 * Every result row is tagged with rowtype "2". The sort string begins with the dimensions held by
 * the current SubLedgerQueryContext, so that context must be set before build() runs. Its timer
 * marks the query's start and end.
 */
package kd.fi.gl.report.subledger.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;

public class VoucherSourceBuilder extends BaseBuilder {


    // 将维度字段转换成凭证的排序字段
    private static final Map<String, String> orderFieldsMap = new HashMap<>(4);

    static {
        orderFieldsMap.put("org", "org");
        orderFieldsMap.put("accountnumber", "entries.account.number");
        orderFieldsMap.put("currency", "entries.currency");
        orderFieldsMap.put("measureunit", "entries.measureunit");
        orderFieldsMap.put("period", "period");
    }

    /**
     * Maps the field names users pick in customsortentry to voucher fields; getVoucherOrder looks
     * up only dc, bizdate and bookdate through it.
     */
    private static final Map<String, String> voucherOrderFieldsMap;

    static {
        voucherOrderFieldsMap = new HashMap<>(8);
        voucherOrderFieldsMap.put("bookdate", "bookeddate");
        voucherOrderFieldsMap.put("bizdate", "bizdate");
        voucherOrderFieldsMap.put("typenumber", "vouchertype");
        voucherOrderFieldsMap.put("billno", "number");
        voucherOrderFieldsMap.put("dc", "entries.entrydc");
    }

    public VoucherSourceBuilder(Long[] orgs) {
        super(orgs);
    }

    /**
     * The dimension columns always come first, then any custom dc, bizdate and bookdate sorts in
     * that fixed order, whatever order the entry rows are in. For example, dimensions [org,
     * accountnumber] with rows dc→asc and bookdate→desc give "org, entries.account.number,
     * entries.entrydc asc, bookeddate desc, vouchertype, billno". The customsortentry list must be
     * present, and Collectors.toMap throws IllegalStateException if two rows name the same field.
     */
    private String getVoucherOrder(FilterInfo filter) {
        StringBuilder orderBy = new StringBuilder();
        String baseDimensionOrderBy = SubLedgerQueryContext.getCurrent()
            .getOrderDimensions().stream()
            .map(orderFieldsMap::get).collect(Collectors.joining(", "));
        orderBy.append(baseDimensionOrderBy);
        Map<String, String> customOrder = (
            (List<DynamicObject>) filter.getOtherEntryFilter().get("customsortentry"))
            .stream()
            .collect(Collectors.toMap(sortRow -> sortRow.getString("fieldcombo"), sortRow -> sortRow.getString("sortcombo")));

        // dc处理
        if (customOrder.containsKey("dc")) {
            orderBy.append(", ").append(voucherOrderFieldsMap.get("dc"))
                .append(" ").append(customOrder.get("dc"));
        }

        // 日期处理
        if (customOrder.containsKey("bizdate")) {
            orderBy.append(", ").append(voucherOrderFieldsMap.get("bizdate"))
                .append(" ").append(customOrder.get("bizdate"));
        }
        if (customOrder.containsKey("bookdate")) {
            orderBy.append(", ").append(voucherOrderFieldsMap.get("bookdate"))
                .append(" ").append(customOrder.get("bookdate"));
        }

        // 凭证字号处理
        orderBy.append(", vouchertype, billno");
        // The chosen direction is appended after billno only, so vouchertype keeps the query's
        // default ascending order.
        if (customOrder.containsKey("billno")) {
            orderBy.append(" ").append(customOrder.get("billno"));
        }

        return orderBy.toString();
    }

    /**
     * Collects the org, book type, period, status, currency, account and extra common conditions
     * into one array for the voucher query.
     */
    private QFilter[] buildVoucherFilter(FilterInfo filter, Long[] orgs) {
        QueryParamRpt qpRpt = new QueryParamRpt(filter);
        qpRpt.setShowAssist(true);
        List<QFilter> list = new ArrayList<>(8);
        list.add(new QFilter("org", "in", orgs));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        int searchType = qpRpt.getSearchType();
        // A search type of 2 means a date range. It selects every period of the report's period
        // type that overlaps the range, so a range that starts partway through one period and ends
        // partway through a later one takes both periods and all those between.
        if (searchType == 2) {
            Date startDate = qpRpt.getStartDate();
            Date endDate = qpRpt.getEndDate();
            QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=", qpRpt.getPeriodType());
            periodFilterBuilder.add("begindate", "<=", endDate);
            periodFilterBuilder.add("enddate", ">=", startDate);
            List<Long> periodPkValueList = QueryServiceHelper.queryPrimaryKeys("bd_period", periodFilterBuilder.toArray(), null, -1).stream()
                .map(x -> (Long) x).collect(Collectors.toList());
            // If no period overlaps the dates, the period condition matches no voucher.
            list.add(new QFilter("period", "in", periodPkValueList));
            if (!periodPkValueList.isEmpty()) {
                qpRpt.setStartPeriod(Collections.min(periodPkValueList));
                qpRpt.setEndPeriod(Collections.max(periodPkValueList));
            }
        } else {
            list.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
            list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        }
        // Only vouchers with bill status B or C are read.
        list.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        // When isSubstractPL is set, vouchers with sourcetype "1" are left out.
        if (qpRpt.isSubstractPL()) {
            list.add(new QFilter("sourcetype", "!=", "1"));
        }
        // The single-currency condition applies only when the report is neither in
        // synthetic-currency mode nor showing all currencies.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        list.add(getAcctF(filter, "entries.account"));
        // The gl_voucher common filter is added only when the FilterInfo holds one.
        Optional.ofNullable(filter.getCommFilter("gl_voucher")).ifPresent(list::add);
        return list.toArray(new QFilter[0]);
    }

    public DataSet build() {
        SubLedgerQueryContext.getCurrent().timer.time("voucher begin.");
        DataSet set = VoucherQueryUtils.queryDataSet(getSelectField(SubLedgerColumnManager::getVoucherSelectors),
            buildVoucherFilter(filterInfo, orgs),
            getVoucherOrder(filterInfo), -1);
        SubLedgerQueryContext.getCurrent().timer.time("voucher done.");
        // Rowtype "2" marks voucher rows; the summary workers decide what to merge by this column,
        // for example YearBalanceSummaryWorker only merges rowtype 4 and 5.
        return set.addField("2", "rowtype");
    }
}
