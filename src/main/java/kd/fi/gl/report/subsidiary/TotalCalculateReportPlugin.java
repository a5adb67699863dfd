/*
 * Runs a report as two batches that share state through a distributed cache. queryBatchBy yields
 * two one-row batches flagged false then true; each call to query loads or creates the context
 * stored under the batch cache id, runs either the detail or the total step, then writes the
 * context back. The detail batch runs the detail query and, on export or when the detail holds
 * fewer rows than its limit, unions the total computed from the detail, so the total batch returns
 * nothing. Otherwise the total batch computes the total without the detail data, using the row
 * layout cached by the detail batch.
 */
package kd.fi.gl.report.subsidiary;

import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 分两批查询：明细批次与总合计批次
 * 明细批次把查询上下文放入分布式缓存，总合计批次从缓存中读取上下文计算总合计
 */
public abstract class TotalCalculateReportPlugin<T> extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(TotalCalculateReportPlugin.class);
    /**
     * Context keys scoped by this class name; the row-meta key holds a cache id in the stored
     * context and is swapped for the RowMeta itself just before the total query runs.
     */
    private final static Prop Key_isTotalCalculateWithDetailDS = new Prop(TotalCalculateReportPlugin.class.getName(), "needTotalBatch");
    private final static Prop Key_selectObject = new Prop(TotalCalculateReportPlugin.class.getName(), "selectObject");
    protected final static Prop Key_detailRowMeta = new Prop(TotalCalculateReportPlugin.class.getName(), "detailRowMeta");

    private final DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.report);
    private final DetailQuery<T> detailQuery;
    private final TotalQuery<T> totalQuery;
    private Context context;
    private T selectedObj;
    private ReportQueryParam queryParam;

    protected TotalCalculateReportPlugin(DetailQuery<T> detailQuery, TotalQuery<T> totalQuery) {
        this.detailQuery = detailQuery;
        this.totalQuery = totalQuery;
    }

    private DataSet result = GLUtil.getEmptyDS(this.getClass());
    private QueryStateChart stateChart = null;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        this.queryParam = queryParam;
        this.selectedObj = (T) selectedObj;
        beforeQuery();
        result = query();
        afterQuery();
        return result;
    }

    private void beforeQuery() {
        // Each batch holds a single row, and its first column is the totalRow flag built in
        // queryBatchBy.
        Boolean isTotalRow = ((Row) queryParam.byBatchInfo().getCurrentBatchRows().get(0)).getBoolean(0);
        String queryID = findQueryID(queryParam);
        // A missing context is fatal only for the total batch, which cannot compute without the
        // detail batch's state; the detail batch starts from an empty one.
        context = Optional.ofNullable(distributeCache.get(queryID)).map(contextJson -> new Context(JsonObjectAdapter.fromJson(contextJson).getSource()))
                .orElseGet(() -> {
                    if (isTotalRow) {
                        throw new KDBizException(ResManager.loadKDString("报表数据缓存已经失效，请重新刷新页面。", "TotalCalculateReportPlugin_0", GLApp.instance.reportModule()));
                    } else {
                        return new Context();
                    }
                });

        // The selection object may be absent on a call, so it is saved in the context when given
        // and restored from it otherwise.
        if (selectedObj != null) {
            context.registerContext(Key_selectObject, selectedObj);
        } else {
            selectedObj = context.query(Key_selectObject);
        }

        Boolean isCalculateTotalWithDetailDS = SubsiDiaryHelper.isExport(queryParam.getFilter()) ||
                (Boolean) Optional.ofNullable(context.query(Key_isTotalCalculateWithDetailDS)).orElse(false);

        stateChart = new QueryStateChart(isTotalRow, isCalculateTotalWithDetailDS);
    }


    private DataSet query() {
        if (stateChart.isTotalQuery) {
            if (stateChart.isCalculateTotalWithDetailDS) {
                // The total was already appended to the detail rows in the detail batch.
                return GLUtil.getEmptyDS(this.getClass());
            }
            String rowMetaDSCacheID = context.query(Key_detailRowMeta);
            RowMeta detailRowMeta = Algo.getCacheDataSet(rowMetaDSCacheID).getRowMeta();
            context.registerContext(Key_detailRowMeta, detailRowMeta);
            return totalQuery.query(queryParam, selectedObj, context);
        } else {
            DataSet detail = detailQuery.query(queryParam, selectedObj, context);

            // For example, 800 detail rows against a limit of 1000 switch to computing the total
            // from the detail set.
            if (detailQuery.getDetailDsSize() < detailQuery.getDetailLimit()) {
                stateChart.isCalculateTotalWithDetailDS = true;
            }

            if (stateChart.isCalculateTotalWithDetailDS) {
                // The union relies on the total set having the same columns as the detail, which
                // the total query's reshaping provides.
                detail = detail.union(totalQuery.query(queryParam, selectedObj, detail, context));
            }
            return detail;
        }
    }

    /**
     * 缓存结果集rowmeta
     * 看是否需要通过结果集计算总合计
     */
    private void afterQuery() {
        // An empty dataset with the result's row meta is cached so the layout can reach the next
        // batch by cache id, since the context is stored as JSON.
        CachedDataSet cache = Algo.create(this.getClass().getName() + "#rowMetaCache").createDataSetBuilder(result.getRowMeta()).build().cache(CacheHint.getDefault());
        context.registerContext(Key_detailRowMeta, cache.getCacheId());
        context.registerContext(Key_isTotalCalculateWithDetailDS, stateChart.isCalculateTotalWithDetailDS);
        distributeCache.put(findQueryID(queryParam), JsonObjectAdapter.fromContext(context).toJsonStr());
    }

    private String findQueryID(ReportQueryParam queryParam) {
        return queryParam.byBatchInfo().getBatchBy().getCacheId() + "#queryID";
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("totalRow", DataType.BooleanType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        batchByDSBuilder.append(new Object[]{false});
        batchByDSBuilder.append(new Object[]{true});
        // One row per batch makes the false row and the true row separate batches.
        queryParam.byBatchInfo().setCountPerBatch(1);
        return batchByDSBuilder.build();
    }

    /**
     * Both flags are set in beforeQuery, except that the detail step may switch the second one to
     * true.
     */
    private static class QueryStateChart {
        protected Boolean isTotalQuery;
        protected Boolean isCalculateTotalWithDetailDS;

        protected QueryStateChart(Boolean isTotalRow, Boolean isCalculateTotalWithDetailDS) {
            this.isTotalQuery = isTotalRow;
            this.isCalculateTotalWithDetailDS = isCalculateTotalWithDetailDS;
        }
    }
}
