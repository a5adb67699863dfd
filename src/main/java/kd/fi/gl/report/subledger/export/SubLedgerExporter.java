/*
 * Exports the subsidiary ledger by streaming merged source rows for each organization through a
 * chain of batch processors that ends in an Excel transformer. export opens a
 * SubLedgerQueryContext for the filter and organizations, closes it after doExport whether or not
 * that fails, and wraps any exception in a KDException. doExport builds the chain from the
 * context's business workers, registers shared state in the chain context and feeds it one
 * organization at a time. openSourceData merges the begin-balance, voucher and year-balance
 * datasets into one ordered row iterator.
 */
package kd.fi.gl.report.subledger.export;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.IBatchTransformer;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;

public class SubLedgerExporter {
   public static Context export(ReportList reportList, ExportOption exportOption, FilterInfo filterInfo, Long[] orgs) {
      try {
         SubLedgerQueryContext context = SubLedgerQueryContext.open(filterInfo, orgs);
         Throwable e = null;

         Context result;
         try {
            context.timer.time("done context-open");
            ReportExcelTransformer excelTransformer = new ReportExcelTransformer(reportList, context.getBatchSize());
            result = doExport(context, orgs, exportOption, excelTransformer);
         } catch (Throwable e1) {
            e = e1;
            throw e1;
         } finally {
            if (context != null) {
               if (e != null) {
                  try {
                     context.close();
                  } catch (Throwable e1) {
                     e.addSuppressed(e1);
                  }
               } else {
                  context.close();
               }
            }

         }

         return result;
      } catch (Exception ex) {
         // Checked and runtime exceptions alike become a KDException with error code export;
         // Errors rethrown above pass through unwrapped.
         throw new KDException(ex, new ErrorCode("export", "export error"), new Object[0]);
      }
   }

   private static Context doExport(SubLedgerQueryContext currentContext, Long[] orgIDs, ExportOption exportOption, ReportExcelTransformer excelTransformer) {
      RecyclableRowStorage rowStorage = currentContext.getRowStorage();
      Iterator<AbstractWorker<SubLedgerRow, SubLedgerRow>> bizWorkerItr = currentContext.getBizWorkers().iterator();
      // Builds a SubLedgerRow from the source row's rowtype and lets every column manager copy its
      // columns into it, then hands the source row back to the row storage for reuse.
      IDatasetRowTypeConverter<SubLedgerRow> converter = (ignore, row) -> {
         SubLedgerRow subLedgerRow = new SubLedgerRow(row.getString("rowtype"));
         currentContext.getCms().forEach((reportColumnManager) -> {
            reportColumnManager.fillRow(row, subLedgerRow);
         });
         rowStorage.recycleOne((AbstractRow)row);
         return subLedgerRow;
      };
      // The first business worker heads the chain, so the worker list must not be empty: next() on
      // an empty iterator throws NoSuchElementException, which export wraps. Remaining workers
      // follow in order and the Excel transformer goes last.
      BatchProcessorChain.Builder<SubLedgerRow, Void> chainBuilder = new BatchProcessorChain.Builder(exportOption, converter, bizWorkerItr.next());
      bizWorkerItr.forEachRemaining(chainBuilder::append);
      BatchProcessorChain<SubLedgerRow, Void> chain = chainBuilder.appendLast(excelTransformer).build();
      chain.getContext().registerContext("rowMeta", currentContext.getRowMeta());
      chain.registerContext("timer", currentContext.timer);
      chain.registerContext("rowStorage", rowStorage);
      RowMeta rowMeta = currentContext.getRowMeta();
      // Maps each field name to its column index, e.g. if rowtype sits at index 3 the map holds
      // rowtype=3; toMap rejects duplicate field names with IllegalStateException.
      Map<String, Integer> index = Arrays.stream(rowMeta.getFields()).collect(Collectors.toMap(Field::getName, (field) -> {
         return rowMeta.getFieldIndex(field.getName());
      }));
      chain.registerContext("colIndexMap", index);
      // Initial progress of 0 out of 100, sent before any organization is processed.
      Map<String, Object> progressCusData = new HashMap(8);
      progressCusData.put("complete", 0);
      progressCusData.put("total", 100);
      progressCusData.put("orgName", exportOption.getOrgName());
      exportOption.getExportProgress().feedbackCustData(progressCusData);
      exportOption.getExportProgress().feedbackProgress(100, 0);
      Map<Long, String> orgNameIndex = currentContext.getOrgNameCache();
      // All cached organization names, comma-joined as in "Org A, Org B", become the export's
      // condition org name.
      String joinedOrgNames = String.join(", ", orgNameIndex.values());
      exportOption.setConditionOrgName(joinedOrgNames);
      TimerFactory.Timer timer = SubLedgerQueryContext.getCurrent().timer;
      timer.time("done chain-building");
      // Processors are reset once before the loop, not between organizations.
      chain.getProcessors().forEach(IBatchTransformer::reset);

      for(int i = 0; i < orgIDs.length; ++i) {
         // The flag is set before the last organization is fed, so the chain sees it while
         // processing the final source. With a single organization it is set on the first pass,
         // and with no organizations nothing is fed at all.
         if (i == orgIDs.length - 1) {
            chain.setFinalDataSetFlag(true);
         }

         exportOption.getExportProgress().feedbackCustData(JsonObjectAdapter.getEmpty().registerContext("orgName", orgNameIndex.get(orgIDs[i])).getSource());
         // Each organization gets its own merged source, opened only when its turn comes.
         Iterator<Row> source = openSourceData(new Long[]{orgIDs[i]});
         timer.time("done source-open" + i);
         chain.feed(source);
      }

      // SubLedgerExportAllTask reads totalCount and downloadUrl from this context.
      return chain.getContext();
   }

   static Iterator<Row> openSourceData(Long[] orgs) {
      SubLedgerQueryContext currentContext = SubLedgerQueryContext.getCurrent();
      // List order fixes the indices that debugsource uses: 0 is begin balance, 1 is vouchers and
      // 2 is year balance.
      List<Function<Long[], DataSet>> sourceSupplier = Arrays.asList((org) -> {
         return (new BalanceSourceBuilder(org)).beginBalance();
      }, (org) -> {
         return (new VoucherSourceBuilder(org)).build();
      }, (org) -> {
         return (new BalanceSourceBuilder(org)).yearBalance();
      });
      String debugSource = currentContext.getFilterInfo().getString("debugsource");
      // A value such as "2,0" keeps only those sources, in that order. A non-number throws
      // NumberFormatException, and an index above 2 throws IndexOutOfBoundsException.
      if (StringUtils.isNotBlank(debugSource)) {
         sourceSupplier = Arrays.stream(debugSource.split(",")).mapToInt(Integer::parseInt).mapToObj(sourceSupplier::get).collect(Collectors.toList());
      }

      List<DataSet> sources = sourceSupplier.stream().map((supplier) -> {
         return supplier.apply(orgs);
      }).collect(Collectors.toList());
      Comparator<Object> longComparator = Comparator.comparingLong(Long.class::cast);
      Comparator<Object> stringComparator = currentContext.getStringComparator();
      // Rows are compared key by key over the order dimensions, with rowtype as the last key, and
      // the first non-zero result decides.
      return new OrderedDataSetMerger(sources, (r1, r2) -> {
         List<String> orderDimensions = currentContext.getOrderDimensions();
         orderDimensions.add("rowtype");
         int res = 0;

         for(String orderField : orderDimensions) {
            Object obj1;
            Object obj2;
            // Account order uses the account number looked up by org and account master id rather
            // than a value stored on the row.
            if ("accountnumber".equals(orderField)) {
               obj1 = currentContext.getAccountNumberFromCache(r1.getLong("org"), r1.getLong("accountmasterid"));
               obj2 = currentContext.getAccountNumberFromCache(r2.getLong("org"), r2.getLong("accountmasterid"));
            } else {
               obj1 = r1.get(orderField);
               obj2 = r2.get(orderField);
            }

            // Chosen from the first row's value only: a Long uses numeric order (9 before 10), and
            // anything else goes to the context's string comparator.
            Comparator<Object> comparator = obj1 instanceof Long ? longComparator : stringComparator;
            res = comparator.compare(obj1, obj2);
            if (res != 0) {
               break;
            }
         }

         return res;
      }, currentContext.getRowStorage()).getIterator();
   }
}
