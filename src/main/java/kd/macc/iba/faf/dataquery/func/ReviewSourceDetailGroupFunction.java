/*
 * Reduces one group of review-source rows by splitting them on their data status into period-end
 * rows, which are the period-end process and period-end close records, and rows from every other
 * stage. A group emits rows only when it holds at least one period-end row. Those rows are emitted
 * with every ordinary measure negated, and the other-stage rows are then emitted as they are.
 * Output rows keep the source row layout.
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
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.faf.algo.RowProcessor;
import kd.macc.iba.faf.dataquery.dto.FAFReviewSourceDTO;
import kd.macc.iba.faf.enums.DataStatusEnum;
import kd.macc.iba.faf.exception.ReportDataException;
import kd.macc.iba.faf.model.anamodel.AnalysisModelMeasure;

public class ReviewSourceDetailGroupFunction extends ReduceGroupFunctionWithCollector {
	private static final long serialVersionUID = 4123391406871994880L;
	/**
	 * Built over the source row meta, so it reads and writes columns by name in both Row objects
	 * and raw value arrays.
	 */
	private final RowProcessor sourceRowProcessor;
	private final List<String> ordMeasureNumbers;
	private final FAFReviewSourceDTO reviewSourceDTO;

	public ReviewSourceDetailGroupFunction(
	        RowMeta rowMeta,
            AnalysisModelMeasure analysisModelMeasure,
			FAFReviewSourceDTO reviewSourceDTO) {
		super();
		this.setSourceRowMeta(rowMeta);
		this.sourceRowProcessor = new RowProcessor(rowMeta);
		this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
		this.reviewSourceDTO = reviewSourceDTO;
	}

	@Override
	public void reduce(Iterator<Row> iter, Collector collector) {
		try {
			List<Row> offDetailRows = new ArrayList<>(1);
			List<Row> otherDetailRows = new ArrayList<>(16);
			//筛选并收集期末流程、期末关闭记录
			while (iter.hasNext()) {
				Row row = iter.next();
				// A null status fails at toString, and like any failure in reduce it is rethrown
				// as ReportDataException.
				Long dataStatus = sourceRowProcessor.getValue("datastatus", row);

				DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(dataStatus.toString());
				if (dataStatusEnum.isOffDataStatus()){//期末流程、期末关闭
					offDetailRows.add(row);
				}else{
					otherDetailRows.add(row);
				}
			}
			// 若不是仅显示期初流程，且没有其他阶段记录，则不产生底稿
			if (!reviewSourceDTO.isOnlyShowProcessBefore() && CollectionUtils.isEmpty(otherDetailRows)) {
				return;
			}

			//期末流程、期末关闭取反收集
			for (Row row : offDetailRows) {
				Object[] rowValues = ((AbstractRow)row).values();
				// Only the model's ordinary measures are negated; a null measure stays null, and a
				// measure of 100 is emitted as -100.
				for (String ordMeasureNum : ordMeasureNumbers) {
					BigDecimal measureValue = sourceRowProcessor.getValue(ordMeasureNum, rowValues);
					if (measureValue != null) {
						sourceRowProcessor.updateValue(ordMeasureNum, rowValues, measureValue.negate());
					}
				}
				collector.collect(rowValues);
			}
			//存在期末流程、期末关闭记录时，其他阶段数据正常收集
			if (!offDetailRows.isEmpty()) {
				for (Row row : otherDetailRows) {
					Object[] rowValues = ((AbstractRow)row).values();
					//其他数据正常收集
					collector.collect(rowValues);
				}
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
