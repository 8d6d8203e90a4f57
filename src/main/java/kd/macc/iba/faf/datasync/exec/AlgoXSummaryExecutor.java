/*
 * Builds a summary job for a model, choosing the executor variant by the model's isCK flag. exec
 * creates one session per step and returns the first session whose step returns TRUE, or null when
 * no step does. The session is returned uncommitted.
 */
package kd.macc.iba.faf.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.iba.faf.datasync.exec.data.DataExecSummary;
import kd.macc.iba.faf.datasync.exec.data.DataSyncParams;

/**
 * 算法執行器
 */
public class AlgoXSummaryExecutor {

	private final DataExecSummary dataExecSummary;

	public AlgoXSummaryExecutor(DynamicObject model, DataSyncParams params) {
		dataExecSummary = new DataExecSummary(model, params);
	}

	public JobSession exec() {
		Exec<JobSession, Boolean> exec = getExec();
		while (exec.hasNext()) {
			JobSession jobSession = generatorSession();
			Boolean execked = exec.exec(jobSession);
			if (execked) {
				return jobSession;
			}
		}
		return null;
	}
	
	private Exec<JobSession, Boolean> getExec(){
		// Models flagged isCK use AlgoxSummaryExecCK, and all others use AlgoxSummaryExec, both
		// over the same DataExecSummary.
		if(dataExecSummary.getModel().isCK()) {
			return new AlgoxSummaryExecCK(dataExecSummary);
		}
		return new AlgoxSummaryExec(dataExecSummary);
	}

	private JobSession generatorSession() {
		return AlgoX.createSession("iba_AlgoXSummaryExecutor", ResManager.loadKDString("财务分析基础服务-汇总",
				"AlgoXSummaryExecutor_0", "macc-faf-business"));
	}
}
