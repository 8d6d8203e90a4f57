/*
 * Copies detail rows into the summary table of a ClickHouse model in a single step. For each merge
 * input from the summary content, it reads the detail input, appends a createtime column and
 * inserts the rows through a customized output whose SQL builder comes from the model. Only the
 * detail side of each merge input is read here, and hasNext stays true until exec has run once.
 */
package kd.macc.iba.faf.datasync.exec;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.macc.iba.faf.algox.XDbCustomizedOutput;
import kd.macc.iba.faf.datasync.exec.data.DataExecSummary;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.datasync.exec.input.sum.MergeInput;

/**
 * 执行 ClickHouse 模型的汇总方案：汇总表按维度合并求和，明细数据原样写入汇总表
 */
public class AlgoxSummaryExecCK implements Exec<JobSession, Boolean> {

    private final DataExecSummary syncSummary;

    /**
     * Single-step flag. exec sets it first, so hasNext turns false after the first call, even when
     * nothing is merged.
     */
    private boolean executed = false;

    public AlgoxSummaryExecCK(DataExecSummary summary) {
        this.syncSummary = summary;
    }

    @Override
    public boolean hasNext() {
        return !executed;
    }

    @Override
    public Boolean exec(JobSession session) {
        executed = true;
        List<MergeInput> mergeInputs = syncSummary.getIncrementMergeInputs();
        // An empty org set, or an empty period set outside date mode, gives no inputs. FALSE then
        // reports that nothing was written.
        if (mergeInputs.isEmpty()) {
            return Boolean.FALSE;
        }
        DataSyncModel syncModel = syncSummary.getModel();
        for (MergeInput mergeInput : mergeInputs) {
            DataSetX dsxDetail = session.fromInput(mergeInput.getDetailInput());
            // The Date is created once when the field is added, so all rows of one merge input
            // share one timestamp.
            DataSetX dsxOutToSum = dsxDetail.addFields(new Field[]{new Field("createtime", DataType.TimestampType)},
                    new Object[]{new Date()});
            // The builder gets the row meta after createtime was appended, so the insert column
            // list includes it.
            dsxOutToSum.output(new XDbCustomizedOutput(syncModel.buildXSQLBuilderInsertSum(dsxOutToSum.getRowMeta())));
        }
        return Boolean.TRUE;
    }
}
