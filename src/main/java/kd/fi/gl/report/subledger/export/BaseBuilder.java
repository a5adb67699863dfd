/*
 * Shared base for the export builders. At construction it captures the thread's current
 * SubLedgerQueryContext, its filter and the organisation array, so a builder must be created on a
 * thread whose context is set. Its helpers build a select list from all column managers and an
 * account-number filter from the selected accounts. A third helper returns a copy of a data set
 * whose accountnumber column sorts with the context's string comparator.
 */
package kd.fi.gl.report.subledger.export;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

public class BaseBuilder {
	final SubLedgerQueryContext context;
	final Long[] orgs;
	final FilterInfo filterInfo;

	public BaseBuilder(Long[] orgs) {
		this.context = SubLedgerQueryContext.getCurrent();
		this.orgs = orgs;
		this.filterInfo = context.getFilterInfo();
		// Checked only when assertions are enabled; the builders read orgs[0] as the single
		// organisation.
		assert (orgs.length == 1);
	}

	String getSelectField(Function<SubLedgerColumnManager, ? extends Set<String>> selectorsSupplier) {
		// The set drops fields that more than one manager asks for, e.g. {a, b} and {b, c} give
		// "a, b, c", in no fixed order.
		Set<String> selectors = new HashSet<>(16);

		SubLedgerQueryContext.getCurrent().getCms().stream()
			.map(selectorsSupplier)
			.forEach(selectors::addAll);

		return String.join(", ", selectors);
	}

	QFilter getAcctF(FilterInfo filter, String accountProp) {
		DynamicObjectCollection selectAccts = filter.getDynamicObjectCollection("account");
		QFilter numF = QFilter.of("1=1");
		if (selectAccts != null) {
			Set<String> selectedAcctNums = selectAccts.stream().map(dyo -> dyo.getString("number")).collect(Collectors.toSet());
			final String superProp = StringUtils.isEmpty(accountProp) ? accountProp : accountProp + ".";
			if (!selectedAcctNums.isEmpty()) {
				// Prefix match: selecting 1001 and 2202 gives "number like ? or number like ?"
				// with "1001%" and "2202%", so sub-accounts below them match too. A non-empty
				// accountProp such as "account" yields "account.number". With nothing selected the
				// filter stays 1=1.
				numF = QFilter.of(selectedAcctNums.stream().map(num -> superProp + "number like ? ").collect(Collectors.joining(" or ")),
						selectedAcctNums.stream().map(num -> num + "%").toArray());
			}
		}
		return numF;
	}

	DataSet wrapperAccountNumberCompare(DataSet oldDS) {
		DataSet accountNumberDS = context.getAccountNumberDS();
		List<String> dataSetCols = GLUtil.getDataSetCols(oldDS);
		dataSetCols.add("accountnumber");
		oldDS = oldDS.leftJoin(accountNumberDS).on("org", "org2").on("accountmasterid", "acctMID2").select(dataSetCols.toArray(new String[0])).finish();

		RowMeta rowMeta = oldDS.getRowMeta();
		DataSetBuilder newDSBuilder = Algo.create("wrapperAccountNumberCompare").createDataSetBuilder(rowMeta);
		int acctNumberIndex = rowMeta.getFieldIndex("accountnumber");
		oldDS.forEach(row -> {
			AbstractRow persist = ((AbstractRow) row).persist();
			Object[] values = persist.values();
			// The accountnumber value is replaced by a CustomCompareString, with null becoming
			// empty text, so later sorting on that column uses the context comparator instead of
			// plain string order.
			values[acctNumberIndex] = new CustomCompareString(Optional.ofNullable(values[acctNumberIndex]).map(Object::toString).orElse(""));
			newDSBuilder.append(persist);
		});

		return newDSBuilder.build();
	}

	static class CustomCompareString implements Comparable<CustomCompareString> {

		private final String innerStr;

		CustomCompareString(String innerStr) {
			this.innerStr = innerStr;
		}

		@Override
		public int compareTo(CustomCompareString o) {
			// A null argument sorts before any value; otherwise the context's comparator decides,
			// so instances must be compared on a thread whose context is set.
			if (o == null)
				return 1;
			return SubLedgerQueryContext.getCurrent().getStringComparator().compare(this, o);
		}

		@Override
		public String toString() {
			return innerStr;
		}
	}
}
