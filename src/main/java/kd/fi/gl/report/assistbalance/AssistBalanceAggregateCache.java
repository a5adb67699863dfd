/*
 * Buffers raw balance rows and merges rows with equal assist values, org, account, currency, unit,
 * period, end period and debit side, keeping one row per combination. push merges into a matching
 * row, refuses new combinations once the capacity of 100000 is reached, and otherwise indexes and
 * stores the row. listRowsAndClear returns the stored rows and empties the index.
 */
package kd.fi.gl.report.assistbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 辅助余额原始行数据接收器
 * 用来实现按照指定的条件进行合并
 * 接收的行中，如果条件相同的，则进行合并
 * 如果超过buffer的容量，则拒收
 *
 */
public class AssistBalanceAggregateCache {

    private final static Log LOG = LogFactory.getLog(AssistBalanceAggregateCache.class);

    //缓存容量
    private final static int CAPCITY = 100000;

    //缓存数据
    private List<RawBalanceRow> _data = new ArrayList<>(CAPCITY);

    //多字段缓存索引，用来查找相同条件的行
    private MultiIndexTreeCache<RawBalanceRow> indexCache = new MultiIndexTreeCache(
            "AssistBalanceAggregateCache", Integer.MAX_VALUE);

    /**
     * Counts pushes merged into an existing row; _outLimitTimes counts pushes that were refused.
     */
    private int _mergeTimes = 0;

    private int _outLimitTimes = 0;

    /**
     * 将原始余额行信息放入缓存，如果满了就不在接收
     *
     * @param rawBalanceRow 原始余额行
     * @return 是否被接收
     */
    public boolean push(RawBalanceRow rawBalanceRow) {

        // 借方余额为1，否则为0
        int realDC = rawBalanceRow.debitlocal.subtract(rawBalanceRow.creditlocal).compareTo(BigDecimal.ZERO) > 0 ? 1 : 0;

        // The debit flag is part of the key, so net-debit and other rows never merge, e.g. debit
        // 100 credit 40 gives 1, debit 40 credit 40 gives 0.
        Object[] indexParams = new Object[]{
                rawBalanceRow.assistValues,
                rawBalanceRow.orgId,
                rawBalanceRow.accMid,
                rawBalanceRow.currencyId,
                rawBalanceRow.measureUnitId,
                rawBalanceRow.period,
                rawBalanceRow.endPeriod,
                realDC
        };

        //检查缓存，如果相同条件，则进行合并
        RawBalanceRow existRow = indexCache.retrieval(indexParams);
        if (null != existRow) {
            existRow.merge(rawBalanceRow);
            _mergeTimes++;
            return true;
        }

        //如果缓存超出容量，则拒绝
        if (indexCache.getSize() >= CAPCITY) {
            //拒绝增加，减少内存开销
            _outLimitTimes++;
            return false;
        }

        //增加到缓存中
        indexCache.addData(rawBalanceRow, indexParams);
        _data.add(rawBalanceRow);

        return true;

    }

    /**
     * 返回缓存中的行数据，并清空索引
     *
     * @return 缓存中的行数据
     */
    public Collection<RawBalanceRow> listRowsAndClear() {

        try {

            if (DebugTrace.enable()) {
                for (RawBalanceRow rawRow : _data) {
                    LOG.info("AssistBalanceAggregateCache aggregated row: {}", rawRow);
                }
            }

            // Only the index is cleared; the returned collection is the _data list itself, so
            // later pushes append to it.
            return _data;
        }finally {
            indexCache.clearAll();
        }


    }

    public int getMergeTimes() {
        return _mergeTimes;
    }

    public int getOutLimitTimes() {
        return _outLimitTimes;
    }
}
