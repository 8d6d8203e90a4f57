/*
 * Runs a full re-summary of a period. It flags the shared summary content to take all detail rows,
 * then hands every step and its result to an incremental summary executor built on that same
 * content.
 */
package kd.macc.iba.faf.datasync.exec;

import kd.bos.algox.JobSession;
import kd.macc.iba.faf.datasync.exec.data.DataExecSummary;

/**
 * 执行汇总方案：期间数据删除后，把明细表中该期间的全部数据并入汇总表，与增量汇总同一方案
 */
public class AlgoxSummaryExec implements Exec<JobSession, Boolean> {

    private final AlgoxIncrementSummaryExec incrementSummaryExec;

    public AlgoxSummaryExec(DataExecSummary summary) {
        // Called before the delegate is built. The detail inputs the delegate gets from this
        // object then leave out the operation-status filter.
        summary.summarizeAllDetail();
        this.incrementSummaryExec = new AlgoxIncrementSummaryExec(summary);
    }

    @Override
    public boolean hasNext() {
        return incrementSummaryExec.hasNext();
    }

    @Override
    public Boolean exec(JobSession session) {
        return incrementSummaryExec.exec(session);
    }
}
