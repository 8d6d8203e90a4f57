/*
 * Reduces each group of rows to one summary row followed by the group's detail rows. In the
 * summary row, the ordinary measures are replaced by totals taken over the detail rows. reduce
 * first splits the group by its collectstatus value, then sums each measure over the detail rows
 * and writes those sums into the summary row's values. It emits the summary before the details.
 * The output schema is the input schema, and any failure, including a second summary row, is
 * rethrown as ReportDataException.
 */
package kd.macc.iba.faf.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.algo.RowProcessor;
import kd.macc.iba.faf.enums.FAFCollectStatusEnum;
import kd.macc.iba.faf.exception.ReportDataException;
import kd.macc.iba.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.iba.faf.util.NumberUtils;

public class DataQueryDetailGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 4123391406871994880L;

    private final RowProcessor sourceRowProcessor;
    /**
     * Measure numbers whose position i matches slot i of the running totals in reduce.
     */
    private final List<String> ordMeasureNumbers;

    public DataQueryDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure) {
        setSourceRowMeta(rowMeta);
        this.sourceRowProcessor = new RowProcessor(rowMeta);
        this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
    }

    @Override
    public void reduce(final Iterator<Row> iter, final Collector collector) {
        try {
            final List<Row> summaryRows = new ArrayList<>(1);
            final List<Row> detailRows = new ArrayList<>(16);
            while (iter.hasNext()) {
                final Row row = iter.next();
                // collectstatus must hold a non-null Long; a null fails on unboxing, and a
                // different type fails the cast, and either is wrapped by the catch below.
                final Long collectStatus = (Long) sourceRowProcessor.getValue("collectstatus", row);
                if (FAFCollectStatusEnum.COLLECT.getLongCode() == collectStatus.longValue()) {
                    if (!summaryRows.isEmpty())
                        throw new KDBizException("found more than one summary row");
                    summaryRows.add(row);
                } else {
                    detailRows.add(row);
                }
            }

            // Slots start as null and are folded with each detail value through NumberUtils.sum;
            // with no detail rows they stay null and are passed as null to updateValue.
            final BigDecimal[] sumMeasureValues = new BigDecimal[this.ordMeasureNumbers.size()];
            for (final Row row : detailRows) {
                for (int i = 0; i < this.ordMeasureNumbers.size(); i++) {
                    final String ordMeasureNum = this.ordMeasureNumbers.get(i);
                    final BigDecimal measureValue = (BigDecimal) this.sourceRowProcessor.getValue(ordMeasureNum, row);
                    sumMeasureValues[i] = NumberUtils.sum(new BigDecimal[]{sumMeasureValues[i], measureValue});
                }
            }

            // Holds at most one row; when a group has no summary row only its details are emitted
            // and the totals are discarded.
            for (final Row row : summaryRows) {
                // The row's own value array is overwritten with the totals and then handed to the
                // collector.
                final Object[] rowValues = ((AbstractRow) row).values();
                for (int i = 0; i < this.ordMeasureNumbers.size(); i++) {
                    final String ordMeasureNum = this.ordMeasureNumbers.get(i);
                    this.sourceRowProcessor.updateValue(ordMeasureNum, rowValues, sumMeasureValues[i]);
                }
                collector.collect(rowValues);
            }

            for (final Row row : detailRows) {
                final Object[] rowValues = ((AbstractRow) row).values();
                collector.collect(rowValues);
            }
        } catch (Exception e) {
            throw new ReportDataException(e);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

}
