/*
 * Defines an AlgoX plan that recalculates calculated measures for one period from stored summary
 * data. The current and previous period summaries are both read, tagged with _dbflag 0, and
 * co-grouped on every dimension except the period, where the recalculation function decides each
 * row's fate. Rows flagged 1 are inserted into the summary table and rows flagged 2 update the
 * calculated measure columns, both through the fias route. Rows left at any other flag value are
 * written nowhere.
 */
package kd.macc.iba.faf.datasync.exec;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.iba.faf.algox.XDbOutput;
import kd.macc.iba.faf.algox.XSQLBuilder;
import kd.macc.iba.faf.datasync.exec.data.DataExecRecalculate;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.func.RecalcAndComplementCoGroupFunction;

public class AlgoXRecalculateExec implements Exec<JobSession, Boolean> {
	private final DataExecRecalculate dataExecRecalculate;

	public AlgoXRecalculateExec(DataExecRecalculate dataExecRecalculate) {
		this.dataExecRecalculate = dataExecRecalculate;
	}

	@Override
	public Boolean exec(JobSession session) {
		// The plan is only defined on the session here; nothing runs until the caller commits it,
		// and the result is always TRUE.
		execRecalculate(session);
		return Boolean.TRUE;
	}

	private void execRecalculate(JobSession session) {
		DataSyncModel syncModel = this.dataExecRecalculate.getModel();
		
		// 读取当前期间及上期的汇总数据
		DataSetX currPeriodSum = session.fromInput(this.dataExecRecalculate.getCurrPeriodSumInput());
		DataSetX prevPeriodSum = session.fromInput(this.dataExecRecalculate.getPrevPeriodSumInput());
		
		// 补_dbflag，当前期间数据
		currPeriodSum = currPeriodSum.addFields(new Field[] { new Field("_dbflag", DataType.IntegerType) },
				new Object[] {0});
		
		// 补_dbflag，上期数据
		prevPeriodSum = prevPeriodSum.addFields(new Field[] { new Field("_dbflag", DataType.IntegerType) },
				new Object[] {0});
		
		// 计算数据
		DataSetX dsxOutToSum = coCalc(currPeriodSum, prevPeriodSum);
		
		// 补充创建时间
		dsxOutToSum = dsxOutToSum.addFields(new Field[]{new Field("createtime", DataType.TimestampType)}, new Object[]{new Date()});
		
		// Control fields are dropped so the row layout matches the insert statement built from
		// this same row meta.
		DataSetX dsxInsertSum = dsxOutToSum.filter("_dbflag = 1")
				.removeFields("_dbflag", "operationstatus", "collectstatus");
		
		XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(dsxInsertSum.getRowMeta());
		Output dbOutputInsertSum = new XDbOutput("fias", xsqlBuilder.toSQL(), dsxInsertSum.getRowMeta());
		dsxInsertSum.output(dbOutputInsertSum);

		// Only the columns from getUpdateCalcMeasureSelectRows are passed to the update statement.
		DataSetX dsxUpdateSum = dsxOutToSum.filter("_dbflag = 2")
				.select(syncModel.getUpdateCalcMeasureSelectRows());
		String updateSQL = syncModel.getUpdateCalcMeasureSumTableSQL();
		Output dbOutputUpdateSum = new XDbOutput("fias", updateSQL, dsxUpdateSum.getRowMeta());
		dsxUpdateSum.output(dbOutputUpdateSum);
	}
	
	/**
	 * 按期间以外的维度关联上期数据进行计算
	 */
	private DataSetX coCalc(DataSetX dsxSum, DataSetX dsxPreData) {
		DataSyncModel syncModel = this.dataExecRecalculate.getModel();
		CoGroupDataSetX coGroupDataSetX = dsxSum.coGroup(dsxPreData,
				new RecalcAndComplementCoGroupFunction(dsxSum.getRowMeta(),
						this.dataExecRecalculate.buildDataExecCalculate()));
		// Leaving the period out of the keys lets a current-period row meet the previous-period
		// row with the same other dimensions; e.g. org 1 and account 9 in periods 8 and 7 land in
		// one group.
		List<String> fields = syncModel.getAllDimensionFields();
		for (String field : fields) {
			if (Objects.equals(field, syncModel.getPeriodNumber())) {
				continue;
			}
			coGroupDataSetX.on(field, field);
		}
		return coGroupDataSetX;
	}
}
