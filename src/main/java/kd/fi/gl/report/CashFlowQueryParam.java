package kd.fi.gl.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * The parsed filter of the cash-flow query report ("gl_rpt_cashflow"). Besides the keys of
 * {@link MulOrgQPRpt} (org and the orgs below it, booktype, periodtype, startperiod, endperiod,
 * searchtype "2" with datebegin and dateend, showorg, showassist) it reads queryfrominit: the
 * query then starts at the book's first period. A date range is turned into the periods holding
 * its dates, so the start and end periods always hold the queried range; a period range is turned
 * into the dates of its periods, so the dates always bound it.
 */
public class CashFlowQueryParam extends MulOrgQPRpt {

    private static final long serialVersionUID = 1L;

    private final boolean queryFromInit;
    private final Date dateBegin;
    private final Date dateEnd;

    public CashFlowQueryParam(FilterInfo filter, String reportEntity) {
        super(filter, reportEntity);
        this.queryFromInit = filter.getBoolean("queryfrominit");
        boolean byDate = getSearchType() == 2;
        if (byDate) {
            setStartPeriod(periodOf(getStartDate()));
            setEndPeriod(periodOf(getEndDate()));
        }
        if (queryFromInit) {
            setStartPeriod(bookStartPeriod());
        }
        if (getStartPeriod() > getEndPeriod()) {
            throw new KDBizException(ResManager.loadKDString("开始期间不能晚于结束期间。", "CashFlowQueryParam_0",
                    "fi-gl-report"));
        }
        this.dateBegin = byDate && !queryFromInit ? getStartDate() : periodDate(getStartPeriod(), "begindate");
        this.dateEnd = byDate ? getEndDate() : periodDate(getEndPeriod(), "enddate");
    }

    private long periodOf(Date date) {
        DynamicObject period = date == null ? null : GLUtil.getPeriodByDate(date, getPeriodType());
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("查询日期不在任何会计期间内。", "CashFlowQueryParam_1",
                    "fi-gl-report"));
        }
        return period.getLong("id");
    }

    private static Date periodDate(long periodId, String field) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("会计期间不存在。", "CashFlowQueryParam_2",
                    "fi-gl-report"));
        }
        return period.getDate(field);
    }

    /**
     * The earliest first period of the queried orgs' books.
     */
    private long bookStartPeriod() {
        long start = 0L;
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "startperiod", new QFilter[] {
            new QFilter("org", "in", getAllEntityOrgs()), new QFilter("booktype", "=", getBookType())})) {
            long period = book.getLong("startperiod");
            start = start == 0L || period < start ? period : start;
        }
        if (start == 0L) {
            throw new KDBizException(ResManager.loadKDString("所选组织没有该类型的账簿。", "CashFlowQueryParam_3",
                    "fi-gl-report"));
        }
        return start;
    }

    /** The first period of the query. */
    public long getPeriodIdByQueryType() {
        return getStartPeriod();
    }

    /** The last period of the query. */
    public long getPeriodEndIdByQueryType() {
        return getEndPeriod();
    }

    /** Whether the query runs from the book's first period; only year (cumulative) amounts are shown. */
    public boolean isQueryFromInit() {
        return queryFromInit;
    }

    /** The first day of the query: the chosen start date, or the start period's first day. */
    public Date getDateBegin() {
        return dateBegin;
    }

    /** The last day of the query: the chosen end date, or the end period's last day. */
    public Date getDateEnd() {
        return dateEnd;
    }
}
