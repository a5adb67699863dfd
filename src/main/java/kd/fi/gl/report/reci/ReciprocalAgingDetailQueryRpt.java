/*
 * Builds the reciprocal aging detail report from the filter's accounts, book type, period type,
 * booked date and aging ranges. Balance rows are narrowed by the assist-group set when one is
 * built. Each row is then given an age sort key and a region label from generated case
 * expressions, and a left join adds voucher data. One subtotal row per currency, age sort and
 * region is appended, then one total row per currency. Detail, subtotal and total rows carry row
 * type 4, 5 and 6, and all of them share the SELECTARRAY column order so the unions line up.
 */
package kd.fi.gl.report.reci;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.AgingScheduleRightPlugin;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.GLUtil;

public class ReciprocalAgingDetailQueryRpt extends AgingScheduleRightPlugin {

	/**
	 * Wraps the localized label for the business-number column in a LocaleString.
	 */
	private static LocaleString getBizNum() {
		return new LocaleString(
				ResManager.loadKDString("业务编号", 
				"AgingScheduleRightPlugin_7", "fi-gl-report", 
				new Object[0]));
	}
	
	
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
	        FilterInfo filterInfo = param.getFilter();
	        // At least one account must be selected, because the first one is passed to init
	        // below.
	        DynamicObjectCollection accts = filterInfo.getDynamicObjectCollection("account");
	        DynamicObject booktype = filterInfo.getDynamicObject("booktype");
	        DynamicObject periodtype = filterInfo.getDynamicObject("periodtype");
	        Date bookeddate = filterInfo.getDate("bookeddate");
	        FilterItemInfo info = filterInfo.getFilterItem("agingrange");
	        // The aging range value is a map keyed by the strings "true" and "false". Each holds a
	        // JSON array of {item1, item2} ranges, which queryRecord reads as overdue and
	        // not-yet-due buckets.
	        Map<String,JSONArray> agingRangeMap =((Map<String,JSONArray>)info.getValue());
	        
	        // Runs before the inherited queries below, which are called only after it.
	        this.init(param, accts.get(0), "gl_rpt_agingschedule");
	        DataSet record = queryReciprocalBal(filterInfo);
	        DataSet assistDataSet = queryAssistGroupSet();
	        
	        if (assistDataSet != null) {
	            // The inner join keeps only balance rows whose assgrp is in the assist set, and
	            // the select keeps only the balance columns.
	            record = record.join(assistDataSet, JoinType.INNER).on("assgrp", "assisthg").select(ReportUtils.getDataSetCols(record).toArray(new String[0])).finish();
	        }
	        
	        record= queryRecord(record,agingRangeMap);
	        // The period limit is the period that contains the booked date for the chosen period
	        // type.
	        List<QFilter> filters = getQFilter(qParam.getChildOrg(),booktype,bookeddate,periodtype.getLong("id"));
	        DataSet voucher = queryVoucher(filters.toArray(new QFilter[0]));
	        
	        // A left join, so rows with no matching voucher keep null id, vouchernumber and
	        // period.
	        record = record.leftJoin(voucher).on("voucherid", "id")
	        		.select(ReportUtils.getDataSetCols(record).toArray(new String[0]), 
	        				ReportUtils.getDataSetCols(voucher).toArray(new String[0])).finish();
	        // record is used again after this call, so the subtotal is built from a copy.
	        DataSet subTotalSet = subTotalDataset(record.copy());
	        
	        record = record.union(subTotalSet).orderBy(new String[]{"currencyfor","agesort","age desc"});
	        // totalDataset drops rows with a null voucherid, so the subtotal rows added just above
	        // are not counted twice in the total.
	        DataSet totalSet = totalDataset(record.copy());
	        record = record.union(totalSet);
	       
			return record;
	}
	
	@Override
	protected DataSet queryAssistGroupSet() {
		// Returns the assist group ids (hg) that satisfy every assist type in assistMap. It
		// returns null when no type has values, and the caller then skips the join.
		DataSet ds = null;
        String selectFields = "hg assisthg";
        boolean isQuery = false;

        // 有取值的辅助项排在前面，未取值的排在后面
        LinkedList<String> list = new LinkedList<>();
        // Types with values go to the front and empty types to the back, so the first dataset is
        // always a positive match that later joins can narrow.
        for (Map.Entry<String, HashSet<Long>> entry : assistMap.entrySet()) {
            String flexfield = entry.getKey();
            Set<Long> value = entry.getValue();
            if (value == null || value.size() == 0) {
                list.addLast(flexfield);
            } else {
                isQuery = true;
                list.addFirst(flexfield);
            }
        }

        if (isQuery) {
            for (String flexfield : list) {
                QFilter filter;
                Set<Long> value = assistMap.get(flexfield);
                if (value != null && value.size() != 0) {
                    filter = (new QFilter("asstype", "=", flexfield)).and("assval", "in", value);
                } else {
                    filter = new QFilter("asstype", "=", flexfield);
                    // This alias is not reset, which works only because every later entry is also
                    // an empty type, thanks to the ordering above.
                    selectFields = "hg assisthg1";
                }

                DataSet bdDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryAssistSet", "gl_assist_bd", selectFields, filter.toArray(), null);
                if (ds == null) {
                    ds = bdDs;
                } else {
                    if (value != null && value.size() != 0) {
                        // A valued type narrows the set to groups that also match its values.
                        ds = ds.join(bdDs, JoinType.INNER).on("assisthg", "assisthg").select(new String[]{"assisthg"}).finish();
                    } else {
                        // An empty type acts as an anti-join: groups that have any row of this
                        // assist type are removed.
                        ds = ds.leftJoin(bdDs).on("assisthg", "assisthg1").select(new String[]{"assisthg", "assisthg1"}).finish().filter("assisthg1 is null").select("assisthg");
                    }
                }
            }
        }

        return ds;
	}
	
	private static final String REGION = "region";
	private static final String ROWTYPE = "rowtype";
	private static final String AGESORT = "agesort";
	private static final String CURRENCYFIELD = "currencyfor";
	private static final String AMOUNTBALFOR = "amountbalfor";
	/**
	 * Renames balance columns to report names and classifies each row by age. Overdue ("true")
	 * branches come before not-yet-due ("false") branches, so when ranges overlap the first
	 * matching WHEN wins.
	 */
	private DataSet queryRecord(DataSet dt,Map<String,JSONArray> agingRangeMap) {
		dt = dt.select("bizdate,voucherid,description,assgrp,currencyid currencyfor,expiredate deadlinedate,"
				+ "baltotal amountbalfor, diffday age,biznum,accountid");
		
		StringBuilder agesortCaseWhen = new StringBuilder("bizdate,voucherid,description,assgrp,currencyfor,deadlinedate,"
				+ "amountbalfor,age,biznum,accountid, case");
		StringBuilder regionCaseWhen = new StringBuilder(", case");
		JSONArray list = agingRangeMap.get("true");
		StringBuilder filterStr = new StringBuilder();
		buildCaseWhen(list,agesortCaseWhen,false,true);
		buildCaseWhen(list,regionCaseWhen,true,true);
		buildFilter(list,filterStr,true);
		
		list = agingRangeMap.get("false");		
		buildCaseWhen(list,agesortCaseWhen,false,false);
		buildCaseWhen(list,regionCaseWhen,true,false);
		buildFilter(list,filterStr,false);
		agesortCaseWhen.append(" end as agesort ");
		regionCaseWhen.append(" end as region ");

		// filterStr starts with " or", and substring(3) removes it. For example, " or ( age >= 1
		// and age <= 30 ) " becomes "( age >= 1 and age <= 30 ) ". An empty string means no
		// ranges, so no rows are filtered out.
		if(filterStr.length()>3)dt=dt.filter(filterStr.substring(3));//去掉or
		String sb = agesortCaseWhen.append(regionCaseWhen).toString();
		dt =dt.select(sb);
		// Row type 4 marks detail rows, as opposed to 5 for subtotals and 6 for totals.
		dt = dt.addField("4", ROWTYPE);
		
		return dt;
	}
	
	/**
	 * Appends WHEN branches that yield either the numeric sort key or the quoted region label.
	 * With no ranges it falls back to one default branch: age >= 1 maps to 1 / '0-', and age <= 0
	 * maps to 0 / '-0'.
	 */
	private void buildCaseWhen(JSONArray list, StringBuilder caseWhen,boolean isRegion,boolean isOverDue){
		if (list == null || list.size() <= 0){
			if (isOverDue) {
				caseWhen.append(" when age >= ").append(" 1 ");
				if (isRegion) caseWhen.append(" then ").append("'0-'");
				else caseWhen.append(" then ").append("1");
			}else{
				caseWhen.append(" when age <= ").append(" 0 ");
				if (isRegion) caseWhen.append(" then ").append("'-0'");
				else caseWhen.append(" then ").append(" 0 ");
			}
		}else{
			for (Object tuple : list) {
		        JSONObject obj = (JSONObject)tuple;
		        Integer item1 = obj.getInteger("item1");
		        Integer item2 = obj.getInteger("item2");
		        // item2 must be present, and 0 means the range has no second bound. For example,
		        // {item1:91, item2:0} overdue gives "when age >= 91 then '91-'".
		        String region = item2==0?"":item2+"";
		        region = "'"+item1+"-"+region+"'";
		        region = isRegion?region:item1.toString();
		        if (isOverDue){
		        	// For example, overdue {item1:31, item2:60} gives "when age >= 31 and age <=
		        	// 60 then '31-60'" for the region and "then 31" for agesort.
		        	caseWhen.append(" when age >= ").append(item1);
			        if (item2!=0) caseWhen.append(" and age <= ").append(item2);
			        caseWhen.append(" then ").append(region);
		        }else{
		        	// Not-yet-due ranges reverse the comparisons. For example, {item1:0,
		        	// item2:-30} gives "when age <= 0 and age >= -30".
		        	caseWhen.append(" when age <= ").append(item1);
			        if (item2!=0) caseWhen.append(" and age >= ").append(item2);
			        caseWhen.append(" then ").append(region);
		        }
		    }
		}
	}
	
	/**
	 * Uses the same bounds as buildCaseWhen, but a null list adds nothing here rather than a
	 * default range.
	 */
	private void buildFilter(JSONArray list,StringBuilder filterStr,boolean isOverDue){
		if (list != null){
			for (Object tuple : list) {
		        JSONObject obj = (JSONObject)tuple;
		        Integer item1 = obj.getInteger("item1");
		        Integer item2 = obj.getInteger("item2");
		        if(isOverDue){
		        	filterStr.append(" or ( age >= ").append(item1);
			        if (item2!=0) filterStr.append(" and age <= ").append(item2);
			        filterStr.append(" ) ");
		        }else{
		        	filterStr.append(" or ( age <= ").append(item1);
			        if (item2!=0) filterStr.append(" and age >= ").append(item2);
			        filterStr.append(" ) ");
		        }
		    }
		}
	}
	
	/**
	 * Builds the voucher filters: organizations in childOrg, the given book type, and periods up
	 * to the booked date's period.
	 */
	private List<QFilter> getQFilter(Set<Long> childOrg,DynamicObject booktype
			,Date bookeddate,Long periodtype){
		QFilter qorg = new QFilter("org", "in", childOrg);
	    QFilter qbooktype = new QFilter("booktype", "=", booktype.getPkValue());
	    DynamicObject bookedPeriod = GLUtil.getPeriodByDate(bookeddate, periodtype);
	    QFilter qperiod = new QFilter("period", "<=", bookedPeriod.get("id"));
	    List<QFilter> filters = new ArrayList<>();
        filters.add(qorg);
        filters.add(qbooktype);
        filters.add(qperiod);
        return filters;
	}
	
	private DataSet queryVoucher(QFilter[] filters) {	
		String selectField = "id,vouchertype.name typename,billno,period";
		DataSet dt = QueryServiceHelper.queryDataSet("gl_reciprocal_queryvoucher",
				"gl_voucher", selectField, filters, null);
		// vouchernumber is the voucher type name, a space, and the bill number.
		dt = dt.select(new String[] {"id","typename+' '+billno vouchernumber","period"});
	    return dt;
	}
	
	/**
	 * The shared column order for detail, subtotal and total rows. The detail rows already come
	 * out of queryRecord and the voucher join in this order.
	 */
	private static  String[] SELECTARRAY = new String[] {
			"bizdate",
			"voucherid",
			"description",
			"assgrp",
			"currencyfor",
			"deadlinedate",
			"amountbalfor",
			"age",
			"biznum",	
			"accountid",		
			"agesort",
			"region",
			"rowtype",
			"id",
			"vouchernumber",
			"period",
			};
	/**
	 * Sums amountbalfor per currency, age sort and region. Every column without an aggregate is
	 * filled with null, and row type is set to 5.
	 */
	private DataSet subTotalDataset(DataSet dataset) {
			
		DataSet sum = dataset.select(new String[] {
				AMOUNTBALFOR,
				CURRENCYFIELD,
				AGESORT,
				REGION,
		}).groupBy(new String[]{
				CURRENCYFIELD,
				AGESORT,
				REGION,
		}).sum(AMOUNTBALFOR).finish();
		
		DataSet total = sum.addNullField(new String[]{
				"period",
				"bizdate",	
				"voucherid",
				"assgrp",
				"deadlinedate",
				"vouchernumber",
				"id",
				"age",
				"biznum",
				"accountid",
				})
				.addField("5",ROWTYPE)
				.addField(
						String.format(ResManager.loadKDString("%1$s小计%2$s",
								"ReciprocalAgingDetailQueryRpt_0", 
								"fi-gl-report", new Object[0]),
								"region+'","'"),
				"description");
		
		return total.select(SELECTARRAY);
	}
	
	/**
	 * Sums amountbalfor per currency over detail rows only, since subtotal rows have a null
	 * voucherid, and marks the result with row type 6.
	 */
	private DataSet totalDataset(DataSet dataset) {
		
		DataSet sum = dataset.filter("voucherid !=null")
				.select(new String[] {
						AMOUNTBALFOR,
						CURRENCYFIELD,
		}).groupBy(new String[]{
				CURRENCYFIELD,				
		}).sum(AMOUNTBALFOR).finish();
		
		DataSet total = sum.addNullField(new String[]{
				"period",
				"bizdate",	
				"voucherid",
				"assgrp",				
				"deadlinedate",
				"vouchernumber",
				"id",
				"age",
				AGESORT,
				REGION,
				"biznum",
				"accountid",
				})
				.addField("6",ROWTYPE)
				.addField(
						String.format(ResManager.loadKDString("%1$s合计%2$s",
								"ReciprocalAgingDetailQueryRpt_1", 
								"fi-gl-report", new Object[0]),																
								"'","'"),
				"description");
		return total.select(SELECTARRAY);
	}
	
    @Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		// Returns the columns unchanged.
		return columns;
	}

}
