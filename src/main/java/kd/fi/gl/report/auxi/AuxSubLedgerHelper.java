/*
 * Builds the column list for the auxiliary sub-ledger report: a frozen organisation column comes
 * first, then one or two frozen columns for each auxiliary type, then the caller's columns
 * unchanged. Each auxiliary type is a pair of a caption (t1) and an optional entity spec (t2).
 * Field names follow list position.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;

public class AuxSubLedgerHelper extends ReportHelper {

	/**
	 * Each entry is a caption and an entity spec, which may be null; the spec is an entity id,
	 * optionally followed by comma-separated parts.
	 */
	private List<Tuple2<String, String>> assTypenameList;

	private static LocaleString getASS_NUMBER() {
		return new LocaleString(ResManager.loadKDString("项目编码", "AuxSubLedgerHelper_0", "fi-gl-report"));
	}

	private static LocaleString getOrg_NUMBER() {
		return new LocaleString(ResManager.loadKDString("核算组织", "AuxSubLedgerHelper_1", "fi-gl-report"));
	}

	public AuxSubLedgerHelper(MulOrgQPRpt param, List<Tuple2<String, String>> assTypenameList) {
		super(param);
		this.assTypenameList = assTypenameList;
	}

	@Override
	public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
		List<AbstractReportColumn> list = new ArrayList<>();
		ReportColumn column = createColumn(getOrg_NUMBER(), "org", "basedata");// 核算组织
		column.setEntityId("bos_org");
		column.setFreeze(true);
		list.add(column);
		for (int i = 0; i < assTypenameList.size(); i++) {
			// Position 0 maps to "assval" and position 2 to "assval2", so the names must match the
			// query's field names in the same order.
			String assVal = i == 0 ? "assval" : "assval" + i;
			String assValName = i == 0 ? "assvalname" : "assvalname" + i;
			String entityId = assTypenameList.get(i).t2;
			if (entityId != null) {
				// entity id, optionally followed by the property(ies) to display, comma separated
				String[] splitArray = entityId.split(",");
				// A spec such as "E" or "E,name" gives one column that shows the name, captioned
				// with the plain type caption.
				if (splitArray.length == 1 || (splitArray.length == 2 && "name".equals(splitArray[1]))) {
					column = createColumn(new LocaleString(assTypenameList.get(i).t1), assVal, "basedata");
					column.setEntityId(splitArray[0]);
					column.setDisplayProp("name");
				} else {
					// Two parts with a second part other than "name", such as "E,number", give a
					// single number column captioned "<type>编码".
					if (splitArray.length == 2) {
						column = createColumn(
								new LocaleString(
										String.format(ResManager.loadKDString("%s编码", "AuxSubLedgerHelper_2", "fi-gl-report"),
												assTypenameList.get(i).t1)),
								assVal, "basedata");
						column.setEntityId(splitArray[0]);
						column.setDisplayProp("number");
					} else {
						// Three or more parts give two columns: this number column is added first,
						// and then a name column that reads the name of the same assVal base data
						// under the assValName field.
						column = createColumn(
								new LocaleString(
										String.format(ResManager.loadKDString("%s编码", "AuxSubLedgerHelper_2", "fi-gl-report"),
												assTypenameList.get(i).t1)),
								assVal, "basedata");
						column.setEntityId(splitArray[0]);
						column.setDisplayProp("number");
						column.setFreeze(true);
						list.add(column);

						column = ReportColumn.createBaseDataPropColumn(assValName, assVal, "name");
						column.setCaption(new LocaleString(assTypenameList.get(i).t1));

					}
				}
				// This freezes and adds whichever column the branch left in column, which in the
				// three-part case is the name column.
				column.setFreeze(true);
				list.add(column);
			} else {
				// With no entity spec, the auxiliary value is shown as plain text.
				column = createColumn(new LocaleString(assTypenameList.get(i).t1), assVal, "text");
				column.setFreeze(true);
				list.add(column);
			}

		}
		list.addAll(columns);
		return list;
	}

}
