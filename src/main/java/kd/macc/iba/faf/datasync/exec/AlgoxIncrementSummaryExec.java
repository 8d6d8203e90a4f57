/*
 * Defines AlgoX plans that fold newly added detail rows into the summary table, in batches of
 * merge inputs taken from the summary context. For each merge input, the plan matches detail rows
 * to summary rows and marks the detail rows back in the detail table. It then optionally derives
 * calculated measures from the previous period, updates existing summary rows and inserts new
 * ones. The position field is the only state kept between calls, so hasNext and exec must be
 * called on one instance in sequence.
 */
package kd.macc.iba.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.iba.faf.algox.XDbCustomizedOutput;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.datasync.exec.data.DataExecSummary;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.func.CalcAndComplementCoGroupFunction;
import kd.macc.iba.faf.datasync.exec.func.FillDimensionHashMapFunction;
import kd.macc.iba.faf.datasync.exec.func.IncrementSummaryCoGroupFunction;
import kd.macc.iba.faf.datasync.exec.func.IncrementSummaryGroupReduceFunction;
import kd.macc.iba.faf.datasync.exec.input.sum.MergeInput;

/**
 * 执行增量汇总方案
 */
public class AlgoxIncrementSummaryExec implements Exec<JobSession, Boolean> {
	/**
	 * Each exec call handles up to this many merge inputs on one session.
	 */
	private static final int batchSize = 1000;
	private final DataExecSummary syncSummary;
	private final List<MergeInput> mergeInputs;
	private int pos = 0;

	public AlgoxIncrementSummaryExec(DataExecSummary summary) {
		syncSummary = summary;
		mergeInputs = summary.getIncrementMergeInputs();
	}

	@Override
	public boolean hasNext() {
		return mergeInputs != null && pos < mergeInputs.size();
	}

	@Override
	public Boolean exec(JobSession session) {
		if (hasNext()) {
			// pos moves by a full batch even for a short last batch. For example, 2500 inputs give
			// slices 0–999, 1000–1999 and 2000–2499, after which hasNext is false and exec returns
			// FALSE.
			List<MergeInput> collect = mergeInputs.stream().skip(pos).limit(batchSize).collect(Collectors.toList());
			pos += batchSize;
			if(collect.isEmpty()) {
				return null;
			}
			for (MergeInput mergeInput : collect) {
				execSummary(session, mergeInput);
			}
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	private void execSummary(JobSession session, MergeInput mergeInput) {
		DataSyncModel syncModel = syncSummary.getModel();
		DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());
		DataSetX dsxSummary;
		// With hash dimensions, the summary side is built from the detail rows themselves, grouped
		// per organisation, so the stored sum input is not read.
		if (syncModel.haveHashDim()) {
			// 填充维度hash
			dsxDetail = dsxDetail.map(
					new FillDimensionHashMapFunction(dsxDetail.getRowMeta(), syncModel.getHashDimensionList()));
			// 按组织提取汇总数据
			dsxSummary = dsxDetail.groupBy(new String[] { syncModel.getOrgNumber() })
					.reduceGroup(new IncrementSummaryGroupReduceFunction(dsxDetail.getRowMeta(), syncSummary));
		} else {// 没有hash维度时，直接读取汇总数据
			dsxSummary = session.fromInput(mergeInput.getSumInput());
		}

		// 过滤出当前期间的数据，用于计算
		DataSetX dsxFiltered = syncSummary.needCalc() ? dsxSummary.filter(syncModel.getPeriodNumber() + " = " + syncSummary.getPeriodId()) : dsxSummary;
		
		// Detail and summary rows are matched on every dimension, including the period.
		List<String> fields = syncModel.getAllDimensionFields();
		CoGroupDataSetX dsxCo = dsxDetail.coGroup(dsxFiltered,
				new IncrementSummaryCoGroupFunction(dsxDetail.getRowMeta(), fields, syncModel.getOrdinaryMeasure()));
		for (String field : fields) {
			dsxCo.on(field, field);
		}

		// Rows with collectstatus 0 are detail rows whose links are written back to the detail
		// table; rows with 1 carry summary values onward.
		outToDetailTable(dsxCo.filter("collectstatus = 0"));

		DataSetX dsxSum = dsxCo.filter("collectstatus = 1");
		
		if(syncSummary.needCalc()) {
			// The previous period is taken from the unfiltered summary data, since dsxFiltered
			// keeps only the current period.
			DataSetX dsxPreData = dsxSummary
					.filter(syncModel.getPeriodNumber() + "= " + syncSummary.getPrePeriodId());
			dsxSum = coCalc(dsxSum, dsxPreData);
		}
		
		// Rows with summaryid 0 update existing summary rows; rows with 1 become inserts.
		DataSetX dsXfilterUpdate = dsxSum.filter("summaryid = 0").select(syncModel.getUpdateSelectRows());
		Output updateOutput = new XDbCustomizedOutput(syncModel.getUpdateSumTableSQL(), dsXfilterUpdate.getRowMeta());
		dsXfilterUpdate.output(updateOutput);

		DataSetX dsxOutToSum = dsxSum.filter("summaryid = 1").removeFields("summaryid", "operationstatus",
				"collectstatus");

		outToSumTable(dsxOutToSum);
	}
	
	/**
	 * 按期间以外的维度关联上期数据进行计算
	 */
	private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
		DataSyncModel syncModel = syncSummary.getModel();
		CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData,
				new CalcAndComplementCoGroupFunction(dsxSum.getRowMeta(), syncSummary.buildDataExecCalculate()));
		List<String> fields = syncModel.getAllDimensionFields();
		
		for (String field : fields) {
			// The period is skipped so that each current-period sum row groups with the
			// previous-period row sharing its other dimensions.
			if (Objects.equals(field, syncModel.getPeriodNumber())) {
				continue;
			}
			coGroupDataSetX.on(field, field);
		}
		return coGroupDataSetX;
	}

	private void outToDetailTable(DataSetX dsxOutToDetail) {
		DataSyncModel syncModel = syncSummary.getModel();
		XSQLBuilder updateDetail = syncModel.getUpdateDetailTableSQL();
		Output dbOutputDetail = new XDbCustomizedOutput(updateDetail, updateDetail.getRowMeta());
		// The written columns differ by model: dimhash is included only when hash dimensions
		// exist.
		if (syncModel.haveHashDim()) {
			dsxOutToDetail.select(new String[] { "summaryid", "dimhash", "id" }).output(dbOutputDetail);
		} else {
			dsxOutToDetail.select(new String[] { "summaryid", "id" }).output(dbOutputDetail);
		}
	}

	private void outToSumTable(DataSetX dsxOutToSum) {
		DataSyncModel syncModel = syncSummary.getModel();
		// 补充创建时间
		dsxOutToSum = dsxOutToSum.addFields(new Field[] { new Field("createtime", DataType.TimestampType) },
				new Object[] { new Date() });
		// Every inserted row gets the same createtime, taken once when the plan is defined. The
		// insert SQL is built from the row meta after that field is added.
		XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta());
		Output dbOutputSum = new XDbCustomizedOutput(xsqlBuilder);
		dsxOutToSum.output(dbOutputSum);
	}
}
