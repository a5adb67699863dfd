/*
 * Builds the left-hand list of an auxiliary reconciliation report, where each row is one distinct
 * combination of values of the accounting dimensions chosen in the filter's flex items. query
 * stores the filter. dealAssrg gathers each assist group's dimension values from gl_assist_bd and
 * keeps the groups that also have balance data. getAssrgIds collapses them into sorted distinct
 * tuples and fills idsList with the assist group ids behind each tuple. filterDataSet then walks
 * the tuples and idsList by one shared index and drops tuples according to the zero-display flags.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.ACAccountCheckHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 辅助对账报表左边核算维度取值列表构造
 */
public class ACAccountCheckLeftQueryRpt extends AbstractReportListDataPlugin {

	private static final Log LOG = LogFactory.getLog(ACAccountCheckLeftQueryRpt.class);

	/**
	 * Set by query and read by getColumns and the helpers, so getColumns depends on query having
	 * run on this instance.
	 */
	private FilterInfo filterInfo;

	private static final String assistBd = "gl_assist_bd";

    private static final String assType = "asstype";

    /**
     * Holds the column names "v" plus each flex item's property name, in flex item order. It is
     * cleared at the start of dealAssrg and used for sorting, grouping and reading row values.
     */
    private List<String> typeList = new ArrayList<>();


	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {

		try {
			filterInfo = param.getFilter();
			// getAssrgIds fills this with one list of assist group ids per output tuple, in the
			// same order as the returned rows.
			List<List<Long>> idsList = new ArrayList<>();
			DataSet result = dealAssrg(idsList);
			return filterDataSet(result,idsList);

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		ACAccountCheckHelper.createAccountancyTypeColumns(columns == null ? new ArrayList<>() : columns, filterInfo);
		return columns;
	}

	private DataSet dealAssrg(List<List<Long>> idsList) {
		typeList.clear();
		DataSet result = null;
		List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
		for (FilterItemInfo itemInfo : fItemInfos) {
			String propName = itemInfo.getPropName();
			QFilter typeFilter = new QFilter(assType, "=", propName);

			// A non-empty HashSet of selected values limits the dimension to those values; any
			// other value means every non-zero value of that type.
			if (StringUtils.isNotBlank(itemInfo.getValue()) && (itemInfo.getValue() instanceof HashSet && ((HashSet)itemInfo.getValue()).size() > 0)) {
				typeFilter.and(new QFilter("assval", "in", itemInfo.getValue()));
			} else {
				typeFilter.and(new QFilter("assval", "!=", 0));
			}
			// The aliases give each dimension its own column, e.g. property "x" yields columns id
			// and vx.
			String selectFields = "hg id, assval v" + propName;
			DataSet assSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), assistBd, selectFields, typeFilter.toArray(), null);
			if (assSet != null) {
				List<Long> baseIds = new ArrayList<>();
				// Iterates a copy, leaving assSet available for the join below.
				for (Row row : assSet.copy()) {
					baseIds.add(row.getLong("v" + propName));
				}
				DataSet baseData = SubsiDiaryHelper.queryBaseData(propName, baseIds);
				// The inner join drops values that have no matching base data record and keeps
				// only id and the value column.
				assSet = assSet.join(baseData, JoinType.INNER).on("v" + propName ,"baseid").select(new String[]{"id", "v"+ propName}, new String[0]).finish();
			}
			// Joining on id keeps only assist groups that have a value for every dimension seen so
			// far. typeList does not yet hold the current column here, so that column comes from
			// the right side.
			result = result == null ? assSet : result.join(assSet, JoinType.INNER).on("id", "id").select(typeList.toArray(new String[0]),new String[]{"id", "v" + propName}).finish();
			typeList.add("v" + propName);
		}
		// Reached when there are no flex items.
		if (result == null) {
			throw new KDBizException("flexfield item is empty");
		}
		String balanceSel = "assgrp.id assid";
		List<Long> assIds = null;
		//查询在指定条件下对应的余额表有数据的核算维度,用于过滤对应条件不存在余额数据的核算维度,排除对应后续的凭证校验
		DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel, assIds);
		List<String> fileds = getFieldsByDs(result);
		// Keeps only assist groups that have balance rows under the filter.
		result = result.join(balanceData, JoinType.INNER).on("id", "assid").select(fileds.toArray(new String[0])).finish();
		return getAssrgIds(result,idsList);
	}


	/**
	 * Relies on accResult rows and idsList having the same count and order, as getAssrgIds
	 * produces them. With both flags set, a row is dropped when it has no voucher or has a zero
	 * balance, because the later single-flag checks still run on any row the combined check keeps.
	 */
	private DataSet filterDataSet(DataSet accResult,List<List<Long>> idsList) {
		int idsIndex = 0 ;
		List<List<Long>> fValList = new ArrayList<>();
		for (Row row : accResult) {
			List<Long> ids = new ArrayList<>(idsList.get(idsIndex));
			idsIndex++;
			boolean isFilterRow = false;
			if (filterInfo.getBoolean("nodisplayforzero") && filterInfo.getBoolean("balancezero")) {

				if (!SubsiDiaryHelper.isExistVoucher(filterInfo, ids) && isBalanceZero(ids)){
					isFilterRow = true;
				}
			}
			if (!isFilterRow) {
				if (filterInfo.getBoolean("nodisplayforzero")) {
					isFilterRow = !(SubsiDiaryHelper.isExistVoucher(filterInfo, ids));
				}
			}
			if (!isFilterRow) {
				if (filterInfo.getBoolean("balancezero")) {
					isFilterRow = isBalanceZero(ids);
				}
			}
			if (!isFilterRow) {
				fValList.add(getRowData(row));
			}

		}
		accResult = SubsiDiaryHelper.createRows(fValList, filterInfo);
		return accResult;
	}

	/**
	 * Returns false at the first balance row whose endlocal is non-zero, and true when all are
	 * zero or there are no rows. The data set is closed on both paths.
	 */
	private boolean isBalanceZero(List<Long> ids) {
		String balanceSel = "endlocal";
		DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel, ids);
		for (Row row : balanceData) {
			BigDecimal endFor = row.getBigDecimal("endlocal");
			if (!GLUtil.isZero(endFor)){
				balanceData.close();
				return false;
			}
		}
		balanceData.close();

		return true;
	}

	/**
	 * Values are returned in typeList order, which is the column order passed to createRows.
	 */
	private List<Long> getRowData(Row row) {
		List<Long> rowValue = new ArrayList<>(4);
		for (String s : typeList) {
			rowValue.add((Long) row.get(s));
		}
		return rowValue;
	}

	/**
	 * Sorting by every dimension column makes equal tuples adjacent, so consecutive rows form one
	 * group. For example, sorted rows (va,vb,id) (1,2,10), (1,2,11), (1,3,12) give idsList
	 * [[10,11],[12]] and result rows (1,2) and (1,3).
	 */
	private DataSet getAssrgIds(DataSet result,List<List<Long>> idsList) {
		result = result.orderBy(typeList.toArray(new String[0]));

		Iterator<Row> rows = result.copy().iterator();
		List<Long> tempValue = new ArrayList<>(4);
		for (int i = 0; i < typeList.size(); i++) {
			tempValue.add(0L);
		}
		List<Long> ids = new ArrayList<>(2);
		boolean isNotEquals = false;
		while(rows.hasNext()) {
			Row row = rows.next();
			boolean isFilter = false;
			// A row is skipped only when every dimension value is zero; the first non-zero value
			// breaks out of the loop.
			for (int i = 0; i < typeList.size(); i++) {
				if (row.getLong(typeList.get(i)) == 0) {
					if (i == typeList.size() - 1) {
						isFilter = true;
					}
				} else {
					break;
				}
			}
			if (isFilter) {
				continue;
			}
			for (int i = 0; i < typeList.size(); i++) {
				Long typeValue = row.getLong(typeList.get(i));
				// tempValue starts as zeros, but ids is still empty on the first kept row, so no
				// group is closed there.
				if (!typeValue.equals(tempValue.get(i)) && ids.size() > 0) {
					isNotEquals = true;
					List<Long> tempIds = new ArrayList<>(ids);
					idsList.add(tempIds);
					ids.clear();
					ids.add(row.getLong("id"));
					break;
				}
			}
			if (isNotEquals) {
				isNotEquals = false;
			} else {
				ids.add(row.getLong("id"));
			}
			tempValue.clear();
			for (String s : typeList) {
				tempValue.add(row.getLong(s));
			}
		}
		// Closes the last group, which the loop itself never flushes.
		if (!ids.isEmpty()) {
			idsList.add(ids);
		}
		StringBuilder isNoZeroFilterBuilder = new StringBuilder(32);
		boolean first = true;
		for (String s : typeList) {
			if (!first) {
				isNoZeroFilterBuilder.append(" or ");
			} else {
				first = false;
			}
			isNoZeroFilterBuilder.append(s).append(" != 0 ");
		}
		String isNoZeroFilter = isNoZeroFilterBuilder.toString();
		if (StringUtils.isBlank(isNoZeroFilter)) {
			result = result.groupBy(typeList.toArray(new String[0])).finish();
		} else {
			// Keeps only the grouped tuples with at least one non-zero column, for example "va !=
			// 0  or vb != 0 ". This matches the skip rule above, so the row count equals
			// idsList.size(); sorted as above, the rows follow idsList in order.
			result = result.groupBy(typeList.toArray(new String[0])).finish().filter(isNoZeroFilter)
					.orderBy(typeList.toArray(new String[0]));
		}
		// Moves the dimension columns to the end of the field list and keeps their typeList order.
		if (typeList.size() > 0) {
			List<String> allFields = getFieldsByDs(result);
			allFields.removeAll(typeList);
			allFields.addAll(typeList);
			result = result.select(allFields.toArray(new String[0]));
		}
		return result;
	}


	private List<String> getFieldsByDs(DataSet dataSet) {
		List<String> fieldNames = new ArrayList<>(4);
		if (dataSet != null) {
			Field[] fields = dataSet.getRowMeta().getFields();
			for (Field field : fields) {
				fieldNames.add(field.getAlias());
			}
		}
		return fieldNames;
	}

}
