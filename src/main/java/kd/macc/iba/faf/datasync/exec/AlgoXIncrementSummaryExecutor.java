/*
 * Builds an incremental summary job over the model and its parameters, and commits it
 * asynchronously, releasing the model lock when the job ends. exec steps AlgoxIncrementSummaryExec
 * with a new session per step, commits each step's session but the last, and returns the last
 * session whose step reported work, or null when none did.
 */
package kd.macc.iba.faf.datasync.exec;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.lock.ModelDLock;
import kd.macc.iba.faf.datasync.exec.data.DataExecSummary;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;

/**
 * 算法執行器
 */
public class AlgoXIncrementSummaryExecutor {
	protected static final Log logger = LogFactory.getLog(AlgoXIncrementSummaryExecutor.class);
	private final DataExecSummary dataExecSummary;

	public AlgoXIncrementSummaryExecutor(DynamicObject model, DataSyncParams params) {
		dataExecSummary = new DataExecSummary(model, params);
	}

	public JobSession exec() {
		AlgoxIncrementSummaryExec exec = new AlgoxIncrementSummaryExec(dataExecSummary);
		while (exec.hasNext()) {
			JobSession jobSession = generatorSession();
			Boolean execked = exec.exec(jobSession);
			// Each batch but the last is committed here; the last batch's session is returned.
			if (execked && exec.hasNext()) {
				jobSession.commit(1, TimeUnit.DAYS);
			} else if (execked) {
				return jobSession;
			}
		}
		return null;
	}
	
	public void asyncCommit(ModelDLock dLock) {
		try {
			// The lock is released in both onFinished and onFailed, so it is held for the whole
			// run of the job; a null lock is allowed.
			exec().asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
				@Override
				public void onFinished() {
					if (dLock != null) {
						dLock.unlock();
					}
				}

				@Override
				public void onFailed(Exception e) {
					logger.error(e);
					if (dLock != null) {
						dLock.unlock();
					}
				}
			});
		} catch (Exception ex) {
			logger.error(ex);
			if (dLock != null) {
				dLock.unlock();
			}
		}
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("iba_AlgoXIncrementSummaryExecutor", "iba_AlgoXIncrementSummaryExecutor");
	}
}
