/*
 * Reduces one group of rows that must hold exactly one summary row, whose collect status equals
 * the COLLECT code, plus its detail rows. The ordinary measures of the detail rows are summed
 * column by column, those sums overwrite the summary row's measures, and only that summary row is
 * emitted. Output rows keep the source row layout.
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

public class SummarySourceDetailGroupFunction extends ReduceGroupFunctionWithCollector {
	private static final long serialVersionUID = -303791134270927820L;
	private final RowProcessor sourceRowProcessor;
	/**
	 * Measure order here fixes the index of each running total in the sums array.
	 */
	private final List<String> ordMeasureNumbers;

	public SummarySourceDetailGroupFunction(
	        RowMeta rowMeta,
            AnalysisModelMeasure analysisModelMeasure) {
		super();
		this.setSourceRowMeta(rowMeta);
		this.sourceRowProcessor = new RowProcessor(rowMeta);
		this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
	}

	@Override
	public void reduce(Iterator<Row> iter, Collector collector) {
		try {
			List<Row> summaryRows = new ArrayList<>(1);
			List<Row> detailRows = new ArrayList<>(16);
			//找出汇总行进行明细行汇总
			while (iter.hasNext()) {
				Row row = iter.next();
				Long collectStatus = sourceRowProcessor.getValue("collectstatus", row);
				// A null collect status fails at longValue and ends up as ReportDataException.
				if (FAFCollectStatusEnum.COLLECT.getLongCode() == collectStatus.longValue()) {//汇总
					if (!summaryRows.isEmpty()) {
						// A second summary row in one group aborts the reduce; the KDBizException
						// is wrapped in ReportDataException by the catch below.
						throw new KDBizException("found more than one summary row");
					}
					summaryRows.add(row);
				} else {//明细
					detailRows.add(row);
				}
			}
			// 缺少汇总行或明细行，忽略生成
			if (summaryRows.isEmpty() || detailRows.isEmpty()) {
				return;
			}

			//明细行汇总
			BigDecimal[] sumMeasureValues = new BigDecimal[ordMeasureNumbers.size()];
			for (Row row : detailRows) {
				for (int i = 0; i < ordMeasureNumbers.size(); i++) {
					String ordMeasureNum = ordMeasureNumbers.get(i);
					BigDecimal measureValue = sourceRowProcessor.getValue(ordMeasureNum, row);

					sumMeasureValues[i] = NumberUtils.sum(sumMeasureValues[i], measureValue);
				}
			}

			//最终汇总行结果更新
			for (Row row : summaryRows) {
				Object[] rowValues = ((AbstractRow)row).values();
				for (int i = 0; i < ordMeasureNumbers.size(); i++) {
					String ordMeasureNum = ordMeasureNumbers.get(i);
					sourceRowProcessor.updateValue(ordMeasureNum, rowValues, sumMeasureValues[i]);
				}
				collector.collect(rowValues);
			}
		} catch (Exception e) {
			throw new ReportDataException(e);
		}

	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}
}
