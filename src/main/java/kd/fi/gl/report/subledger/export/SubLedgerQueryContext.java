/*
 * Holds the per-thread state of one subledger export: the filter, the target orgs, the enabled
 * column managers and business workers, the combined row meta, the recyclable row storage, and
 * small Guava caches for currency, unit, voucher type, period, account and exchange-rate lookups.
 * A caller binds a context to its thread with open, and rows and workers then reach it through
 * getCurrent, so open must run before any of them is built. Most getters build their value on
 * first call and keep it for the rest of the export. reset unbinds the context and close releases
 * the account-number data set; neither calls the other.
 */
package kd.fi.gl.report.subledger.export;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.subledger.export.cms.BaseColumnManager;
import kd.fi.gl.report.subledger.export.cms.ForeignCurrencyColumn;
import kd.fi.gl.report.subledger.export.cms.MeasureUnitColumnManager;
import kd.fi.gl.report.subledger.export.cms.OpColumnManager;
import kd.fi.gl.report.subledger.export.cms.ReportCurrencyColumn;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

public class SubLedgerQueryContext implements AutoCloseable {

	private final FilterInfo filterInfo;

	private final QueryStateChart stateChart;

	/**
	 * Built on first getCms call; its order fixes the order of fields in the row meta and of the
	 * dimension fields.
	 */
	private List<SubLedgerColumnManager> cms;

	/**
	 * Built on first getBizWorkers call and then reused, so later changes to debugworker in the
	 * filter have no effect.
	 */
	private List<AbstractWorker<SubLedgerRow, SubLedgerRow>> bizWorkers;

	public Long[] getOrgIDs() {
		return orgIDs;
	}

	/**
	 * target orgs
	 */
	private final Long[] orgIDs;

	public final TimerFactory.Timer timer = TimerFactory.getTimer(getClass());

	/**
	 * Cached by the first getRowMeta call; later calls return the same instance.
	 */
	private RowMeta meta = null;

	/**
	 * Zero means not resolved yet, and getStartPeriod/getEndPeriod then call setQueryPeriod. A
	 * date that matches no period stores -1, which is not zero, so it is not looked up again.
	 */
	private Long startPeriod = 0L, endPeriod = 0L;

	private Map<Long, String> orgNameCache;

	/**
	 * Each of these caches keeps at most the given number of entries, keyed by primary key, and
	 * loads only the listed fields of the entity.
	 */
	private final LoadingCache<Long, DynamicObject> currencyCache =
			getDyoLoadingCache(
					"bd_currency",
					"amtprecision",
					3L);

	private final LoadingCache<Long, DynamicObject> unitCache =
			getDyoLoadingCache(
					"bd_measureunits",
					"precision, precisionaccount",
					3L);

	private final LoadingCache<Long, DynamicObject> vchTypeCache =
			getDyoLoadingCache(
					"gl_vouchertype",
					"name",
					3L);

	private final LoadingCache<Long, DynamicObject> periodCache =
			getDyoLoadingCache(
					"bd_period",
					"enddate, periodnumber",
					20L);

	/**
	 * Maps org id to account master id to a tuple of (number, name, dc); filled by
	 * initAccountCache.
	 */
	private Map<Long, Map<Long, ThreeTuple<String, String, String>>> accountCache;

	/**
	 * Built once by getAccountNumberDS and closed in close.
	 */
	private DataSet accountNumberDS = null;

	/**
	 * Keyed by foreign currency id and holding up to 16 rates. Each rate converts to the filter's
	 * report currency using the rate table of the first org's account book and the end date of the
	 * end period.
	 */
	public final LoadingCache<Long, ExchangeRate> rateCache =
			CacheBuilder.newBuilder()
					.maximumSize(16)
					.build(CacheLoader.from(forCurrency -> {
						ExchangeRate rate = RateServiceHelper.getExchangeRate(
								forCurrency,
								getFilterInfo().getLong("currencyrpt"),
								AccSysUtil.getBookFromAccSys(getOrgIDs()[0], getBookType()).getExrateTableId(),
								getPeriodFromCache(getEndPeriod()).getDate("enddate"));
						// Falls back to the default rate, because a Guava loader may not return
						// null and getUnchecked would throw.
						if (rate == null) {
							rate = RateServiceHelper.getDefaultOne();
						}
						return rate;
					}));

	/**
	 * Maps each org to the start period of its account book; filled by getInitPeriod.
	 */
	private Map<Long, Long> org2InitPeriodMap;

	private final RecyclableRowStorage rowStorage = new RecyclableRowStorage();

	private SubLedgerQueryContext(FilterInfo filterInfo, Long[] orgIDs) {
		this.filterInfo = filterInfo;
		this.stateChart = new QueryStateChart();
		this.orgIDs = orgIDs;
	}

	// region Context singleton operations

	/**
	 * context for per report export
	 */
	private static final ThreadLocal<SubLedgerQueryContext> current =
			new ThreadLocal<>();

	/**
	 * Replaces any context already bound to this thread without closing it.
	 */
	public static SubLedgerQueryContext open(FilterInfo filter, Long[] orgIDs) {
		current.set(new SubLedgerQueryContext(filter, orgIDs));
		return current.get();
	}

	/**
	 * Only clears the thread binding; close must still be called to release the account-number
	 * data set.
	 */
	public static void reset() {
		Optional.ofNullable(current).ifPresent(
				current -> current.set(null));
	}

	public static SubLedgerQueryContext getCurrent() {
		SubLedgerQueryContext context = current.get();
		// The assert only runs with assertions enabled; otherwise a thread with no bound context
		// gets null here.
		assert context != null;
		return context;
	}

	/**
	 * binds the given context to the current thread
	 * @param context context
	 * @return current context
	 */
	@SuppressWarnings("unused")
	public static SubLedgerQueryContext setCurrent(SubLedgerQueryContext context) {
		current.set(context);
		return getCurrent();
	}

	// endregion

	/**
	 * all of the fields
	 *
	 * @return RowMeta
	 */
	public RowMeta getRowMeta() {
		// Concatenates the fields of each enabled column manager in order, then appends rowtype as
		// the last field.
		meta = Optional.ofNullable(meta)
				.orElseGet(() -> {
					List<Field> fields = this.getCms().stream()
							.map(IColumnManager::getFields)
							.reduce(new LinkedList<>(),
									(l1, l2) -> {
										l1.addAll(l2);
										return l1;
									});
					fields.add(new Field("rowtype", DataType.StringType));
					return new RowMeta(fields.toArray(new Field[0]));
				});
		// Runs on every call, not only the first, so the storage is reopened with the meta and a
		// batch size of 1000 each time.
		getRowStorage().openStorage(meta, this.getBatchSize());
		return meta;
	}

	public FilterInfo getFilterInfo() {
		return filterInfo;
	}

	public List<AbstractWorker<SubLedgerRow, SubLedgerRow>> getBizWorkers() {
		if (bizWorkers == null) {
			// Default run order: begin balance, period summary, op voucher, year balance, daily
			// summary, then balance accumulator.
			List<AbstractWorker<SubLedgerRow, SubLedgerRow>> workers =
					Arrays.asList(
							new BeginBalanceWorker(), new PeriodSummaryWorker(),
							new OpColumnManager.OpVoucherWorker(),
							new YearBalanceSummaryWorker(), new DailySummaryWorker(),
							new BalanceAccumulator()
					);
			// just for test & debug
			String debugWorker = filterInfo.getString("debugworker");
			// debugworker holds comma-separated indexes into the list above. For example "0,5"
			// keeps only BeginBalanceWorker and BalanceAccumulator, in that order. A non-numeric
			// entry throws NumberFormatException, and an index outside 0–5 throws
			// IndexOutOfBoundsException.
			if (StringUtils.isNotBlank(debugWorker)) {
				workers = Arrays.stream(debugWorker.split(","))
						.mapToInt(Integer::parseInt)
						.mapToObj(workers::get)
						.collect(Collectors.toList());
			}
			// The final list keeps only workers whose isEnable returns true.
			bizWorkers = workers.stream()
					.filter(AbstractWorker::isEnable)
					.collect(Collectors.toList());
		}
		return bizWorkers;
	}

	public List<SubLedgerColumnManager> getCms() {
		if (cms == null) {
			// Only managers whose enable returns true for the filter are kept, and they stay in
			// this order.
			cms = Stream.of(
					new BaseColumnManager(),
					new OpColumnManager(),
					new ForeignCurrencyColumn(),
					new MeasureUnitColumnManager(),
					new ReportCurrencyColumn()
			).filter(cm -> cm.enable(filterInfo)).collect(Collectors.toList());
		}
		return cms;
	}

	private void setQueryPeriod() {
		// Reads the filter from the context bound to the thread rather than from this instance.
		FilterInfo filterInfo = SubLedgerQueryContext.getCurrent().getFilterInfo();
		// normalize start/end period query params
		if (filterInfo.containProp("searchtype")
				&& "2".equals(filterInfo.getString("searchtype"))) {
			// Date search maps each date to the bd_period of the filter's period type whose begin
			// and end dates enclose it.
			Function<Date, QFilter[]> dateFilterFunction =
					date -> new QFilter[]{
							new QFilter("begindate", "<=", date),
							new QFilter("enddate", ">=", date),
							new QFilter("periodtype", "=",
									filterInfo.getLong("periodtype"))
					};
			DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(
					"bd_period", "id",
					dateFilterFunction.apply(filterInfo.getDate("datebegin")));
			// -1 marks a date with no matching period; the warning below is logged but the query
			// goes on.
			startPeriod = period != null ? period.getLong("id") : -1L;
			period = BusinessDataServiceHelper.loadSingleFromCache(
					"bd_period", "id",
					dateFilterFunction.apply(filterInfo.getDate("dateend")));
			endPeriod = period != null ? period.getLong("id") : -1L;
			if (startPeriod == -1L || endPeriod == -1L) {
				LogFactory.getLog(getClass()).warn("got illegal query periods with selected date.");
			}
		} else {
			// Otherwise the period ids come straight from the filter.
			startPeriod = filterInfo.getLong("startperiod");
			endPeriod = filterInfo.getLong("endperiod");
		}
	}

	public Long getStartPeriod(Long currentOrg) {
		if (startPeriod == 0L) {
			setQueryPeriod();
		}
		Long initPeriod = getInitPeriod(currentOrg);
		// Clamps the start to the org's book start period. For example, start 100 with book start
		// 105 gives 105. An org with no book has book start 0, so its start is unchanged.
		return startPeriod < initPeriod ? initPeriod : startPeriod;
	}

	public Long getEndPeriod() {
		if (endPeriod == 0L) {
			setQueryPeriod();
		}
		return endPeriod;
	}

	public Integer getBatchSize() {
		// do not change it easily
		return 1000;
	}

	public Long getBookType() {
		return filterInfo.getLong("booktype");
	}

	public Long getAcctTable() {
		return filterInfo.getLong("accounttable");
	}

	public QueryStateChart getStateChart() {
		return stateChart;
	}

	@Override
	public void close() {
		// Only the account-number data set is released; the context stays bound to the thread.
		if (accountNumberDS != null) {
			accountNumberDS.close ();
		}
	}

	List<String> getOrderDimensions() {
		// The dimension fields come first, in column manager order, and period is always the last
		// sort key.
		List<String> dimensions = new LinkedList<>();
		for (SubLedgerColumnManager cm : getCms()) {
			cm.addDimensionFields(dimensions);
		}
		dimensions.add("period");
		return dimensions;
	}

	public Map<Long, String> getOrgNameCache() {
		if (orgNameCache == null) {
			// Loads the names of all target orgs with one query on first use.
			orgNameCache = new HashMap<>(8);
			QueryServiceHelper
					.query("bos_org",
							"id, name", new QFilter("id", "in", orgIDs).toArray())
					.forEach(dyo -> orgNameCache.put(dyo.getLong("id"), dyo.getString("name")));
		}
		return orgNameCache;
	}

	public DynamicObject getCurrencyFromCache(Long pk) {
		// Ids of zero or below return null without a lookup. The id must not be null, since the
		// comparison unboxes it.
		if(pk > 0){
			return currencyCache.getUnchecked(pk);
		}
		return null;
	}

	public DynamicObject getUnitFromCache(Long pk) {
		if(pk > 0){
			return unitCache.getUnchecked(pk);
		}
		return null;
	}

	public DynamicObject getVchTypeFromCache(Long pk) {
		if(pk > 0){
			return vchTypeCache.getUnchecked(pk);
		}
		return null;
	}

	public DynamicObject getPeriodFromCache(Long pk) {
		if(pk > 0){
			return periodCache.getUnchecked(pk);
		}
		return null;
	}

	public String getAccountNameFromCache(Long orgID, Long acctMasterID) {
		if (accountCache == null) {
			initAccountCache();
		}
		// orgID must be one of orgIDs, because accountCache.get(orgID) is dereferenced directly.
		// An unknown account gives an empty string.
		return Optional.ofNullable(accountCache.get(orgID).get(acctMasterID))
				.map(tuple -> tuple.item2).orElse("");
	}

	public String getAccountNumberFromCache(Long orgID, Long acctMasterID) {
		if (accountCache == null) {
			initAccountCache();
		}
		return Optional.ofNullable(accountCache.get(orgID).get(acctMasterID))
				.map(tuple -> tuple.item1).orElse("");
	}

	public DataSet getAccountNumberDS() {
		// Built once from the account cache with the columns org2, acctMID2 and accountnumber.
		// Each call returns a copy, so the cached set stays available for later callers and for
		// close.
		if (accountNumberDS == null) {
			initAccountCache();
			RowMeta rowMeta = new RowMeta(
					new String[]{"org2", "acctMID2", "accountnumber"},
					new DataType[]{DataType.LongType, DataType.LongType, DataType.StringType}
			);
			DataSetBuilder builder =
					Algo.create((getClass() + "#getAcctNumberDS"))
							.createDataSetBuilder(rowMeta);
			accountCache.forEach((orgID, midMap) ->
					midMap.forEach((mid, nameNumTuple) ->
							builder.append(new Object[]{orgID, mid, nameNumTuple.item1}))
			);
			accountNumberDS = builder.build();
		}
		return accountNumberDS.copy();
	}

	public String getAccountDcFromCache(Long orgID, Long acctMasterID) {
		if (accountCache == null) {
			initAccountCache();
		}
		// An unknown account gives "1" as its dc.
		return Optional.ofNullable(accountCache.get(orgID).get(acctMasterID))
				.map(tuple -> tuple.item3).orElse("1");
	}

	private void initAccountCache() {
		accountCache = new HashMap<>(4);
		// For each org, loads the accounts of the filter's account table that the org may use and
		// that are valid on the end date of the end period. This calls getEndPeriod, so the query
		// period is resolved first.
		Arrays.stream(orgIDs)
				.forEach(org -> {
					Map<Long, ThreeTuple<String, String, String>> masterID2NumNameMap =
							accountCache.computeIfAbsent(org, k -> new HashMap<>());
					DynamicObject periodDyo = BusinessDataServiceHelper.loadSingleFromCache(
							getEndPeriod(), "bd_period", "begindate, enddate"
					);
					// If the end period cannot be loaded, the org keeps an empty map, and every
					// lookup for it returns the default.
					if (periodDyo == null) {
						return;
					}
					QFilter useRangeF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
					QFilter startPeriodF = new QFilter("startdate", "<=", periodDyo.getDate("enddate")),
							endPeriodF = new QFilter("enddate", ">=", periodDyo.getDate("enddate"));
					QFilter acctTableF = new QFilter("accounttable", "=",
							((DynamicObject) getFilterInfo().getValue("accounttable")).getPkValue());
					String nameField = GLUtil.getAcctNameBySysParam(org);
					// the account name field is chosen by system parameter
					QueryServiceHelper.query(
							getClass() + "#accountCache",
							"bd_accountview", "masterid, number, name, fullname, dc",
							new QFilter[]{useRangeF, startPeriodF, endPeriodF, acctTableF}, null, -1)
							.forEach(accountDyo ->
									masterID2NumNameMap.put(accountDyo.getLong("masterid"),
											new ThreeTuple<>(accountDyo.getString("number"),
													accountDyo.getString(nameField),
													accountDyo.getString("dc"))));
					accountCache.put(org, masterID2NumNameMap);
				});
	}

	private Long getInitPeriod(Long org) {
		// put into cache in object instance
		if (org2InitPeriodMap == null) {
			org2InitPeriodMap = new HashMap<>();
			// Collectors.toMap throws IllegalStateException if two books report the same org. Orgs
			// without a book are absent, and getOrDefault gives them 0.
			org2InitPeriodMap = AccSysUtil.getBookFromAccSys(
					new HashSet<>(Arrays.asList(getOrgIDs())),
					getBookType()).stream().collect(Collectors.toMap(AccountBookInfo::getOrgId, AccountBookInfo::getStartPeriodId));
		}
		return org2InitPeriodMap.getOrDefault(org, 0L);
	}

	/**
	 * for columns' data
	 *
	 * @param entityName entity's query name
	 * @param selectFields data's select fields
	 * @param maximumSize data's maximum size
	 * @return LoadingCache of entity
	 */
	private static LoadingCache<Long, DynamicObject> getDyoLoadingCache(String entityName, String selectFields, long maximumSize) {
		return CacheBuilder.newBuilder()
				.maximumSize(maximumSize)
				.build(getCacheLoader(entityName, selectFields));
	}

	/**
	 * get cache for entity
	 *
	 * @param entityName entity's query name
	 * @param selectFields data's select fields
	 * @return cache loader for entity
	 */
	private static CacheLoader<Long, DynamicObject> getCacheLoader(String entityName, String selectFields) {
		// If loadSingleFromCache returns null for an id, Guava rejects the null and getUnchecked
		// throws.
		return CacheLoader.from(pk -> BusinessDataServiceHelper.loadSingleFromCache(
				pk, entityName, selectFields));
	}

	public RecyclableRowStorage getRowStorage() {
		return rowStorage;
	}

	/**
	 * case-insensitive comparator with nulls first
	 *
	 * @return Comparator for strings
	 */
	public Comparator<Object> getStringComparator() {
		// Sorts nulls first and ignores case otherwise. For example, (null, "a") gives -1, (null,
		// null) gives 0, and ("B", "a") gives a positive value.
		return (o1, o2) -> {
			if (o1 == null) {
				return o2 != null ? -1 : 0;
			}
			if (o2 == null) {
				return 1;
			}
			return o1.toString().compareToIgnoreCase(o2.toString());
		};
	}

	@SuppressWarnings("unused")
	public class QueryStateChart {

		public boolean showQtySummary() {
			return filterInfo.getBoolean("showsumqty");
		}

		public boolean showQty() {
			// Asking for a quantity summary also turns on the quantity columns.
			return filterInfo.getBoolean("showqty") || showQtySummary();
		}

		public boolean queryForeignCurrency() {
			// Foreign currency amounts are used unless the currency filter is exactly
			// "basecurrency".
			return !"basecurrency".equals(
					filterInfo.getString("currency"));
		}

		public boolean showReportCurrency() {
			return filterInfo.getBoolean("showrpt");
		}

		public boolean showOpAccount() {
			return filterInfo.getBoolean("showopaccount");
		}

		public boolean showDailySummary() {
			return filterInfo.getBoolean("showdailysum");
		}

	}
}
