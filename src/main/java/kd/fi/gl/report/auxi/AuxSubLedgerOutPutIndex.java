/*
 * Finds the row-meta positions of the org field and each auxiliary value column. It then puts org
 * ascending, each auxiliary value with direction -1, and then the account ascending ahead of the
 * group and sort indexes inherited from the base sub-ledger index. initIndex must run before
 * initOrderIndex, because the latter reads orgIndex and assistValIndexes.
 */
package kd.fi.gl.report.auxi;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.subledger.SubLedgerOutPutIndex;

public class AuxSubLedgerOutPutIndex extends SubLedgerOutPutIndex {

	private List<String> assistValCols;
	private int orgIndex;
	private int[] assistValIndexes;

	public AuxSubLedgerOutPutIndex(AuxSubLedgerReportQuery reportQuery, List<String> assistValCols) {
		super(reportQuery);
		this.assistValCols = assistValCols;
		initIndex();
		initOrderIndex();
	}

	private void initOrderIndex() {
		Set<String> defList = new LinkedHashSet<>(4);

		// Entries have the form "index|direction".
		defList.add(String.valueOf(orgIndex) + "|1");

		for (int index : assistValIndexes) {
			defList.add(String.valueOf(index) + "|-1");
		}

		defList.add(String.valueOf(super.getAccountIndex()) + "|1");

		int[] grpIndexes = super.getGrpIndexes();
		// The set drops an inherited group entry only when its whole string, direction included,
		// already appears among the leading entries.
		Set<String> grpList = new LinkedHashSet<>(defList);// 插入到最前

		for (int grpIndex : grpIndexes) {
			grpList.add(String.valueOf(grpIndex) + "|1");// 升序
		}
		// Only the part before "|" is kept, so "5|-1" becomes 5.
		super.setGrpIndexes(grpList.stream().mapToInt(x -> Integer.parseInt(x.split("\\|")[0])).toArray());
		List<String> orderIndexes = super.getOrderIndexes();

		// A list keeps duplicates, so an inherited order entry that equals a leading entry appears
		// twice.
		List<String> orderList = new LinkedList<>(defList);// 插入到最前

		for (String orderIndex : orderIndexes) {
			orderList.add(orderIndex);
		}

		super.setOrderIndexes(orderList);
	}

	private void initIndex() {
		RowMeta rowMeta = super.getRowMeta();
		this.orgIndex = rowMeta.getFieldIndex("org");
		int assSize = assistValCols.size();
		this.assistValIndexes = new int[assSize];
		for (int i = 0; i < assSize; i++) {
			this.assistValIndexes[i] = rowMeta.getFieldIndex(assistValCols.get(i));
		}
	}

	public List<String> getAssistValCols() {
		return assistValCols;
	}

	@Override
	public int getOrgIndex() {
		return orgIndex;
	}

	public int[] getAssistValIndexes() {
		return assistValIndexes;
	}

}
