/*
 * Merges several data sets, each already sorted by the given comparator, into one sorted row
 * stream. The constructor opens one row storage per source. The iterator keeps at most one pending
 * row per source in a priority queue, returns the smallest and refills the queue from that same
 * source. Rows are copied into arrays from the recyclable storage before they are queued.
 */
package kd.fi.gl.report.subledger.export;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.gl.report.export.RecyclableRowStorage;

public class OrderedDataSetMerger {

	private final List<DataSet> sources;
	private final Comparator<Row> comparator;
	private final RecyclableRowStorage rowStorage;

	public OrderedDataSetMerger(List<DataSet> sources, Comparator<Row> comparator, RecyclableRowStorage rowStorage) {
		this.sources = sources;
		this.comparator = comparator;
		this.rowStorage = rowStorage;

		sources.forEach(ds -> rowStorage.openStorage(ds.getRowMeta(), SubLedgerQueryContext.getCurrent().getBatchSize()));
	}

	public Iterator<Row> getIterator() {
		return new MyMergerIterator();
	}

	private class MyMergerIterator implements Iterator<Row> {

		/**
		 * 当前的排列位置点在 key ，而这个key对应的行输出后应当用下一行去替换，使用value管理
		 */
		private final PriorityQueue<Map.Entry<Row, DataSet>> rowTree = new PriorityQueue<>(
				Map.Entry.<Row, DataSet>comparingByKey(comparator).thenComparingInt(entry -> sources.indexOf(entry.getValue())));

		public MyMergerIterator() {
		}

		@Override
		public boolean hasNext() {
			return !rowTree.isEmpty() || sources.stream().anyMatch(DataSet::hasNext);
		}

		@Override
		public Row next() {
			if (!hasNext()) {
				throw new IllegalStateException("iterator has come to the very end.");
			}

			if (rowTree.isEmpty()) {
				// The queue is empty here only on the first call, because every later poll refills
				// from its own source; this seeds one row from each source that still has rows.
				sources.stream()
					.filter(DataSet::hasNext)
					.forEach(sourceDS -> {
						// Rows that compare equal all stay, the one of the earlier source first.
						rowTree.add(new AbstractMap.SimpleEntry<>(persist((AbstractRow) sourceDS.next()), sourceDS));
					});
			}

			Map.Entry<Row, DataSet> firstEntry = rowTree.poll();
			if (firstEntry.getValue().hasNext()) {
				rowTree.add(new AbstractMap.SimpleEntry<>(persist((AbstractRow) firstEntry.getValue().next()), firstEntry.getValue()));
			}
			return firstEntry.getKey();
		}

		private Row persist(AbstractRow row) {
			return new PersistedArrayRow(row.getRowMeta(), defaultConvertValues(row), false);
		}

		/**
		 * 将行的值复制到可回收的存储数组中
		 */
		private Object[] defaultConvertValues(AbstractRow row) {
			Object[] storage = rowStorage.useOne(row.getRowMeta());
			int len = row.size();
			for (int i = 0; i < len; i++) {
				storage[i] = row.get(i);
			}
			return storage;
		}
	}
}
